package jp.renrevio.poc.remote

import kotlin.math.hypot

object RemoteGesturePolicy {
    const val REMOTE_LONG_PRESS_ARM_MILLIS = 500L
    const val REMOTE_LONG_PRESS_DISPATCH_MILLIS = 800L
    const val DEFAULT_SCROLL_DURATION_MILLIS = 280L
    const val MIN_SCROLL_DURATION_MILLIS = 120L
    const val MAX_SCROLL_DURATION_MILLIS = 650L

    /**
     * A timeout of zero or less counts as 1 ms, so zero elapsed time is never a long press.
     */
    fun isLongPress(
        elapsedMillis: Long,
        longPressTimeoutMillis: Long,
        deltaX: Float,
        deltaY: Float,
        touchSlop: Float,
    ): Boolean = elapsedMillis >= longPressTimeoutMillis.coerceAtLeast(1L) &&
        !isScroll(deltaX, deltaY, touchSlop)

    /**
     * Non-finite input or a negative slop is never a scroll.
     */
    fun isScroll(deltaX: Float, deltaY: Float, touchSlop: Float): Boolean {
        if (!deltaX.isFinite() || !deltaY.isFinite() || !touchSlop.isFinite()) return false
        if (touchSlop < 0f) return false
        // Slop below 1 is raised to 1. Example: deltas 3 and 4 give distance 5, which meets slop
        // 5.
        return hypot(deltaX.toDouble(), deltaY.toDouble()).toFloat() >= touchSlop.coerceAtLeast(1f)
    }

    /**
     * Clamps the elapsed drag duration into the allowed scroll duration range.
     */
    fun scrollDuration(elapsedMillis: Long): Long =
        elapsedMillis.coerceIn(MIN_SCROLL_DURATION_MILLIS, MAX_SCROLL_DURATION_MILLIS)
}
