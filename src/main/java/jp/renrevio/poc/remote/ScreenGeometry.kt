package jp.renrevio.poc.remote

data class ScreenGeometry(
    val width: Int,
    val height: Int,
    val rotation: Int,
) {
    init {
        require(width in 1..16_384 && height in 1..16_384 && rotation in 0..3)
    }

    /**
     * Maps 0..1 to pixels, capped at the last pixel. Example: x 1.0 on width 1080 gives 1079.
     */
    fun point(x: Float, y: Float): Pair<Float, Float> {
        val px = (x.coerceIn(0f, 1f) * width).coerceAtMost((width - 1).toFloat())
        val py = (y.coerceIn(0f, 1f) * height).coerceAtMost((height - 1).toFloat())
        return px to py
    }
}
