/*
 * Unit tests for the pure layout and policy classes, run without Robolectric: tile geometry, name
 * overlays, decoding and placing host layouts, the roster of remote streams, microphone and
 * headphone-alert state, 16-bit PCM helpers, the upload chunk buffer and the timed pad. rect
 * compares each coordinate within 0.05, and fails expects an IllegalArgumentException. Each test
 * builds its own instances, so no state is shared between them.
 */
package com.galtadex.android.backpacklive

import com.galtadex.android.backpacklive.HostRoomLayout.Person
import com.galtadex.android.backpacklive.ParticipantLayout.Rect
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private fun rect(x: Float, y: Float, w: Float, h: Float, r: Rect) {
        // The 0.05 tolerance lets expectations be written rounded, such as 626.67 for 1880/3.
        assertEquals(x, r.x, 0.05f); assertEquals(y, r.y, 0.05f)
        assertEquals(w, r.width, 0.05f); assertEquals(h, r.height, 0.05f)
    }

    private fun fails(block: () -> Unit) {
        // Only IllegalArgumentException passes; any other exception propagates and fails the test.
        try { block() } catch (e: IllegalArgumentException) { return }
        throw AssertionError("no IllegalArgumentException")
    }

    @Test
    fun participantTiles() {
        // Empty for no tiles, zero width, bars of 60 and 40 that use the whole 100 of height, and
        // a 30-wide pane.
        assertTrue(ParticipantLayout.tiles(1080f, 1920f, 0, 0f, 0f).isEmpty())
        assertTrue(ParticipantLayout.tiles(0f, 1920f, 3, 0f, 0f).isEmpty())
        assertTrue(ParticipantLayout.tiles(1080f, 100f, 3, 60f, 40f).isEmpty())
        assertTrue(ParticipantLayout.tiles(30f, 1920f, 5, 0f, 0f).isEmpty())
        // Portrait two columns: tiles keep their own shape; the odd last one is centred.
        val portrait = ParticipantLayout.tiles(1080f, 1920f, 5, 0f, 0f)
        // Width is (1080 − 3×20)/2 = 510 and height (1920 − 2×20)/3 = 626.67; the second column
        // starts at 20 + 510 + 20 = 550.
        rect(20f, 0f, 510f, 626.67f, portrait[0].media)
        rect(550f, 0f, 510f, 626.67f, portrait[1].media)
        // Three rows of 626.67 with gaps of 20 put the last row at 1293.33; (1080 − 510)/2 = 285
        // centres the odd tile.
        rect(285f, 1293.33f, 510f, 626.67f, portrait[4].media)
        // Never narrower than 3:4.
        rect(20f, 762.67f, 172f, 229.33f, ParticipantLayout.tiles(400f, 2000f, 3, 0f, 0f)[0].media)
        // Landscape: 3 columns by 2 rows at 5:4, last row not centred.
        val landscape = ParticipantLayout.tiles(1920f, 1080f, 5, 0f, 0f)
        // 492.8 is 616 × 4/5, the 5:4 shape.
        rect(20f, 39.2f, 616f, 492.8f, landscape[0].media)
        rect(20f, 548f, 616f, 492.8f, landscape[3].media)
        // One column: a 200x300 tile at 5:4 gives 200x160.
        val column = ParticipantLayout.tiles(280f, 616f, 2, 0f, 0f)
        // (280 − 200)/2 = 40 centres the column, and the two tiles sit 16 apart at 140 and 316.
        rect(40f, 140f, 200f, 160f, column[0].media)
        rect(40f, 316f, 200f, 160f, column[1].media)
        // The name strip is inset 8 inside its tile: 200 − 16 = 184 wide, 25 high.
        rect(48f, 148f, 184f, 25f, column[0].name)
        // A lone landscape tile: quarter side margins and 50 extra top and bottom.
        rect(480f, 156f, 960f, 768f, ParticipantLayout.tiles(1920f, 1080f, 1, 0f, 0f)[0].media)
    }

    @Test
    fun nameOverlay() {
        // At scale 0.5 a 200×160 tile gets an inset of 4 and a strip 192 wide and 12.5 high.
        rect(4f, 4f, 192f, 12.5f, ParticipantLayout.nameOverlay(Rect(0f, 0f, 200f, 160f), 0.5f))
        rect(0.6f, 0.6f, 8.8f, 8.8f, ParticipantLayout.nameOverlay(Rect(0f, 0f, 10f, 10f)))
        // A 1×1 tile still gets a 1×1 overlay, inset 0.06.
        rect(0.06f, 0.06f, 1f, 1f, ParticipantLayout.nameOverlay(Rect(0f, 0f, 1f, 1f)))
    }

    @Test
    fun hostLayoutDecode() {
        // Null, a list, or a map without tiles all decode to null.
        assertNull(HostRoomLayout.decode(null))
        assertNull(HostRoomLayout.decode(listOf(1)))
        assertNull(HostRoomLayout.decode(mapOf("vertical" to true)))
        val good = listOf(0.1, 0.2, 0.3, 0.4)
        // Each entry fails one check: a non-number, zero width, width 101, three values, NaN, a
        // blank key, or a value that is not a list.
        val bad = mapOf(
            "b" to listOf(0.1, "x", 0.3, 0.4), "c" to listOf(0, 0, 0, 1), "d" to listOf(0, 0, 101, 1),
            "e" to listOf(0, 0, 1), "f" to listOf(0.0, Double.NaN, 1, 1), " " to good, "g" to "x",
        )
        // A layout whose tiles are all bad decodes to null, not to an empty layout.
        assertNull(HostRoomLayout.decode(mapOf("tiles" to bad)))
        val layout = HostRoomLayout.decode(
            mapOf("tiles" to bad + ("a" to good), "nameStrip" to 0.02, "pad" to listOf(0, 0.5, 1, 0.5))
        )!!
        // Bad entries are dropped one by one while the good one is kept.
        assertEquals(setOf("a"), layout.places.keys)
        rect(0.1f, 0.2f, 0.3f, 0.4f, layout.places.getValue("a"))
        // Vertical defaults to true when the field is absent.
        assertTrue(layout.vertical)
        assertEquals(0.02f, layout.nameStrip, 1e-6f)
        rect(0f, 0.5f, 1f, 0.5f, layout.pad!!)
        fun decode(extra: Pair<String, Any>) = HostRoomLayout.decode(mapOf("tiles" to mapOf("a" to good), extra))!!
        // Vertical reads false for false and for 0.5, but true for 2 and for a string.
        assertFalse(decode("vertical" to false).vertical)
        assertFalse(decode("vertical" to 0.5).vertical)
        assertTrue(decode("vertical" to 2).vertical)
        assertTrue(decode("vertical" to "no").vertical)
        // A negative name strip is clamped to zero, and a zero-width pad is dropped to null.
        assertEquals(0f, decode("nameStrip" to -1).nameStrip, 0f)
        assertNull(decode("pad" to listOf(0, 0, 0, 1)).pad)
    }

    @Test
    fun hostLayoutScene() {
        val layout = HostRoomLayout(true, mapOf("x" to Rect(0f, 0f, 1f, 1f)), 0.02f)
        // A zero-width pane gives no tiles.
        assertTrue(layout.scene(0f, 400f, listOf(Person("c1", null, true))).tiles.isEmpty())
        // The vertical stage on 1000×400 is 400 high and 225 wide, 9:16, centred at (1000 − 225)/2
        // = 387.5.
        rect(387.5f, 0f, 225f, 400f, layout.scene(1000f, 400f, emptyList()).stage)
        // Unplaced people take the grid: five on 1080x1920 give 530x626.7 faces, the last centred.
        val grid = layout.scene(1080f, 1920f, (1..5).map { Person("c$it", null, true) })
        assertEquals(1.1636f, grid.nameScale, 1e-3f)
        rect(550f, 0f, 530f, 626.67f, grid.tiles[1].media)
        // (1080 − 530)/2 = 275 centres the last face.
        rect(275f, 1293.33f, 530f, 626.67f, grid.tiles[4].media)
        // A placed person (participant id before connection id) is shrunk at its aspect and
        // clamped; the unplaced audio-only one moves clear of it and gets a centred square.
        val placed = HostRoomLayout(
            true, mapOf("pa" to Rect(0.9f, 0.5f, 1500f / 1080f, 0.3125f), "c1" to Rect(0f, 0f, 0.1f, 0.1f)), 0f
        ).scene(1080f, 1920f, listOf(Person("c1", "pa", true), Person("c2", null, false)))
        assertEquals(1f, placed.nameScale, 0f)
        // Place "pa" is 1500×600, shape 2.5; shrunk to 1080 wide it is 432 high, clamped to x 0,
        // and centred at y 960 + (600 − 432)/2 = 1044.
        rect(0f, 1044f, 1080f, 432f, placed.tiles[0].media)
        // The audio-only square is 864 on a side, centred at x (1080 − 864)/2 = 108.
        rect(108f, 151.2f, 864f, 864f, placed.tiles[1].media)
    }

    @Test
    fun roster() {
        val roster = ParticipantRoster()
        // Refused: the own connection, a blank connection id, and an empty stream id; a null own
        // id refuses nothing.
        assertFalse(roster.accepts("me", "me", "s"))
        assertFalse(roster.accepts("me", " ", "s"))
        assertFalse(roster.accepts("me", "b", ""))
        assertTrue(roster.accepts(null, "b", "s1"))
        assertNull(roster.put("b", "s1"))
        roster.put("a", "s1")
        // A connection that already holds this stream is refused, while a new stream for it is
        // accepted.
        assertFalse(roster.accepts("me", "b", "s1"))
        assertTrue(roster.accepts("me", "b", "s2"))
        // put returns the stream id it replaced, and b keeps its place ahead of a.
        assertEquals("s1", roster.put("b", "s2"))
        assertEquals(listOf("b", "a"), roster.connectionIds())
        // Removal needs the matching stream id, so an old id cannot drop a newer stream.
        assertFalse(roster.remove("b", "s1"))
        assertTrue(roster.remove("b", "s2"))
        assertEquals(listOf("a"), roster.connectionIds())
        roster.clear()
        assertTrue(roster.connectionIds().isEmpty())
    }

    @Test
    fun microphonePolicy() {
        val mic = MicrophonePolicy()
        // It starts muted on the speaker, and moving to headphones unmutes.
        assertTrue(mic.muted)
        mic.routeChanged(false)
        assertFalse(mic.muted)
        // A mute by hand survives a repeated headphone route event.
        mic.toggle()
        mic.routeChanged(false)
        assertTrue(mic.muted)
        mic.toggle()
        assertFalse(mic.muted)
        // The speaker forces a mute, and toggling cannot lift it there.
        mic.routeChanged(true)
        assertTrue(mic.muted)
        mic.toggle()
        assertTrue(mic.muted)
        // Back on headphones the mic opens again, and reset returns to muted on the speaker.
        mic.routeChanged(false)
        assertFalse(mic.muted)
        mic.reset()
        assertTrue(mic.muted && mic.speakerRoute)
    }

    @Test
    fun headphoneAlertPolicy() {
        val alert = HeadphoneAlertPolicy()
        // A request before joining leaves nothing pending after the route changes.
        alert.request()
        alert.routeChanged(false); alert.routeChanged(true)
        assertFalse(alert.pending)
        alert.roomJoined(true)
        // Only the first three arguments given as true, true and false make it present.
        assertTrue(alert.shouldPresent(true, true, false))
        assertFalse(alert.shouldPresent(false, true, false))
        assertFalse(alert.shouldPresent(true, false, false))
        assertFalse(alert.shouldPresent(true, true, true))
        // Once presented, it does not present again, even after rejoining.
        alert.presented()
        assertFalse(alert.shouldPresent(true, true, false))
        alert.roomJoined(true)
        assertFalse(alert.pending)
        alert.request()
        assertTrue(alert.pending)
        // Headphones clear a pending request, and a request made on headphones stays idle until
        // the speaker returns.
        alert.routeChanged(false)
        assertFalse(alert.pending)
        alert.request()
        assertFalse(alert.pending)
        alert.routeChanged(true)
        assertTrue(alert.pending)
        // After reset, nothing pends until a room is joined, and joining with false pends nothing.
        alert.reset()
        alert.request()
        assertFalse(alert.pending)
        alert.roomJoined(false)
        assertFalse(alert.pending)
    }

    @Test
    fun pcm16Samples() {
        // 20000 × 2 saturates at 32767 and −20000 × 2 at −32768; −101 × 0.5 gives −50.
        assertEquals(32767, Pcm16Samples.scaleSample(20000, 2.0).toInt())
        assertEquals(-32768, Pcm16Samples.scaleSample(-20000, 2.0).toInt())
        assertEquals(-50, Pcm16Samples.scaleSample(-101, 0.5).toInt())
        assertEquals(0f, Pcm16Samples.rms(ShortArray(0), 0), 0f)
        // Levels are relative to 32768: −32768 gives 1, and 16384 and −16384 give 0.5 because the
        // count of 2 leaves the third sample out.
        assertEquals(1f, Pcm16Samples.rms(shortArrayOf(-32768), 1), 1e-6f)
        assertEquals(0.5f, Pcm16Samples.rms(shortArrayOf(16384, -16384, 32767), 2), 1e-6f)
        // A count beyond the array, or a negative one, is rejected.
        fails { Pcm16Samples.rms(ShortArray(1), 2) }
        fails { Pcm16Samples.rms(ShortArray(1), -1) }
        // Byte pairs read little-endian: 34 12 gives 0x1234, FF 00 gives 255, 00 80 gives −32768;
        // the odd trailing 7F is never read.
        val payload = byteArrayOf(0x34, 0x12, 0xFF.toByte(), 0x00, 0x00, 0x80.toByte(), 0x7F)
        val samples = ShortArray(3)
        Pcm16Samples.decodeLittleEndian(payload, samples, 3, true)
        assertArrayEquals(shortArrayOf(0x1234, 255, -32768), samples)
        // Four samples need eight bytes, and the output array must hold the count.
        fails { Pcm16Samples.decodeLittleEndian(payload, ShortArray(4), 4, true) }
        fails { Pcm16Samples.decodeLittleEndian(payload, ShortArray(2), 3, true) }
        // With the flag false, the first two samples are set to zero and the third is left
        // untouched.
        Pcm16Samples.decodeLittleEndian(payload, samples, 2, false)
        assertArrayEquals(shortArrayOf(0, 0, -32768), samples)
        val out = ByteArray(4)
        // 0x4E20 is 20000, doubled it saturates to 0x7FFF; −2 doubled is −4, bytes FC FF.
        Pcm16Samples.scaleLittleEndian(byteArrayOf(0x20, 0x4E, 0xFE.toByte(), 0xFF.toByte()), out, 2, 2.0)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x7F, 0xFC.toByte(), 0xFF.toByte()), out)
        // An output shorter than count × 2 bytes is rejected.
        fails { Pcm16Samples.scaleLittleEndian(ByteArray(4), ByteArray(3), 2, 1.0) }
    }

    @Test
    fun recordingChunkBuffer() {
        val buffer = RecordingChunkBuffer()
        // An empty buffer finishes as null, and an empty append adds nothing.
        assertNull(buffer.finish())
        assertNull(buffer.append(ByteArray(0)))
        // The first data after a start or reset is handed back at once.
        assertArrayEquals(byteArrayOf(1), buffer.append(byteArrayOf(1)))
        repeat(99) { assertNull(buffer.append(byteArrayOf(2))) }
        // The hundredth append after that returns all 100 held bytes at once.
        assertEquals(100, buffer.append(byteArrayOf(3))!!.size)
        assertNull(buffer.finish())
        // A flush also comes once 256 KiB are held: 256 × 1024 − 1 bytes plus one.
        assertNull(buffer.append(ByteArray(256 * 1024 - 1)))
        assertEquals(256 * 1024, buffer.append(byteArrayOf(4))!!.size)
        assertNull(buffer.append(byteArrayOf(5)))
        // finish hands back whatever is still held.
        assertArrayEquals(byteArrayOf(5), buffer.finish())
        buffer.append(byteArrayOf(6))
        // reset drops held bytes, so the next append is handed back at once again.
        buffer.reset()
        assertNull(buffer.finish())
        assertArrayEquals(byteArrayOf(7), buffer.append(byteArrayOf(7)))
    }

    @Test
    fun roomPad() {
        val pad = RoomPad("u", false, 1000L)
        // A pad expires only strictly after three hours: exactly 10,800,000 ms after its start it
        // is still live.
        assertFalse(pad.expired(1000L + 10_800_000L))
        assertTrue(pad.expired(1001L + 10_800_000L))
        val zero = RoomPad("u", false, 0L)
        // (10,250 − 250) mod 4000 = 2000 and (4250 − 250) mod 4000 = 0; before the 250 ms lead-in,
        // or with zero duration, the position is 0.
        assertEquals(2000, zero.position(10_250L, 4000))
        assertEquals(0, zero.position(4_250L, 4000))
        assertEquals(0, zero.position(100L, 4000))
        assertEquals(0, zero.position(10_250L, 0))
        // 1920×1080 fitted to a 1000×500 area is 888.89×500, centred at (1000 − 888.89)/2 = 55.56.
        rect(55.56f, 0f, 888.89f, 500f, RoomPad.mediaRect(1000f, 500f, 1920f, 1080f, null))
        // The pad area is 500×250 at (500, 250); 100×200 content fills its height and is 125 wide,
        // at x 500 + (500 − 125)/2 = 687.5.
        rect(687.5f, 250f, 125f, 250f, RoomPad.mediaRect(1000f, 500f, 100f, 200f, Rect(0.5f, 0.5f, 0.5f, 0.5f)))
    }
}
