/*
 * Computes screen rectangles for participant video tiles and for the name plate drawn over each
 * one. tiles chooses a one- or two-column grid from the participant count and transposes it when
 * the area is wider than tall. It then removes margins, insets and gaps, fits each media rectangle
 * to an aspect ratio and centers the whole block. It builds every tile's plate through
 * nameOverlay.
 */
package com.galtadex.android.backpacklive

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object ParticipantLayout {
    const val baseNamePlateHeight = 25f

    data class Rect(val x: Float, val y: Float, val width: Float, val height: Float)
    data class Tile(val media: Rect, val name: Rect)

    fun tiles(
        width: Float,
        height: Float,
        total: Int,
        topInset: Float,
        bottomInset: Float,
    ): List<Tile> {
        /**
         * Returns no tiles when there is nothing to place, or when the insets leave no vertical
         * room.
         */
        if (total <= 0 || width <= 0f || height <= topInset + bottomInset) return emptyList()

        /**
         * Example: a total of 5 gives 3 rows of 2 columns, and a total of 2 gives 2 rows of 1
         * column.
         */
        val baseRows = if (total <= 2) total else ceil(total / 2.0).toInt()
        val baseColumns = if (total <= 2) 1 else 2
        // In landscape the grid is transposed.
        val rotated = width > height
        val columns = if (rotated) baseRows else baseColumns
        val rows = if (rotated) baseColumns else baseRows
        /**
         * Two final rows always use 16; otherwise more than two participants use 20 and one or two
         * use 40. For example, 2 participants in portrait give 16 and in landscape give 40.
         */
        val gap = if (rows == 2) 16f else if (total > 2) 20f else 40f

        val sideMargin = when {
            total == 1 && width > 600f -> width * 0.25f
            total == 1 -> width * 0.166f
            total > 2 -> 20f
            else -> 40f
        }
        val extraTop = if (total == 1 && rotated) 50f else 0f
        val extraBottom = if (total == 1 && rotated) 50f else 0f
        val availableTop = topInset + extraTop
        val availableBottom = bottomInset + extraBottom

        /**
         * Example: width 400 in portrait with 3 participants gives 2 columns, gap 16 and margin
         * 20, so 400 - 40 - 16 = 344, and each tile is 172 wide.
         */
        val gridWidth = width - sideMargin * 2f - (columns - 1) * gap
        val gridHeight = height - availableTop - availableBottom - (rows - 1) * gap
        val tileWidth = gridWidth / columns
        val tileHeight = gridHeight / rows
        if (tileWidth <= 0f || tileHeight <= 0f) return emptyList()

        /**
         * Portrait two-column grids follow the tile's own width-to-height ratio but never go below
         * 0.75; every other layout uses 5:4.
         */
        val aspectRatio = if (!rotated && columns == 2) {
            max(tileWidth / tileHeight, 0.75f)
        } else {
            5f / 4f
        }
        /**
         * Media is shrunk to fit both the tile's width and its height at that ratio, so it can be
         * smaller than the tile in one direction.
         */
        val mediaWidth = min(tileWidth, tileHeight * aspectRatio)
        val mediaHeight = mediaWidth / aspectRatio
        /**
         * The block is centered using media sizes rather than tile sizes, so shrunken media stays
         * centered.
         */
        val startX = (width - columns * mediaWidth - (columns - 1) * gap) / 2f
        val startY = availableTop + (
            height - availableTop - availableBottom -
                rows * mediaHeight - (rows - 1) * gap
            ) / 2f

        return List(total) { index ->
            val row = index / columns
            val column = index % columns
            // A lone tile in the last row of a two-column grid is centered.
            val x = if (row == rows - 1 && total % 2 == 1 && columns == 2) {
                (width - mediaWidth) / 2f
            } else {
                startX + column * (mediaWidth + gap)
            }
            val y = startY + row * (mediaHeight + gap)
            val media = Rect(x, y, mediaWidth, mediaHeight)
            Tile(media, nameOverlay(media))
        }
    }

    /**
     * The inset is the smallest of 8×scale and 6% of each side. For example, 200×150 media at
     * scale 1 gives min(8, 12, 9) = 8, so the plate sits at +8,+8 and is 184 wide and 25 tall.
     * Width and height never drop below 1.
     */
    fun nameOverlay(media: Rect, scale: Float = 1f): Rect {
        val inset = min(8f * scale, min(media.width * 0.06f, media.height * 0.06f))
        return Rect(
            x = media.x + inset,
            y = media.y + inset,
            width = max(1f, media.width - inset * 2f),
            height = min(
                baseNamePlateHeight * scale,
                max(1f, media.height - inset * 2f),
            ),
        )
    }
}
