/*
 * Describes shared room media (a url, a photo flag and a start time) and derives playback state
 * and on-stage placement from it. expired and position read a clock supplied by the caller, and
 * mediaRect fits a video inside part of the stage.
 */
package com.galtadex.android.backpacklive

import kotlin.math.min

data class RoomPad(
    val url: String,
    val photo: Boolean,
    val startedAtMillis: Long,
) {
    /**
     * True once more than 10,800,000 ms have passed since startedAtMillis.
     */
    fun expired(now: Long): Boolean =
        now - startedAtMillis > 10_800_000L

    /**
     * Playback loops. For example, a start at 0 with now at 10,250 and duration 4,000 gives
     * elapsed 10,000 and position 2,000. Within the first 250 ms the position stays 0.
     */
    fun position(now: Long, duration: Int): Int {
        if (duration <= 0) return 0
        val elapsed = (now - startedAtMillis - 250L)
            .coerceAtLeast(0L)
        return (elapsed % duration).toInt()
    }

    companion object {
        /**
         * placement is given as fractions of the stage, and null means the whole stage. Example: a
         * 1000×500 stage with 1920×1080 video gives scale min(0.52, 0.46), so the video is about
         * 889×500 at x≈56.
         */
        fun mediaRect(
            stageWidth: Float,
            stageHeight: Float,
            videoWidth: Float,
            videoHeight: Float,
            placement: ParticipantLayout.Rect?,
        ): ParticipantLayout.Rect {
            val area = placement ?: ParticipantLayout.Rect(0f, 0f, 1f, 1f)
            val areaWidth = stageWidth * area.width
            val areaHeight = stageHeight * area.height
            val scale = min(areaWidth / videoWidth, areaHeight / videoHeight)
            val width = videoWidth * scale
            val height = videoHeight * scale
            return ParticipantLayout.Rect(
                x = stageWidth * area.x + (areaWidth - width) / 2f,
                y = stageHeight * area.y + (areaHeight - height) / 2f,
                width = width,
                height = height,
            )
        }
    }
}
