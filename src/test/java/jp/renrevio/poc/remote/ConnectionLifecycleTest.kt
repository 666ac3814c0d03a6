/*
 * Tests ConnectionLifecycle as a set of pure moves over SessionState, where each function takes a
 * state and returns either a new state or the same instance when the move does not apply. The
 * first test walks one session from STARTING through CONNECTED, HOLDING and RECONNECTING back to
 * CONNECTED. The second pins the edge of the recovery window. The third uses assertSame to check
 * that moves which do not fit the current state change nothing.
 */
package jp.renrevio.poc.remote

import jp.renrevio.poc.state.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ConnectionLifecycleTest {
    private val window = ConnectionLifecycle.RECOVERY_WINDOW_MILLIS

    @Test
    fun aSessionConnectsDropsResumesAndDisconnects() {
        val starting = ConnectionLifecycle.requestConnection(SessionState(paired = true))
        assertEquals(ConnectionState.STARTING, starting.connection)
        val connected = ConnectionLifecycle.connected(starting)
        assertEquals(ConnectionState.CONNECTED, connected.connection)
        // Losing the network stamps the loss time as disconnectedAtEpochMillis, so HOLDING here
        // carries 1,000.
        val holding = ConnectionLifecycle.networkLost(connected, 1_000L)
        assertEquals(SessionState(true, ConnectionState.HOLDING, 1_000L), holding)
        // Restoring at exactly loss time plus the window still counts as inside it and gives
        // RECONNECTING; one millisecond later gives MANUAL_RECONNECT (see the next test).
        val reconnecting = ConnectionLifecycle.networkRestored(holding, 1_000L + window)
        assertEquals(ConnectionState.RECONNECTING, reconnecting.connection)
        assertEquals(ConnectionState.CONNECTED, ConnectionLifecycle.connected(reconnecting).connection)
        // Disconnecting from HOLDING also clears the loss time.
        val disconnected = ConnectionLifecycle.disconnect(holding)
        assertEquals(ConnectionState.NOT_CONNECTED, disconnected.connection)
        assertNull(disconnected.disconnectedAtEpochMillis)
    }

    @Test
    fun afterTheWindowOnlyAManualReconnectRemains() {
        val holding = SessionState(true, ConnectionState.HOLDING, 0L)
        assertEquals(ConnectionState.MANUAL_RECONNECT, ConnectionLifecycle.networkRestored(holding, window + 1).connection)
        // At exactly window ms after the loss, expireIfNeeded returns the same instance; at window
        // + 1 it moves to MANUAL_RECONNECT.
        assertSame(holding, ConnectionLifecycle.expireIfNeeded(holding, window))
        assertEquals(ConnectionState.MANUAL_RECONNECT, ConnectionLifecycle.expireIfNeeded(holding, window + 1).connection)
        val untimed = holding.copy(disconnectedAtEpochMillis = null)
        // With no loss time recorded, a restore can only lead to a manual reconnect, even at time
        // 0.
        assertEquals(ConnectionState.MANUAL_RECONNECT, ConnectionLifecycle.networkRestored(untimed, 0L).connection)
    }

    @Test
    fun movesTheStateDoesNotAllowLeaveItUnchanged() {
        val unpaired = SessionState(paired = false)
        assertSame(unpaired, ConnectionLifecycle.requestConnection(unpaired))
        val connected = SessionState(true, ConnectionState.CONNECTED)
        assertSame(connected, ConnectionLifecycle.requestConnection(connected))
        assertSame(connected, ConnectionLifecycle.networkRestored(connected, 0L))
        val idle = SessionState(paired = true)
        assertSame(idle, ConnectionLifecycle.connected(idle))
        assertSame(idle, ConnectionLifecycle.networkLost(idle, 0L))
    }
}
