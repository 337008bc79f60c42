/*
 * Records the current stream of each remote connection, in insertion order, so callers can refuse
 * repeats and ignore stale removals.
 */
package com.galtadex.android.backpacklive

class ParticipantRoster {
    private val streams = linkedMapOf<String, String>()

    /**
     * Refuses the local connection, blank ids, and a stream that is already recorded for that
     * connection.
     */
    fun accepts(localId: String?, connectionId: String, streamId: String): Boolean =
        connectionId != localId && connectionId.isNotBlank() && streamId.isNotBlank() &&
            streams[connectionId] != streamId

    fun put(connectionId: String, streamId: String): String? =
        streams.put(connectionId, streamId)

    /**
     * Removes the entry only when the stream matches, so a removal for an older stream keeps the
     * newer one.
     */
    fun remove(connectionId: String, streamId: String): Boolean {
        if (streams[connectionId] != streamId) return false
        streams.remove(connectionId)
        return true
    }

    fun connectionIds(): List<String> = streams.keys.toList()

    fun clear() = streams.clear()
}
