package jp.renrevio.poc.remote

import jp.renrevio.poc.state.ConnectionState

/**
 * Defaults to NOT_CONNECTED with no recorded disconnect time.
 */
data class SessionState(
    val paired: Boolean,
    val connection: ConnectionState = ConnectionState.NOT_CONNECTED,
    val disconnectedAtEpochMillis: Long? = null,
)
