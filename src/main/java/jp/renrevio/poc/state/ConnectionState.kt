/*
 * Connection phases; DeviceStateResolver maps every value except NOT_CONNECTED onto S03 through
 * S09.
 */
package jp.renrevio.poc.state

enum class ConnectionState {
    NOT_CONNECTED,
    STARTING,
    CONNECTED,
    DISCONNECTING,
    HOLDING,
    RECONNECTING,
    EXPIRED,
    MANUAL_RECONNECT,
}
