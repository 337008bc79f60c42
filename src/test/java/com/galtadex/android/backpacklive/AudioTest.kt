/*
 * Tests the app's audio path under Robolectric: mic muting and the headphone prompt as the output
 * route changes, audio processing that carries over to a new capturer, and recording the room to
 * local AAC segments that are also uploaded as chunks. Each test writes the room document with
 * setRoom, starts the activity and joins. The before hook installs a microphone with a steady
 * level of 1000 and an AAC encoder whose frames copy their PCM, so recorded payloads read back as
 * samples. Capture and playback sleep in real time, so several tests poll with until.
 */
package com.galtadex.android.backpacklive

import android.media.MediaFormat
import android.media.audiofx.AudioEffect
import android.view.View
import android.widget.Button
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.opentok.android.AudioDeviceManager
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    /**
     * The registered audio device, cast to the app's class so its mute, speaker and effect state
     * can be read.
     */
    private val device get() = AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice

    @Before
    fun microphoneAndEncoder() {
        steadyMicrophone()
        // The device's encoder: each frame is a copy of its PCM input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
    }

    @After
    fun leave() {
        app.pause().stop().destroy()
        idle()
    }

    private fun toggle() = activity.findViewById<Button>(R.id.localMuteToggle)!!
    /**
     * Gives the latest dialog only while it is showing and holds the headphone alert's OK button,
     * so a dismissed or unrelated dialog reads as null.
     */
    private fun prompt() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<Button>(R.id.headphoneAlertOk) != null }


    /**
     * Fetches the whole recordings collection and keeps the documents whose interviewId equals the
     * room code.
     */
    private fun recordings(code: String): List<DocumentSnapshot> =
        FirebaseFirestore.getInstance().collection("recordings").get().result.documents.filter { it.get("interviewId") == code }

    /**
     * Comes back in no promised order; callers that compare bytes sort by seq first.
     */
    private fun chunks(recording: DocumentSnapshot) = recording.reference.collection("chunks").get().result.documents

    @Test
    fun micToggleAndHeadphonePromptFollowTheRoute() {
        setRoom("mic", mapOf("sessionId" to "s-mic"))
        app = startApp()
        activity.joinRoom("mic", "Ada")
        // On the speaker the mic is muted and the prompt asks for headphones; OK dismisses it.
        assertEquals(activity.getString(R.string.mic_muted), toggle().text)
        assertTrue(device.muteMic)
        prompt()!!.findViewById<Button>(R.id.headphoneAlertOk)!!.performClick()
        assertEquals(null, prompt())
        // On the speaker, tapping the toggle leaves the mic muted and brings the prompt back.
        toggle().performClick()
        assertTrue(device.muteMic)
        assertTrue(prompt() != null)
        prompt()!!.findViewById<Button>(R.id.headphoneAlertOk)!!.performClick()

        // Plugging headphones in takes the output off the speaker and unmutes the mic.
        activity.headphones(true)
        assertFalse(device.isSpeaker())
        assertFalse(device.muteMic)
        assertEquals(activity.getString(R.string.mic_on), toggle().text)
        assertEquals(activity.getString(R.string.mute_mic), toggle().contentDescription)
        // Muting by hand on headphones must not bring the prompt up.
        toggle().performClick()
        assertTrue(device.muteMic)
        assertEquals(null, prompt())

        // Unplugging forces a mute and shows the prompt again, even though the mic was already
        // muted by hand.
        activity.headphones(false)
        assertTrue(device.isSpeaker())
        assertTrue(device.muteMic)
        assertTrue(prompt() != null)
    }

    @Test
    fun chosenProcessingSurvivesANewCapturer() {
        // Adds one pre-processing effect each for noise suppression, gain control and echo
        // cancellation, so the device can create all three.
        for (type in listOf(AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC, AudioEffect.EFFECT_TYPE_AEC))
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                AudioEffect.EFFECT_PRE_PROCESSING, "effect", "test"))
        setRoom("fx", mapOf("sessionId" to "s-fx"))
        app = startApp()
        activity.joinRoom("fx", "Ada")
        device.setNoiseReduction(true)
        device.setGainControl(true)
        device.setEchoCancellation(true)
        activity.findViewById<View>(R.id.buttonExit)!!.performClick()
        idle()
        // Joining again makes a new capturer, whose effects keep the chosen processing.
        activity.joinRoom("fx", "Ada")
        // Reads the device's private effect fields by name, so renaming those fields breaks this
        // test.
        val effects = listOf("noiseSuppressor", "gainControl", "echoCanceler").map { ReflectionHelpers.getField<AudioEffect>(device, it) }
        assertEquals(listOf(true, true, true), effects.map { it.enabled })
    }

    @Test
    fun recordingFollowsTheRoomState() {
        val fields = mapOf("sessionId" to "s-rec", "state" to "recording", "parentId" to "p1")
        setRoom("rec", fields)
        app = startApp()
        activity.joinRoom("rec", "Ada")
        // Recording starts from the room state alone, so the test waits until some recording
        // document has at least one chunk.
        until("the first chunk") { recordings("rec").any { chunks(it).isNotEmpty() } }
        // Stopping flushes the rest, after which the local file and the uploaded chunks must
        // agree.
        setRoom("rec", fields + ("state" to "stopped"))
        val first = recordings("rec").single()
        assertEquals("p1", first.get("parentId"))
        assertEquals("Ada", first.get("username"))
        val file = File(activity.filesDir, "recording-segments/${first.id}.aac")
        // The chunk blobs joined in seq order must equal the local segment file byte for byte.
        val uploaded = chunks(first).sortedBy { it.get("seq") as Int }.flatMap { (it.get("blob") as Blob).toBytes().toList() }
        assertEquals(file.readBytes().toList(), uploaded)

        // Recording again under a new parent opens a new segment.
        setRoom("rec", fields + ("parentId" to "p2"))
        until("the second segment") { recordings("rec").any { it.get("parentId") == "p2" && chunks(it).isNotEmpty() } }
        setRoom("rec", fields + mapOf("parentId" to "p2", "state" to "stopped"))
        // One recording document per parent, each with its own segment.
        assertEquals(2, recordings("rec").size)
    }

    /** The level of each complete ADTS frame in a local recording: its payload is the scaled PCM. */
    private fun levels(file: File): List<Int> {
        // A missing file gives an empty list, so until can keep polling before recording has
        // created it.
        val bytes = if (file.exists()) file.readBytes() else return emptyList()
        val levels = mutableListOf<Int>()
        var at = 0
        // Nine bytes are needed: the 7-byte header plus the first 16-bit sample.
        while (at + 9 <= bytes.size) {
            val length = ((bytes[at + 3].toInt() and 3) shl 11) or ((bytes[at + 4].toInt() and 0xFF) shl 3) or ((bytes[at + 5].toInt() and 0xFF) shr 5)
            // A partly written last frame is skipped, since the file may be read while it is still
            // being appended.
            if (at + length > bytes.size) break
            // The first payload sample, little-endian: the low byte unsigned and the high byte
            // signed, so bytes 0xE8 and 0x03 give 1000.
            levels.add((bytes[at + 7].toInt() and 0xFF) or (bytes[at + 8].toInt() shl 8))
            at += length
        }
        return levels
    }

    @Test
    fun recordedCopyFadesOutWhenTheMicTurnsOff() {
        val fields = mapOf("sessionId" to "s-fade", "state" to "recording", "micOn" to true)
        setRoom("fade", fields)
        app = startApp()
        activity.headphones(true)
        activity.joinRoom("fade", "Ada")
        val file = File(activity.filesDir, "recording-segments/${recordings("fade").single().id}.aac")
        // Waits until the newest frame carries the microphone's full level.
        until("full level") { levels(file).lastOrNull() == 1000 }
        // Only micOn changes; the room keeps recording while the copy fades.
        setRoom("fade", fields + ("micOn" to false))
        until("silence") { levels(file).lastOrNull() == 0 }
        // After stopping, takeLastWhile keeps the tail of frames below full level, and zipWithNext
        // checks that no level in it rises above the one before.
        setRoom("fade", fields + ("state" to "stopped"))
        // Full level while on, then stepping down to silence once the mic is off.
        assertTrue(levels(file).takeLastWhile { it < 1000 }.zipWithNext().all { (a, b) -> b <= a })
    }
}
