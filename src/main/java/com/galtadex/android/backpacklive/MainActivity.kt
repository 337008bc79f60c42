package com.galtadex.android.backpacklive

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.EditText
import com.opentok.android.AudioDeviceManager

class MainActivity : Activity() {
    private lateinit var preferences: SharedPreferences
    private lateinit var profileStore: ProfileStore
    private lateinit var audioDevice: AdvancedAudioDevice
    private val interview = Interview()

    private val codeField by lazy { findViewById<EditText>(R.id.editTextCode)!! }
    private val nameField by lazy { findViewById<EditText>(R.id.editTextDisplayName)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
        profileStore = ProfileStore(this, preferences)
        // The session drives this device once it is registered.
        audioDevice = AdvancedAudioDevice(this).also { it.ui = this }
        AudioDeviceManager.setAudioDevice(audioDevice)
        nameField.setText(preferences.getString("displayName", ""))
    }

    /** Called by AdvancedAudioDevice on the main looper when the output route or microphone changes. */
    fun routeChange() {
    }
}
