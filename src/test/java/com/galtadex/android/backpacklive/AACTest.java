/*
 * Runs the AAC encoder wrapper through two recording segments under Robolectric, with a shadow
 * codec whose frames copy their input, so the PCM fed in can be recovered from the frames that
 * come out. The callback adds each frame from onOuterAudioData and each format from onMediaFormat
 * to the shared lists, and payloads() checks every frame's ADTS header and joins what follows it.
 * The calls must come in order: initAudioEncoder, setCallback and startAudioEncoder, then per
 * segment resetForSegment, any onAudioEncodeData calls and finishSegment.
 */
package com.galtadex.android.backpacklive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AACTest {
    /**
     * Filled by the callback and cleared between segments, so each payloads() call sees only one
     * segment's frames.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<MediaFormat> formats = new ArrayList<>();

    @Test
    public void segmentsDeliverAdtsFramesOfAllPcm() {
        // Stand-in encoder: 512-byte inputs (an 882-byte block needs two), each frame a copy of its input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(512, 1024, (in, out) -> out.put(in)));
        AAC aac = new AAC();
        aac.initAudioEncoder(44100, 1, 80000, 0, null);
        aac.setCallback(new CallbackFactory.AudioEncCallback() {
            @Override public void onOuterAudioData(byte[] data) { frames.add(data); }
            @Override public void onAudioData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) { }
            @Override public void onMediaFormat(int track, MediaFormat format) { formats.add(format); }
        });
        aac.startAudioEncoder();

        assertTrue(aac.resetForSegment());
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Five 882-byte blocks, 4410 bytes in all; however the encoder splits them into inputs,
        // the joined payloads must equal the joined input.
        for (int b = 0; b < 5; b++) {
            byte[] block = block(b);
            pcm.write(block, 0, block.length);
            aac.onAudioEncodeData(block, block.length);
        }
        assertTrue(aac.finishSegment());
        assertArrayEquals(pcm.toByteArray(), payloads());
        // At least one output format must have been reported while the first segment was encoded.
        assertFalse(formats.isEmpty());

        frames.clear();
        assertTrue(aac.resetForSegment());
        // A single block after a new reset must come back alone, so nothing from the first segment
        // may still be queued.
        aac.onAudioEncodeData(block(9), 882);
        assertTrue(aac.finishSegment());
        assertArrayEquals(block(9), payloads());

        // A segment may open before the capturer starts the encoder, but not after it failed.
        assertTrue(new AAC().resetForSegment());
        // Re-initialising at 44000 Hz is expected to leave the encoder failed, so opening a
        // segment then returns false.
        aac.initAudioEncoder(44000, 1, 80000, 0, null);
        assertFalse(aac.resetForSegment());
    }

    private static byte[] block(int seed) {
        byte[] block = new byte[882];
        // The seed times 31 plus the index gives each block its own wrapping byte pattern, so a
        // dropped, repeated or reordered byte changes the joined result.
        for (int i = 0; i < block.length; i++) block[i] = (byte) (seed * 31 + i);
        return block;
    }

    /** Checks each frame's ADTS header (LC, 44100 Hz, mono, full length) and joins the payloads. */
    private byte[] payloads() {
        assertFalse(frames.isEmpty());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            // The first twelve bits of every ADTS frame are the sync word.
            assertEquals(0xFFF, ((f[0] & 0xFF) << 4) | ((f[1] & 0xFF) >> 4));
            assertEquals(1, (f[1] & 0x01)); // no CRC
            assertEquals(1, (f[2] & 0xFF) >> 6); // profile LC (object type 2, stored minus 1)
            assertEquals(4, (f[2] >> 2) & 0x0F); // 44100 Hz
            // The channel configuration spans the last bit of byte 2 and the top two bits of byte
            // 3.
            assertEquals(1, ((f[2] & 0x01) << 2) | ((f[3] & 0xFF) >> 6)); // mono
            // The 13-bit frame length spans bytes 3 to 5, counts the header, and must equal the
            // whole frame.
            assertEquals(f.length, ((f[3] & 0x03) << 11) | ((f[4] & 0xFF) << 3) | ((f[5] & 0xFF) >> 5));
            // Without CRC the header is exactly 7 bytes, so everything after it is payload.
            joined.write(f, 7, f.length - 7);
        }
        return joined.toByteArray();
    }
}
