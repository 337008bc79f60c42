/*
 * Tracks whether the viewer's microphone is muted as audio output switches between the built-in
 * speaker and other routes.
 */
package com.galtadex.android.backpacklive

/**
 * Viewer microphone policy: headphones start unmuted, built-in speaker is always muted.
 */
internal class MicrophonePolicy {
    private var initialized = false

    var muted: Boolean = true
        private set

    var speakerRoute: Boolean = true
        private set

    /**
     * On first call or a real route change, mute follows the route; repeating the same route keeps
     * the user's toggle.
     */
    fun routeChanged(isSpeaker: Boolean) {
        if (!initialized || speakerRoute != isSpeaker) {
            muted = isSpeaker
        }
        speakerRoute = isSpeaker
        initialized = true
        if (speakerRoute) {
            muted = true
        }
    }

    fun toggle() {
        muted = speakerRoute || !muted
    }

    fun reset() {
        speakerRoute = true
        muted = true
        initialized = false
    }

}
