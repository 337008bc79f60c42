package com.galtadex.android.backpacklive

import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsJoinFormWithSavedName() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .edit().putString("displayName", "Ada").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Ada", activity.findViewById<EditText>(R.id.editTextDisplayName)!!.text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.editTextCode)!!.text.toString())
        assertEquals(true, activity.findViewById<android.view.View>(R.id.buttonJoin)!!.isShown)
    }
}
