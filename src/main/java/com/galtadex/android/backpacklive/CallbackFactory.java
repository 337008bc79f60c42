package com.galtadex.android.backpacklive;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;

/** Holder of the encoder callback types. */
public final class CallbackFactory {
    private CallbackFactory() {
    }

    /** Receives the output of {@link AAC} on the thread that feeds or drains it. */
    public interface AudioEncCallback {
        /** One encoded frame with its 7-byte ADTS header in front. */
        void onOuterAudioData(byte[] data);

        /** One raw encoded frame; the buffer is valid only during the call. */
        void onAudioData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info);

        /** The encoder's output format, reported once after each start. */
        void onMediaFormat(int track, MediaFormat format);
    }
}
