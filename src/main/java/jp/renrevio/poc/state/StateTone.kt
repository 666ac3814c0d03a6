/*
 * Visual severity categories; DeviceStateResolver assigns exactly one of them to each
 * DeviceStateId.
 */
package jp.renrevio.poc.state

enum class StateTone {
    IDLE,
    NORMAL,
    PROGRESS,
    ATTENTION,
    BLOCKED,
    OUT_OF_SCOPE,
}
