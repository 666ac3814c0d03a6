/*
 * Holds every input the resolver reads. The all-default snapshot describes an unregistered,
 * disconnected, ready device and resolves to S01.
 */
package jp.renrevio.poc.state

data class DeviceStateSnapshot(
    val registration: RegistrationState = RegistrationState.UNREGISTERED,
    val connection: ConnectionState = ConnectionState.NOT_CONNECTED,
    val preparation: PreparationState = PreparationState.READY,
    val screen: ScreenState = ScreenState.AVAILABLE,
    val switching: Boolean = false,
    val recovering: Boolean = false,
    val multipleConnected: Boolean = false,
)
