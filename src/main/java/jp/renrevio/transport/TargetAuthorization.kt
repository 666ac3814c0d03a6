/*
 * Immutable value pairing a device id with a target name and token.
 */
package jp.renrevio.transport

data class TargetAuthorization(
    val deviceId: String,
    val targetName: String,
    val targetToken: String
)
