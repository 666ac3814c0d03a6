package jp.renrevio.poc.remote

/**
 * Points are 0..1 on the shown screen, as ScreenCoordinateMapper gives them and
 * ScreenGeometry.point takes them.
 */
sealed interface RemoteCommand {
    data class Tap(val x: Float, val y: Float) : RemoteCommand

    data class LongPress(val x: Float, val y: Float) : RemoteCommand

    /**
     * durationMillis is the clamped drag time from RemoteGesturePolicy.scrollDuration.
     */
    data class Scroll(
        val startX: Float,
        val startY: Float,
        val endX: Float,
        val endY: Float,
        val durationMillis: Long,
    ) : RemoteCommand

    data class SystemAction(val action: RemoteSystemAction) : RemoteCommand
}
