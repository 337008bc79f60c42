/*
 * Shows or hides the soft keyboard for a given EditText through the InputMethodManager taken from
 * that field's own context.
 */
package com.galtadex.android.backpacklive

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {

    fun showKeyboard(editText: EditText?) {
        // Focus comes first so the field can take the implicit show request.
        editText?.requestFocus()
        val imm = editText?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
    fun hideKeyboard(editText: EditText?) {
        val imm = editText?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText?.getWindowToken(), 0)
    }
}
