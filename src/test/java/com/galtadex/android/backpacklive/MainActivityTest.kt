/*
 * Drives MainActivity under Robolectric through the join form, joining and leaving a room,
 * subscribing to other participants and laying out their video tiles. Each test creates the room
 * document with setRoom, starts the activity with startApp and joins with joinRoom; Guest objects
 * act as other phones connected to the same session id. The after hook destroys the activity and
 * drains the main looper. Expected tile rectangles come from ParticipantLayout.tiles or
 * HostRoomLayout.scene for the same pane size and bars, truncated to whole pixels and compared
 * with each view's FrameLayout margins and size.
 */
package com.galtadex.android.backpacklive

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import java.time.Duration
import com.opentok.android.TransportStats
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: ActivityController<MainActivity>
    private val activity get() = app.get()

    @After
    fun leave() {
        app.pause().stop().destroy()
        idle()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)!!
    /**
     * Subscriber frames in the order of the subscriber_view_ids array; the typed array is recycled
     * once the ids are read.
     */
    private fun slots() = activity.resources.obtainTypedArray(R.array.subscriber_view_ids).let { ids ->
        List(ids.length()) { activity.findViewById<FrameLayout>(ids.getResourceId(it, 0))!! }.also { ids.recycle() }
    }
    private fun nameOf(frame: FrameLayout) = frame.findViewWithTag<TextView>("name").text.toString()
    /**
     * Left and top margins followed by width and height, the same order px uses.
     */
    private fun media(frame: View) = (frame.layoutParams as FrameLayout.LayoutParams).let {
        listOf(it.leftMargin, it.topMargin, it.width, it.height)
    }
    /**
     * Truncated with toInt so the floats compare with the integer layout params.
     */
    private fun px(rect: ParticipantLayout.Rect) = listOf(rect.x, rect.y, rect.width, rect.height).map { it.toInt() }

    @Test
    fun startShowsJoinFormWithSavedName() {
        val context = RuntimeEnvironment.getApplication()
        // Saved before the activity starts, so the form is expected to fill the name field from
        // preferences.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .edit().putString("displayName", "Ada").commit()
        app = startApp()
        assertEquals("Ada", activity.findViewById<EditText>(R.id.editTextDisplayName)!!.text.toString())
        assertTrue(view(R.id.editTextCode).isShown && view(R.id.buttonJoin).isShown)
    }

    @Test
    fun libraryCallsKeepTheirRules() {
        app = startApp()
        // No session id or token is configured, so the fixed configuration is not valid.
        assertFalse(OpenTokConfig.isValid)
        // The description must include a line with the configured API key.
        assertTrue(OpenTokConfig.description.contains("API_KEY: ${OpenTokConfig.API_KEY}"))
        // Native reason codes map to their strings; an unknown code reads as "unknown".
        assertEquals(TransportStats.NETWORK_CONDITION_REASON_PACKET_LOSS, TransportStats(1L, 2, 3).networkConditionReason)
        assertEquals(TransportStats.NETWORK_CONDITION_REASON_UNKNOWN, TransportStats(1L, 2, 4).networkConditionReason)
        // The third argument is the reason; a null string gives a null reason, not unknown.
        assertEquals(null, TransportStats(1L, 2, null as String?).networkConditionReason)
    }

    @Test
    fun joinEntersSessionAndPublishes() {
        setRoom("join1", mapOf("sessionId" to "s-join1", "title" to "Morning show"))
        val host = Guest("s-join1", "Host")
        app = startApp()
        activity.joinRoom("join1", "Ada")
        assertFalse(view(R.id.editTextCode).isShown)
        assertTrue(view(R.id.buttonExit).isShown)
        // The host's session sees the viewer's stream, with video, under the viewer's name.
        assertEquals(listOf("Ada"), host.streams.map { it.name })
        assertTrue(host.streams[0].hasVideo())
        // After publishing, the publisher frame holds exactly one view besides its first child.
        assertEquals(1, (view(R.id.publisher_view_id) as FrameLayout).childCount - 1)
        host.leave()
    }

    @Test
    fun refusesEmptyAndUnknownCodes() {
        app = startApp()
        // An empty code keeps focus on the code field and shows the soft keyboard.
        activity.joinRoom("", "Ada")
        val code = view(R.id.editTextCode)
        assertTrue(code.isFocused)
        val imm = activity.getSystemService(InputMethodManager::class.java)
        assertTrue(shadowOf(imm).isSoftInputVisible)

        activity.joinRoom("no-such-room", "Ada")
        // An unknown room shows the failure toast, leaves the join button usable and hides the
        // keyboard.
        assertEquals(activity.getString(R.string.join_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(view(R.id.buttonJoin).isEnabled && view(R.id.buttonJoin).isShown)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun othersAreSubscribedLaidOutAndDropped() {
        setRoom("people", mapOf("sessionId" to "s-people"))
        app = startApp()
        activity.joinRoom("people", "Ada")
        // Publishing after the viewer joined; idle lets the subscription and slot update run.
        val bob = Guest("s-people", "Bob").apply { publish() }
        idle()
        val slot = slots()[0]
        assertTrue(slot.isShown)
        assertEquals("Bob", nameOf(slot))
        assertFalse(slots()[1].isShown)
        // Own tile first, then Bob's, from the plain grid.
        val pane = view(R.id.main_container)
        // The top bar ends at the bottom of the title's parent; the bottom bar is the pane height
        // less the top of the exit button's parent.
        val top = (view(R.id.textViewTitle).parent as View).bottom.toFloat()
        val bottom = pane.height - (view(R.id.buttonExit).parent as View).top.toFloat()
        var tiles = ParticipantLayout.tiles(pane.width.toFloat(), pane.height.toFloat(), 2, top, bottom)
        assertEquals(px(tiles[0].media), media(view(R.id.publisher_view_id)))
        assertEquals(px(tiles[1].media), media(slot))

        // A new pane size lays the tiles out again.
        pane.layoutParams = FrameLayout.LayoutParams(600, 400)
        // Advancing the main looper 100 ms lets the new size be laid out and the tiles placed
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tiles = ParticipantLayout.tiles(600f, 400f, 2, top, 400f - (view(R.id.buttonExit).parent as View).top)
        assertEquals(px(tiles[1].media), media(slot))

        bob.leave()
        // Leaving hides the slot and removes every view from it.
        assertFalse(slot.isShown)
        assertEquals(0, slot.childCount)
    }

    @Test
    fun roomLayoutPlacesByParticipantIdAndFollowsUpdates() {
        // Tiles are keyed by participant id, each given as x, y, width and height fractions.
        val fields = mapOf("sessionId" to "s-layout", "layout" to mapOf("tiles" to mapOf("guest-7" to listOf(0.5, 0.5, 0.25, 0.25))))
        setRoom("layout", fields)
        app = startApp()
        activity.joinRoom("layout", "Ada")
        // The guest's token carries data guest-7, the key the room layout places.
        Guest("s-layout", "Cy", data = "guest-7").publish()
        idle()
        val pane = view(R.id.main_container)
        // The scene lists the viewer first and the guest second, both with video, so tile 1 is the
        // guest's.
        fun expected(layout: HostRoomLayout, slot: Int) = layout.scene(pane.width.toFloat(), pane.height.toFloat(), listOf(
            HostRoomLayout.Person("me", null, true),
            HostRoomLayout.Person("cy", "guest-7", true),
        )).tiles[slot].media
        val first = HostRoomLayout.decode(fields["layout"])!!
        assertEquals(px(expected(first, 1)), media(slots()[0]))

        // A later change of the document moves the tile without reconnecting.
        val moved = mapOf("tiles" to mapOf("guest-7" to listOf(0.0, 0.0, 0.5, 0.5)))
        // setRoom replaces the whole document, so the other fields are sent again with the new
        // layout.
        setRoom("layout", fields + ("layout" to moved))
        assertEquals(px(expected(HostRoomLayout.decode(moved)!!, 1)), media(slots()[0]))
        assertEquals("Cy", nameOf(slots()[0]))
    }

    @Test
    fun exitLeavesAndJoiningAgainWorks() {
        setRoom("exit", mapOf("sessionId" to "s-exit"))
        // The host publishes before the viewer joins, so a slot is filled as soon as the join
        // completes.
        val host = Guest("s-exit", "Host").apply { publish() }
        app = startApp()
        activity.joinRoom("exit", "Ada")
        assertEquals(1, host.streams.size)
        assertTrue(slots()[0].isShown)

        view(R.id.buttonExit).performClick()
        idle()
        // After exit the host sees no stream, the form is back, and both the slot and the viewer's
        // own view are hidden.
        assertTrue(host.streams.isEmpty())
        assertTrue(view(R.id.editTextCode).isShown)
        assertFalse(slots()[0].isShown)
        assertFalse(view(R.id.publisher_view_id).isShown)

        // A second join in the same activity must connect, publish and subscribe again.
        activity.joinRoom("exit", "Ada")
        assertEquals(1, host.streams.size)
        assertTrue(slots()[0].isShown)
        host.leave()
    }
}
