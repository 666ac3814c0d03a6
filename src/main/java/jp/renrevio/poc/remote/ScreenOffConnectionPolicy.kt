package jp.renrevio.poc.remote

object ScreenOffConnectionPolicy {
    /**
     * How long a handshake wake lock is held while the screen is off: 20 seconds.
     */
    const val HANDSHAKE_WAKE_LOCK_MILLIS = 20_000L

    /**
     * A handshake wake lock is only needed while the screen is not interactive.
     */
    fun shouldAcquireHandshakeWakeLock(isInteractive: Boolean): Boolean = !isInteractive

    /**
     * Requests the exemption once, after pairing with accessibility enabled,
     * unless optimizations are already ignored.
     */
    fun shouldRequestBatteryOptimizationExemption(
        paired: Boolean,
        accessibilityEnabled: Boolean,
        alreadyIgnoringOptimizations: Boolean,
        promptShown: Boolean,
    ): Boolean =
        paired &&
            accessibilityEnabled &&
            !alreadyIgnoringOptimizations &&
            !promptShown
}
