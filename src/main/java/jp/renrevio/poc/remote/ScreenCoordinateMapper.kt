package jp.renrevio.poc.remote

object ScreenCoordinateMapper {
    /**
     * Converts absolute coordinates into coordinates relative to the given
     * rectangle. Without clamping, points outside the rectangle yield null;
     * with clamping they are moved to the nearest edge.
     */
    fun normalize(
        x: Float,
        y: Float,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        clamp: Boolean = false,
    ): Pair<Float, Float>? {
        val values = listOf(x, y, left, top, width, height)
        // Non-finite input yields null even when clamping.
        if (values.any { it.isInfinite() || it.isNaN() }) {
            return null
        }
        // Zero or negative size yields null, which also avoids dividing by zero.
        if (width <= 0f || height <= 0f) {
            return null
        }
        // Right and bottom edges are exclusive, so x equal to left + width is outside.
        val inside = x >= left && y >= top && x < left + width && y < top + height
        if (!clamp && !inside) {
            return null
        }
        // Example: x 150, left 100, width 200 gives 0.25.
        return Pair(
            ((x - left) / width).coerceIn(0f, 1f),
            ((y - top) / height).coerceIn(0f, 1f),
        )
    }
}
