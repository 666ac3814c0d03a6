package jp.renrevio.poc.remote

object ScreenCaptureCadencePolicy {
    private const val ANDROID_11_API = 30

    const val MODERN_SAFE_INTERVAL_MILLIS = 400L

    const val ANDROID_11_SAFE_INTERVAL_MILLIS = 1_100L

    /**
     * Never returns less than the floor: 400 ms, or 1,100 ms on API 30 and below. Example: 500
     * requested on API 30 yields 1,100.
     */
    fun effectiveIntervalMillis(
        requestedIntervalMillis: Long,
        sdkInt: Int,
    ): Long {
        val safeInterval = if (sdkInt <= ANDROID_11_API) {
            ANDROID_11_SAFE_INTERVAL_MILLIS
        } else {
            MODERN_SAFE_INTERVAL_MILLIS
        }
        return maxOf(requestedIntervalMillis, safeInterval)
    }
}
