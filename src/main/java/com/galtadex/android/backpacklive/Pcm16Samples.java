/*
 * Decodes, rescales and measures signed 16-bit PCM audio stored as little-endian byte pairs. Each
 * block method first checks that the sample count fits both buffers, then reads samples in order
 * through readSample.
 */
package com.galtadex.android.backpacklive;

final class Pcm16Samples {
    private Pcm16Samples() {
    }

    /**
     * Clamping to the short range before the cast makes overflow saturate instead of wrapping, so
     * 20000 with gain 2.0 gives 32767, not a negative value.
     */
    static short scaleSample(short sample, double gain) {
        double scaled = sample * gain;
        return (short) Math.max(
            Short.MIN_VALUE,
            Math.min(Short.MAX_VALUE, scaled)
        );
    }

    static float rms(short[] samples, int sampleCount) {
        if (sampleCount < 0 || sampleCount > samples.length) {
            throw new IllegalArgumentException(
                "PCM16 block exceeds its sample buffer"
            );
        }
        // An empty block returns 0 rather than dividing zero by zero, which would give NaN.
        if (sampleCount == 0) {
            return 0f;
        }

        double squared = 0.0;
        for (int i = 0; i < sampleCount; i++) {
            // Dividing by 32768 maps samples into [-1, 1), so a full-scale signal gives an RMS
            // near 1.0.
            double value = samples[i]
                / (double) (Short.MAX_VALUE + 1);
            squared += value * value;
        }
        return (float) Math.sqrt(squared / sampleCount);
    }

    static void decodeLittleEndian(
        byte[] payload,
        short[] destination,
        int sampleCount,
        boolean active
    ) {
        // The payload length is halved with rounding down, so an odd trailing byte never counts as
        // a sample.
        if (sampleCount < 0
            || sampleCount > payload.length / 2
            || sampleCount > destination.length
        ) {
            throw new IllegalArgumentException(
                "PCM16 block exceeds its sample buffer"
            );
        }

        for (int i = 0; i < sampleCount; i++) {
            // An inactive block still zeroes the first sampleCount slots, so no stale samples
            // remain there.
            destination[i] = active
                ? readSample(payload, i)
                : 0;
        }
    }

    static void scaleLittleEndian(
        byte[] payload,
        byte[] destination,
        int sampleCount,
        double gain
    ) {
        if (sampleCount < 0
            || sampleCount > payload.length / 2
            || sampleCount > destination.length / 2
        ) {
            throw new IllegalArgumentException(
                "PCM16 block exceeds its sample buffer"
            );
        }

        for (int i = 0; i < sampleCount; i++) {
            short value = scaleSample(
                readSample(payload, i),
                gain
            );
            // The low byte is written first, matching the byte order readSample expects.
            destination[i * 2] = (byte) value;
            destination[i * 2 + 1] = (byte) (value >> 8);
        }
    }

    private static short readSample(byte[] payload, int sampleIndex) {
        return (short) (
            (payload[sampleIndex * 2] & 0xFF)
                | (payload[sampleIndex * 2 + 1] << 8)
        );
    }
}
