package com.galtadex.android.backpacklive

/** A host-defined room layout: placements per participant, orientation and name strip size. */
data class HostRoomLayout(
    val vertical: Boolean,
    /** stageX, stageY, width, height per participant placement, relative to the fitted stage. */
    val places: Map<String, ParticipantLayout.Rect>,
    val nameStrip: Float,
    /** Optional pad rectangle, relative to the stage. */
    val pad: ParticipantLayout.Rect? = null
) {
    /** A participant to place; one without video gets a square tile. */
    data class Person(val connectionId: String, val participantId: String?, val video: Boolean)

    data class Scene(
        val stage: ParticipantLayout.Rect,
        /** One tile per person, in the order the people were given. */
        val tiles: List<ParticipantLayout.Tile>,
        val nameScale: Float
    )

    /** Place the room in the pane; participants without a placement get a free spot near their grid slot.
     *  Audio-only participants get a square tile centred in their slot. */
    fun scene(width: Float, height: Float, people: List<Person>): Scene {
        /**
         * A zero, negative or non-finite pane yields no tiles at all, even when people are given.
         */
        if (width <= 0f || height <= 0f || !width.isFinite() || !height.isFinite()) {
            return Scene(ParticipantLayout.Rect(0f, 0f, 0f, 0f), emptyList(), 1f)
        }
        /**
         * For example, a vertical room in a 1000x400 pane gives stageW = min(1000, 225) = 225 and
         * stageH = 400, centred horizontally.
         */
        val ratio = if (vertical) 9f / 16f else 16f / 9f
        val stageW = minOf(width, height * ratio).coerceAtLeast(0f)
        val stageH = stageW / ratio
        val stage = ParticipantLayout.Rect((width - stageW) / 2f, (height - stageH) / 2f, stageW, stageH)
        /**
         * For example, nameStrip 0.02 with stageH 1920 gives 1.16. A strip of 0 keeps the scale at
         * 1.
         */
        val nameScale =
            if (nameStrip > 0f) (nameStrip * stageH / 33f).coerceIn(0.3f, 1.5f) else 1f
        // Placed participants first; the rest are fitted around them afterwards.
        val frames = arrayOfNulls<ParticipantLayout.Rect>(people.size)
        val occupied = mutableListOf<ParticipantLayout.Rect>()
        people.forEachIndexed { index, person ->
            val place = places[person.participantId] ?: places[person.connectionId]
            if (place != null) {
                val wanted = ParticipantLayout.Rect(
                    stage.x + place.x * stageW, stage.y + place.y * stageH,
                    place.width * stageW, place.height * stageH
                )
                // Host placements are only clamped, not checked against each other, so they may
                // overlap. Only unplaced participants are kept clear of others.
                val kept = keep(wanted, stage)
                frames[index] = kept
                occupied.add(kept)
            }
        }
        /**
         * Slots are indexed by position in people, so placed participants still reserve a slot,
         * and an unplaced one at index i is anchored to slot i.
         */
        val spots = grid(stage, people.size)
        people.indices.forEach { index ->
            if (frames[index] == null) {
                val spot = freeSpot(spots[index], stage, occupied)
                frames[index] = spot
                occupied.add(spot)
            }
        }
        // Video keeps its rect; audio-only is shrunk to a square inside its slot.
        val tiles = people.mapIndexed { index, person ->
            var rect = frames[index]!!
            if (!person.video) {
                // The side is at least 1, so even a degenerate slot gets a square.
                val side = maxOf(1f, minOf(rect.width, rect.height))
                rect = ParticipantLayout.Rect(
                    rect.x + (rect.width - side) / 2f, rect.y + (rect.height - side) / 2f, side, side
                )
            }
            ParticipantLayout.Tile(rect, ParticipantLayout.nameOverlay(rect, nameScale))
        }
        return Scene(stage, tiles, nameScale)
    }

    companion object {
        /** Returns null when the value is malformed or places nobody. */
        fun decode(value: Any?): HostRoomLayout? {
            val raw = value as? Map<*, *> ?: return null
            val tiles = raw["tiles"] as? Map<*, *> ?: return null
            val places = tiles.mapNotNull { (key, rawRect) ->
                val id = (key as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val quad = rawRect as? List<*> ?: return@mapNotNull null
                if (quad.size != 4) return@mapNotNull null
                // This return leaves the mapNotNull lambda from inside the inline map, so one
                // non-numeric value drops the whole placement.
                val nums = quad.map { (it as? Number)?.toFloat() ?: return@mapNotNull null }
                if (nums.any { !it.isFinite() || kotlin.math.abs(it) > 100f }
                    || nums[2] <= 0f || nums[3] <= 0f) return@mapNotNull null
                id to ParticipantLayout.Rect(nums[0], nums[1], nums[2], nums[3])
            }.toMap()
            if (places.isEmpty()) return null
            // A Boolean or a number is accepted; a number is true when its Int truncation is
            // non-zero. An absent value or another type means vertical.
            val vertical = raw["vertical"] as? Boolean ?: (raw["vertical"] as? Number)?.let { it.toInt() != 0 } ?: true
            val strip = (raw["nameStrip"] as? Number)?.toFloat()?.takeIf { it.isFinite() && it > 0f } ?: 0f
            val pad = decodePad(raw["pad"])
            return HostRoomLayout(vertical, places, strip, pad)
        }

        private fun decodePad(value: Any?): ParticipantLayout.Rect? {
            val quad = value as? List<*> ?: return null
            if (quad.size != 4) return null
            val nums = quad.map { (it as? Number)?.toFloat() ?: return null }
            if (nums.any { !it.isFinite() || kotlin.math.abs(it) > 100f } || nums[2] <= 0f || nums[3] <= 0f) return null
            return ParticipantLayout.Rect(nums[0], nums[1], nums[2], nums[3])
        }

        /** Clamp a frame into the stage, scaling it down at unchanged aspect if it is too large. */
        private fun keep(rect: ParticipantLayout.Rect, stage: ParticipantLayout.Rect): ParticipantLayout.Rect {
            // Only the tighter axis sets the scale. For example, a 1500x600 rect on a 1080x1920
            // stage gets shrink 0.72 and becomes 1080x432; its centre is kept and then clamped
            // inside.
            val shrink = minOf(1f, minOf(stage.width / rect.width, stage.height / rect.height))
            val w = minOf(stage.width, rect.width * shrink)
            val h = minOf(stage.height, rect.height * shrink)
            return ParticipantLayout.Rect(
                (rect.x + (rect.width - w) / 2f).coerceIn(stage.x, stage.x + stage.width - w),
                (rect.y + (rect.height - h) / 2f).coerceIn(stage.y, stage.y + stage.height - h),
                w,
                h
            )
        }

        /** Fallback grid of face-shaped slots, one per participant; an odd last one is centred. */
        private fun grid(stage: ParticipantLayout.Rect, count: Int): List<ParticipantLayout.Rect> {
            if (count == 0) return emptyList()
            // One or two people stack in one column. More people use two columns of ceil(n/2)
            // rows, which become rows on a wide stage. For example, five people give 3x2 when tall
            // and 2x3 when wide.
            val rows = if (count <= 2) count else kotlin.math.ceil(count / 2f).toInt()
            val cols = if (count <= 2) 1 else 2
            val vertical = stage.height >= stage.width
            val gridRows = if (vertical) rows else cols
            val gridCols = if (vertical) cols else rows
            val gap = minOf(
                if (gridRows == 2) 16f else if (count > 2) 20f else 40f,
                minOf(stage.width, stage.height) * 0.04f
            )
            val cellW = (stage.width - gap * (gridCols - 1)) / gridCols
            val cellH = (stage.height - gap * (gridRows - 1)) / gridRows
            // On a tall stage with two columns, faces take the cell's own ratio, but never
            // narrower than 3:4. For example, five people on 1080x1920 give 530x626.7 cells, so
            // the faces fill them.
            val faceRatio = if (vertical && gridCols == 2) maxOf(cellW / cellH, 3f / 4f) else 5f / 4f
            val faceW = minOf(cellW, cellH * faceRatio)
            val faceH = faceW / faceRatio
            val originX = stage.x + (stage.width - faceW * gridCols - gap * (gridCols - 1)) / 2f
            val originY = stage.y + (stage.height - faceH * gridRows - gap * (gridRows - 1)) / 2f
            return List(count) { index ->
                val row = index / gridCols
                // The odd last person is centred only in a two-column grid; a wide grid just
                // leaves its last row short.
                val x = if (row == gridRows - 1 && count % 2 == 1 && gridCols == 2) {
                    stage.x + (stage.width - faceW) / 2f
                } else {
                    originX + index % gridCols * (faceW + gap)
                }
                ParticipantLayout.Rect(
                    x,
                    originY + row * (faceH + gap),
                    faceW,
                    faceH
                )
            }
        }

        /** Find the spot nearest to [wanted] that keeps clear of the taken frames, scanning the stage
         *  in steps and shrinking the size by 15% per round; if nothing fits, the clamped wanted
         *  frame stands (the 0.5 tolerances only forgive float rounding). */
        private fun freeSpot(
            wanted: ParticipantLayout.Rect, stage: ParticipantLayout.Rect, taken: List<ParticipantLayout.Rect>
        ): ParticipantLayout.Rect {
            // This is the margin kept around taken frames. For example, a 1080 short side gives
            // max(4, 16.2) - 0.5 = 15.7.
            val keepOut = maxOf(4f, minOf(stage.width, stage.height) * 0.015f) - 0.5f
            val anchor = keep(wanted, stage)
            if (!hits(taken, keepOut, anchor)) return anchor
            val step = maxOf(4f, minOf(stage.width, stage.height) * 0.02f)
            var sizeW = anchor.width
            var sizeH = anchor.height
            repeat(6) {
                var best: ParticipantLayout.Rect? = null
                var bestDistance = Float.MAX_VALUE
                var y = stage.y
                while (y + sizeH <= stage.y + stage.height + 0.5f) {
                    var x = stage.x
                    while (x + sizeW <= stage.x + stage.width + 0.5f) {
                        val spot = ParticipantLayout.Rect(x, y, sizeW, sizeH)
                        // Distance is measured to the centre of the unclamped wanted frame.
                        // Candidates sit only on step multiples from the stage corner.
                        val distance = kotlin.math.hypot(
                            x + sizeW / 2f - wanted.x - wanted.width / 2f,
                            y + sizeH / 2f - wanted.y - wanted.height / 2f
                        )
                        // Strict less-than keeps the first candidate scanned, the topmost and then
                        // leftmost, when distances tie.
                        if (!hits(taken, keepOut, spot) && distance < bestDistance) {
                            bestDistance = distance; best = spot
                        }
                        x += step
                    }
                    y += step
                }
                if (best != null) return best
                // Shrink at most to half the size, then give up on the move.
                if (sizeW * 0.85f < anchor.width * 0.5f) return anchor
                sizeW *= 0.85f; sizeH *= 0.85f
            }
            return anchor
        }

        private fun hits(taken: List<ParticipantLayout.Rect>, keepOut: Float, r: ParticipantLayout.Rect) =
            taken.any { t ->
                r.x < t.x + t.width + keepOut && r.x + r.width > t.x - keepOut &&
                    r.y < t.y + t.height + keepOut && r.y + r.height > t.y - keepOut
            }
    }
}
