/*
 * Checks how a joined room looks: the title and status label, the background picked by name, and a
 * photo or looping video pad placed just in front of the background. Each test writes the room
 * document and joins, then drives changes by rewriting it with setRoom, which replaces every
 * field. The video test registers a two-minute clip with ShadowMediaPlayer and captures the
 * created player to read its position and looping. Pad expiry runs on the wall clock, so that test
 * sleeps in real time.
 */
package com.galtadex.android.backpacklive

import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RoomLookTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()
    private val pane get() = activity.findViewById<FrameLayout>(R.id.main_container)!!

    @After
    fun leave() {
        app.pause().stop().destroy()
        idle()
    }

    private fun enter(code: String, fields: Map<String, Any?>) {
        setRoom(code, fields)
        app = startApp()
        activity.joinRoom(code, "Ada")
    }

    /** The view just in front of the background image, where a pad goes. */
    private fun padView() = pane.getChildAt(1).takeIf { it is SurfaceView || it.javaClass == ImageView::class.java }

    @Test
    fun titleAndStatusFollowTheRoom() {
        val fields = mapOf("sessionId" to "s-look", "title" to "Morning show", "state" to "idle")
        enter("look", fields)
        val status = activity.findViewById<TextView>(R.id.labelStatus)!!
        assertEquals("Morning show", activity.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
        // The idle state reads as off air.
        assertEquals(activity.getString(R.string.status_off_air), status.text)
        // Each row sets state, streaming and a new title; the expected label depends on both state
        // and streaming.
        for ((state, streaming, text) in listOf(
            Triple("recording", false, R.string.status_recording),
            Triple("recording", true, R.string.status_recording_on_air),
            Triple("paused", true, R.string.status_on_air),
        )) {
            setRoom("look", fields + mapOf("state" to state, "streaming" to streaming, "title" to "Evening $state"))
            assertEquals(activity.getString(text), status.text)
            assertEquals("Evening $state", activity.findViewById<TextView>(R.id.textViewTitle)!!.text.toString())
        }
    }

    @Test
    fun backgroundByNameElseTheRoomColour() {
        enter("bg", mapOf("sessionId" to "s-bg", "room" to mapOf("backgroundImage" to "wood")))
        val background = activity.findViewById<ImageView>(R.id.imageViewBackground)!!
        assertEquals(R.drawable.wood, shadowOf(background.drawable).createdFromResId)
        // An image name with no drawable falls back to the room's background colour.
        setRoom("bg", mapOf("sessionId" to "s-bg", "room" to mapOf("backgroundImage" to "no-such-art")))
        assertEquals(activity.getColor(R.color.backpacklive_background), (background.drawable as ColorDrawable).color)
    }

    @Test
    fun videoPadLoopsFromItsPositionInThePadRectUntilItExpires() {
        val url = "https://media.invalid/pad.mp4"
        // A 120,000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activityContext(), Uri.parse(url)), ShadowMediaPlayer.MediaInfo(120_000, 0))
        var player: MediaPlayer? = null
        // Keeps the player the app creates so its position and looping can be read.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        // The host takes the top-left quarter and the pad the top-right quarter.
        val layout = mapOf("tiles" to mapOf("host" to listOf(0.0, 0.0, 0.5, 0.5)), "pad" to listOf(0.5, 0.0, 0.5, 0.5))
        app = startApp()
        // The app reads the wall clock: this pad expires two seconds from now.
        val started = Date(System.currentTimeMillis() - 10_800_000 + 2000)
        setRoom("pad", mapOf("sessionId" to "s-pad", "layout" to layout,
            "padBackground" to mapOf("url" to url, "kind" to "video", "startedAt" to started)))
        activity.joinRoom("pad", "Ada")
        // After a 250 ms lead-in the two-minute loop was sought to where the wall clock stood (less than a second ago).
        val expected = (System.currentTimeMillis() - started.time - 250) % 120_000
        // The difference is taken modulo the loop length, so a position that has just wrapped past
        // the end still counts as close.
        assertTrue((expected - player!!.currentPosition + 120_000) % 120_000 < 1000)
        assertTrue(player!!.isLooping && player!!.isPlaying)
        // The stage comes from a scene with no people; the pad's content here is stage-sized, then
        // offset by the stage origin.
        val stage = HostRoomLayout.decode(layout)!!.scene(pane.width.toFloat(), pane.height.toFloat(), emptyList()).stage
        val rect = RoomPad.mediaRect(stage.width, stage.height, stage.width, stage.height, ParticipantLayout.Rect(0.5f, 0f, 0.5f, 0.5f))
        val params = padView()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(rect.x + stage.x, rect.y + stage.y, rect.width, rect.height).map { it.toInt() },
            listOf(params.leftMargin, params.topMargin, params.width, params.height))

        // Three hours after its start the pad goes, checked each minute while it is shown.
        Thread.sleep(started.time + 10_800_050 - System.currentTimeMillis())
        assertTrue(padView() != null)
        // Running every pending task reaches the next periodic check, which finds the pad expired.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertEquals(null, padView())
    }

    @Test
    fun photoPadShowsUntilTheRoomDropsIt() {
        val pad = mapOf("url" to "https://media.invalid/pad.jpg", "kind" to "photo", "startedAt" to Date())
        enter("photo", mapOf("sessionId" to "s-photo", "padBackground" to pad))
        assertTrue(padView() != null)
        // One millisecond past three hours, so the rewrite alone removes the pad, without waiting
        // for a check.
        setRoom("photo", mapOf("sessionId" to "s-photo", "padBackground" to pad + ("startedAt" to Date(System.currentTimeMillis() - 10_800_001))))
        assertEquals(null, padView())
        // No video surface may be left in the pane.
        assertFalse(pane.getChildAt(1) is SurfaceView)
    }

    private fun activityContext() = org.robolectric.RuntimeEnvironment.getApplication()
}
