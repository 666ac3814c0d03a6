package jp.renrevio.poc.remote

object ScreenFrameErrorPolicy {
    /**
     * Matched by exact text, so editing this string changes which reasons are surfaced.
     */
    const val CAPTURE_THROTTLED_MESSAGE = "画面更新が追いついていません"

    /**
     * Capture throttling is not surfaced as a frame error.
     */
    fun shouldSurface(reason: String): Boolean = reason != CAPTURE_THROTTLED_MESSAGE
}
