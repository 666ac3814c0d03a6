/*
 * Moves a SessionState's connection through its states as pure transitions, and each one returns
 * the state unchanged when the current connection does not accept that event.
 * disconnectedAtEpochMillis is set only on entering HOLDING and cleared on start, connect and
 * disconnect. networkRestored and expireIfNeeded both measure against that timestamp to choose
 * between automatic and manual reconnection.
 */
package jp.renrevio.poc.remote

import jp.renrevio.poc.state.ConnectionState

object ConnectionLifecycle {
    // How long a held connection may still be resumed automatically.
    const val RECOVERY_WINDOW_MILLIS = 5 * 60 * 1_000L

    fun requestConnection(state: SessionState): SessionState {
        // Only a paired, fully disconnected session may start, so repeated requests while starting
        // or connected are no-ops.
        if (!state.paired || state.connection != ConnectionState.NOT_CONNECTED) return state
        return state.copy(connection = ConnectionState.STARTING, disconnectedAtEpochMillis = null)
    }

    fun connected(state: SessionState): SessionState =
        if (state.connection == ConnectionState.STARTING || state.connection == ConnectionState.RECONNECTING) {
            state.copy(connection = ConnectionState.CONNECTED, disconnectedAtEpochMillis = null)
        } else state

    fun networkLost(state: SessionState, nowEpochMillis: Long): SessionState =
        if (state.connection == ConnectionState.CONNECTED || state.connection == ConnectionState.STARTING) {
            state.copy(connection = ConnectionState.HOLDING, disconnectedAtEpochMillis = nowEpochMillis)
        } else state

    fun networkRestored(state: SessionState, nowEpochMillis: Long): SessionState {
        if (state.connection != ConnectionState.HOLDING) return state
        // A HOLDING state without a timestamp cannot be timed, so it falls straight to manual
        // reconnect.
        val disconnectedAt = state.disconnectedAtEpochMillis ?: return state.copy(connection = ConnectionState.MANUAL_RECONNECT)
        val elapsed = nowEpochMillis - disconnectedAt
        // The window is inclusive: lost at 0 and restored at 300000 still reconnects, while 300001
        // needs manual reconnect.
        return if (elapsed <= RECOVERY_WINDOW_MILLIS) {
            state.copy(connection = ConnectionState.RECONNECTING)
        } else {
            state.copy(connection = ConnectionState.MANUAL_RECONNECT)
        }
    }

    fun expireIfNeeded(state: SessionState, nowEpochMillis: Long): SessionState {
        val disconnectedAt = state.disconnectedAtEpochMillis ?: return state
        // Uses strict greater-than to match networkRestored, so at exactly 300000 ms elapsed the
        // state stays HOLDING.
        return if (state.connection == ConnectionState.HOLDING &&
            nowEpochMillis - disconnectedAt > RECOVERY_WINDOW_MILLIS
        ) {
            state.copy(connection = ConnectionState.MANUAL_RECONNECT)
        } else state
    }

    fun disconnect(state: SessionState): SessionState =
        state.copy(connection = ConnectionState.NOT_CONNECTED, disconnectedAtEpochMillis = null)
}
