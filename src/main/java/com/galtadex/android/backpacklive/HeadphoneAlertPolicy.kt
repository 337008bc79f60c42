/*
 * Keeps a pending flag for the headphone prompt, raised by a first join, a switch to speaker or a
 * request while a room is on speaker, and cleared by leaving speaker, presenting or reset.
 */
package com.galtadex.android.backpacklive

// Tracks whether the headphone prompt should be shown while a room is active on the speaker route.
internal class HeadphoneAlertPolicy {
    var pending = false
        private set

    private var roomActive = false
    private var speakerRoute = true

    fun roomJoined(isSpeaker: Boolean) {
        // This is read before roomActive is set, so a repeat join while active never re-raises
        // pending.
        val firstJoin = !roomActive
        roomActive = true
        routeChanged(isSpeaker)
        if (firstJoin && speakerRoute) pending = true
    }

    fun routeChanged(isSpeaker: Boolean) {
        // Only a change from non-speaker to speaker counts, so a repeated speaker report leaves
        // pending as it is.
        val switchedToSpeaker = isSpeaker && !speakerRoute
        speakerRoute = isSpeaker
        if (!speakerRoute) pending = false
        else if (roomActive && switchedToSpeaker) pending = true
    }

    fun request() {
        if (roomActive && speakerRoute) pending = true
    }

    fun shouldPresent(resumed: Boolean, hasFocus: Boolean, blocked: Boolean): Boolean =
        roomActive && speakerRoute && pending && resumed && hasFocus && !blocked

    fun presented() {
        pending = false
    }

    fun reset() {
        roomActive = false
        pending = false
    }
}
