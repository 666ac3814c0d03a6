package jp.renrevio.poc.remote

/**
 * Defaults to 540p quality with a 500 ms refresh interval.
 */
data class ScreenSettings(
    val quality: ScreenQuality = ScreenQuality.STANDARD,
    val refreshRate: ScreenRefreshRate = ScreenRefreshRate.STANDARD,
)
