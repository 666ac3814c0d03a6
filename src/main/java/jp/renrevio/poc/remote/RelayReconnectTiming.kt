package jp.renrevio.poc.remote

object RelayReconnectTiming {
    const val AFTER_ACTIVE_SESSION_LOST_MILLIS = 0L

    const val AFTER_NO_ACTIVE_SESSION_MILLIS = 0L

    private const val FIRST_STANDBY_FAILURE_MILLIS = 2_000L
    private const val MAX_STANDBY_FAILURE_MILLIS = 60_000L

    /**
     * Doubles from 2 s per attempt: attempt 0 gives 2,000 and 4 gives 32,000. Attempt 5 and above
     * give 64,000, capped to 60,000. Negative attempts count as 0, and limiting the shift keeps it
     * from overflowing.
     */
    fun standbyFailureDelayMillis(attempt: Int): Long =
        (FIRST_STANDBY_FAILURE_MILLIS shl attempt.coerceIn(0, 5))
            .coerceAtMost(MAX_STANDBY_FAILURE_MILLIS)
}
