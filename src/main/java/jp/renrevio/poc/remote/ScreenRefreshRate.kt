package jp.renrevio.poc.remote

/**
 * The 400 ms interval matches the modern capture floor in ScreenCaptureCadencePolicy.
 */
enum class ScreenRefreshRate(
    val label: String,
    val intervalMillis: Long,
) {
    STABLE("省電力 1 fps", 1_000L),
    STANDARD("軽量 2 fps", 500L),
    RESPONSIVE("最大 2.5 fps", 400L),
}
