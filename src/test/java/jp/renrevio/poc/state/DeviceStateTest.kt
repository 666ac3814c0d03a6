/*
 * Tests DeviceStateResolver and DeviceStateTransitionPolicy. resolveDevice picks one DeviceStateId
 * from a snapshot by a fixed priority. Preparation problems come first, then connection faults,
 * then screen and switching states, then the plain connection. resolveAppState adds the
 * several-devices case. The transition policy allows only listed moves and never a move to the
 * same id.
 */
package jp.renrevio.poc.state

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceStateTest {
    private fun resolve(snapshot: DeviceStateSnapshot) = DeviceStateResolver.resolveDevice(snapshot)

    @Test
    fun resolvesASnapshotByPriority() {
        // An empty snapshot is S01, paired alone is S02, and paired and connected is S04.
        assertEquals(DeviceStateId.S01, resolve(DeviceStateSnapshot()))
        assertEquals(DeviceStateId.S02, resolve(DeviceStateSnapshot(registration = RegistrationState.PAIRED)))
        val connected = DeviceStateSnapshot(RegistrationState.PAIRED, ConnectionState.CONNECTED)
        assertEquals(DeviceStateId.S04, resolve(connected))
        // Preparation outranks every connection state.
        assertEquals(DeviceStateId.S16, resolve(connected.copy(preparation = PreparationState.UNREACHABLE)))
        assertEquals(DeviceStateId.S17, resolve(connected.copy(preparation = PreparationState.OUT_OF_SCOPE)))
        // Connection faults outrank the screen.
        assertEquals(
            DeviceStateId.S06,
            resolve(connected.copy(connection = ConnectionState.HOLDING, screen = ScreenState.SCREEN_OFF)),
        )
        assertEquals(DeviceStateId.S08, resolve(connected.copy(connection = ConnectionState.EXPIRED)))
        // A PIN-locked screen outranks switching, which alone gives S20.
        assertEquals(DeviceStateId.S11, resolve(connected.copy(screen = ScreenState.PIN_LOCKED, switching = true)))
        assertEquals(DeviceStateId.S20, resolve(connected.copy(switching = true)))
        // PARTIAL_SUPPORT sits below STARTING but above CONNECTED.
        val partial = connected.copy(preparation = PreparationState.PARTIAL_SUPPORT)
        assertEquals(DeviceStateId.S18, resolve(partial))
        assertEquals(DeviceStateId.S03, resolve(partial.copy(connection = ConnectionState.STARTING)))
        // Recovering on a connected device gives S21.
        assertEquals(DeviceStateId.S21, resolve(connected.copy(recovering = true)))
    }

    @Test
    fun appStateWithSeveralDevicesIsS19AndPresentationsMatchTheirIds() {
        val outOfScope = DeviceStateSnapshot(preparation = PreparationState.OUT_OF_SCOPE, multipleConnected = true)
        // With several devices connected the app state is S19, overriding the device's own S17.
        // Without that flag the app state is the device state.
        assertEquals(DeviceStateId.S19, DeviceStateResolver.resolveAppState(outOfScope))
        assertEquals(DeviceStateId.S17, DeviceStateResolver.resolveAppState(outOfScope.copy(multipleConnected = false)))
        // Every id must have a presentation that carries the same id.
        DeviceStateId.entries.forEach { assertEquals(it, DeviceStateResolver.presentation(it).id) }
        val connected = DeviceStateResolver.presentation(DeviceStateId.S04)
        assertEquals(StateTone.NORMAL, connected.tone)
        assertEquals("遠隔操作する", connected.primaryAction)
    }

    @Test
    fun transitionsFollowThePolicy() {
        // These listed pairs are allowed moves.
        assertTrue(DeviceStateTransitionPolicy.isAllowed(DeviceStateId.S02, DeviceStateId.S03))
        assertTrue(DeviceStateTransitionPolicy.isAllowed(DeviceStateId.S06, DeviceStateId.S08))
        assertTrue(DeviceStateTransitionPolicy.isAllowed(DeviceStateId.S15, DeviceStateId.S21))
        // Moving from S08 to S03 and from S01 to S04 is refused.
        assertFalse(DeviceStateTransitionPolicy.isAllowed(DeviceStateId.S08, DeviceStateId.S03))
        assertFalse(DeviceStateTransitionPolicy.isAllowed(DeviceStateId.S01, DeviceStateId.S04))
        // No id may move to itself.
        DeviceStateId.entries.forEach { assertFalse(DeviceStateTransitionPolicy.isAllowed(it, it)) }
    }
}
