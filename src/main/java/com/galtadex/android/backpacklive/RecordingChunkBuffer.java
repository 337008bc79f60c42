/*
 * Batches packet bytes into chunks: append buffers each non-empty packet and returns everything
 * buffered on every hundredth packet or once 256 KiB collect, finish drains any remainder, and
 * reset starts a fresh count.
 */
package com.galtadex.android.backpacklive;

import java.io.ByteArrayOutputStream;

final class RecordingChunkBuffer {
    private static final int MAX_PENDING_BYTES = 256 * 1024;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int packets;

    void reset() {
        pending.reset();
        packets = 0;
    }

    byte[] append(byte[] packet) {
        // Empty packets are neither buffered nor counted.
        if (packet.length == 0) {
            return null;
        }
        pending.write(packet, 0, packet.length);
        // The count is checked before incrementing, so the first packet is flushed right away.
        if (packets++ % 100 == 0 || pending.size() >= MAX_PENDING_BYTES) {
            return finish();
        }
        return null;
    }

    byte[] finish() {
        if (pending.size() == 0) {
            return null;
        }
        byte[] body = pending.toByteArray();
        pending.reset();
        return body;
    }
}
