package com.galtadex.android.backpacklive

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs everything posted to the main looper so far. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun room(code: String) = FirebaseFirestore.getInstance().collection("interviews").document(code)

/** Creates or replaces the room document, as the host's app would. */
fun setRoom(code: String, fields: Map<String, Any?>) {
    room(code).set(fields)
    idle()
}

fun startApp(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
}

fun MainActivity.joinRoom(code: String, name: String) {
    findViewById<EditText>(R.id.editTextCode)!!.setText(code)
    findViewById<EditText>(R.id.editTextDisplayName)!!.setText(name)
    findViewById<View>(R.id.buttonJoin)!!.performClick()
    repeat(4) { idle() }
}

/** Another participant: its own session on the room's sessionId, publishing under [name]. */
class Guest(sessionId: String, val name: String, data: String? = null) : Session.SessionListener {
    val streams = mutableListOf<Stream>()
    val session: Session
    private val publisher = Publisher.Builder(RuntimeEnvironment.getApplication()).name(name).build()

    init {
        val token = FirebaseFunctions.getInstance().getHttpsCallable("token")
            .call(mapOf("sessionId" to sessionId, "data" to data)).result.data as Map<*, *>
        session = Session.Builder(RuntimeEnvironment.getApplication(), OpenTokConfig.API_KEY, sessionId).build()
        session.setSessionListener(this)
        // Another phone: its session must not drive this app's registered audio device.
        val appDevice = AudioDeviceManager.getAudioDevice()
        AudioDeviceManager.setAudioDevice(null)
        session.connect(token["token"] as String)
        AudioDeviceManager.setAudioDevice(appDevice)
        idle()
    }

    fun publish() = session.publish(publisher).also { idle() }
    fun leave() = session.disconnect().also { idle() }

    override fun onConnected(session: Session) {}
    override fun onDisconnected(session: Session) {}
    override fun onStreamReceived(session: Session, stream: Stream) { streams.add(stream) }
    override fun onStreamDropped(session: Session, stream: Stream) { streams.remove(stream) }
    override fun onError(session: Session, error: OpentokError) {}
}
