/*
 * Holds fixed OpenTok connection constants, a check that all three are non-empty, and a text
 * listing their values.
 */
package com.galtadex.android.backpacklive

import android.text.TextUtils

object OpenTokConfig {

    const val API_KEY = "YOUR_OPENTOK_API_KEY"
    const val SESSION_ID = ""
    const val TOKEN = ""

    val isValid: Boolean
        get() = !(TextUtils.isEmpty(API_KEY) || TextUtils.isEmpty(SESSION_ID) || TextUtils.isEmpty(TOKEN))


    val description: String
        get() = "OpenTokConfig:\nAPI_KEY: $API_KEY\nSESSION_ID: $SESSION_ID\nTOKEN: $TOKEN"
}
