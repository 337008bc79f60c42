package com.galtadex.android.backpacklive

import android.Manifest
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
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
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.junit.Assert.assertTrue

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
    // Playback takes real time, as on a speaker: 16-bit mono at 44.1 kHz.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> Thread.sleep(data.size / 88L) }
    return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
}

fun MainActivity.joinRoom(code: String, name: String) {
    findViewById<EditText>(R.id.editTextCode)!!.setText(code)
    findViewById<EditText>(R.id.editTextDisplayName)!!.setText(name)
    findViewById<View>(R.id.buttonJoin)!!.performClick()
    repeat(4) { idle() }
}

/** A microphone that delivers a steady level of 1000 in real time, 10 ms a block. */
fun steadyMicrophone() = ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 44L)
            buffer.fill(1000, offset, offset + size)
            return size
        }
    }
}

/** Plugs wired headphones in (the output routes to them) or out, and tells the device. */
fun MainActivity.headphones(plugged: Boolean) {
    val audio = shadowOf(getSystemService(AudioManager::class.java))
    val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    ShadowAudioTrack.setRoutedDevice(if (plugged) wired else null)
    if (plugged) audio.addOutputDevice(wired, true) else audio.setOutputDevices(emptyList())
    sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG))
    repeat(3) { idle() }
}

/** Waits in real time, running the main looper, until [check] holds. */
fun until(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!check()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
        idle()
    }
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
