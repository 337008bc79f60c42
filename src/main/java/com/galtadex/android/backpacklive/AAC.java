package com.galtadex.android.backpacklive;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec in synchronous mode. 16-bit PCM goes in through onAudioEncodeData;
 * each encoded frame comes out through the callback, raw (onAudioData) and as an ADTS frame
 * (onOuterAudioData). Not thread-safe: the caller serialises all calls (AdvancedAudioDevice holds
 * cloudLock), and the callback runs on the calling thread.
 */
final class AAC {
    private static final String TAG = "AAC";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC; // "audio/mp4a-latm"
    private static final int ADTS_HEADER_SIZE = 7;
    /** ADTS sampling_frequency_index is the position in this table. */
    private static final int[] ADTS_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final long DEQUEUE_TIMEOUT_US = 10_000;
    private static final long DATA_WAIT_MS = 20;
    private static final long FINISH_WAIT_MS = 500;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec codec;
    private MediaFormat format;
    private CallbackFactory.AudioEncCallback callback;
    private boolean started;
    /** Set when creating, starting or running the codec failed; cleared by initAudioEncoder. */
    private boolean failed;
    private int frequencyIndex;
    private int channels;
    private int sampleRate;
    /** PCM bytes queued in this segment; give the presentation time. */
    private long bytesQueued;

    /**
     * Creates and configures the codec. maxInputSize 0 keeps the codec's input buffer size;
     * codecName null picks the platform's default AAC encoder. On failure no codec is kept, so
     * resetForSegment returns false.
     */
    void initAudioEncoder(int sampleRate, int channels, int bitRate, int maxInputSize, String codecName) {
        uninitAudioEncoder();
        failed = true;
        frequencyIndex = -1;
        for (int i = 0; i < ADTS_RATES.length; i++) {
            if (ADTS_RATES[i] == sampleRate) frequencyIndex = i;
        }
        if (frequencyIndex < 0 || channels < 1 || channels > 6) {
            Log.e(TAG, "No ADTS layout for " + sampleRate + " Hz, " + channels + " channels");
            return;
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        if (maxInputSize > 0) format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        try {
            codec = codecName != null ? MediaCodec.createByCodecName(codecName) : MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            failed = false;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot create AAC encoder", e);
            uninitAudioEncoder();
        }
    }

    void setCallback(CallbackFactory.AudioEncCallback callback) {
        this.callback = callback;
    }

    void startAudioEncoder() {
        if (codec == null || started) return;
        try {
            codec.start();
            started = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot start AAC encoder", e);
            failed = true;
        }
    }

    /** Stops and releases the codec; does nothing when none exists. */
    void uninitAudioEncoder() {
        if (codec == null) return;
        try {
            if (started) codec.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Stopping AAC encoder", e);
        }
        codec.release();
        codec = null;
        started = false;
    }

    /**
     * Prepares a new segment: the codec is fresh here (started by startAudioEncoder or restarted
     * by finishSegment), so only the presentation time starts again at 0. A segment may begin
     * before the capturer starts the codec; false only after the codec failed.
     */
    boolean resetForSegment() {
        bytesQueued = 0;
        return !failed;
    }

    /**
     * Queues length bytes of 16-bit little-endian PCM, split over as many input buffers as needed,
     * and delivers every frame the codec has ready. Bytes that find no input buffer in time are
     * dropped.
     */
    void onAudioEncodeData(byte[] pcm, int length) {
        if (codec == null || !started) return;
        try {
            int offset = 0;
            while (offset < length) {
                int index = dequeueInput(DATA_WAIT_MS);
                if (index < 0) {
                    Log.w(TAG, "No input buffer, dropped " + (length - offset) + " bytes");
                    break;
                }
                ByteBuffer in = codec.getInputBuffer(index);
                in.clear();
                int n = Math.min(in.remaining(), length - offset);
                in.put(pcm, offset, n);
                codec.queueInputBuffer(index, 0, n, presentationTimeUs(), 0);
                bytesQueued += n;
                offset += n;
                drain(0);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "AAC encoding failed", e);
            started = false;
            failed = true;
        }
    }

    /**
     * Ends the segment: queues end of stream and delivers the remaining frames until the codec
     * reports it (at most about FINISH_WAIT_MS). Then the codec is stopped, configured and started
     * again, since it takes no input after end of stream. Returns whether end of stream was reached.
     */
    boolean finishSegment() {
        if (codec == null || !started) return false;
        boolean eos = false;
        try {
            int index = dequeueInput(FINISH_WAIT_MS);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                long deadline = System.nanoTime() + FINISH_WAIT_MS * 1_000_000;
                while (!eos && System.nanoTime() < deadline) eos = drain(DEQUEUE_TIMEOUT_US);
            }
            started = false;
            codec.stop();
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            started = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Cannot finish AAC segment", e);
            failed = true;
        }
        return eos;
    }

    /** An input buffer index, draining output while waiting (a codec may hold inputs until then), or -1. */
    private int dequeueInput(long waitMs) {
        long deadline = System.nanoTime() + waitMs * 1_000_000;
        do {
            int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index >= 0) return index;
            drain(0);
        } while (System.nanoTime() < deadline);
        return -1;
    }

    /** Delivers every output ready within timeoutUs; returns true once end of stream is seen. */
    private boolean drain(long timeoutUs) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (callback != null) callback.onMediaFormat(0, codec.getOutputFormat());
                continue;
            }
            if (index < 0) continue; // INFO_OUTPUT_BUFFERS_CHANGED: buffers are fetched by index
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer out = codec.getOutputBuffer(index);
            if (out != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                out.limit(info.offset + info.size).position(info.offset);
                byte[] frame = new byte[ADTS_HEADER_SIZE + info.size];
                out.duplicate().get(frame, ADTS_HEADER_SIZE, info.size);
                writeAdtsHeader(frame);
                if (callback != null) {
                    callback.onAudioData(0, out, info);
                    callback.onOuterAudioData(frame);
                }
            }
            codec.releaseOutputBuffer(index, false);
            if (eos) return true;
        }
    }

    /** MPEG-4 ADTS header without CRC: AAC LC, this rate and channel count, length incl. header. */
    private void writeAdtsHeader(byte[] frame) {
        int length = frame.length;
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC; // object type 2, written as 2 - 1
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (((profile - 1) << 6) | (frequencyIndex << 2) | (channels >> 2));
        frame[3] = (byte) (((channels & 3) << 6) | (length >> 11));
        frame[4] = (byte) ((length >> 3) & 0xFF);
        frame[5] = (byte) (((length & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }

    private long presentationTimeUs() {
        return bytesQueued / (2L * channels) * 1_000_000L / sampleRate;
    }
}
