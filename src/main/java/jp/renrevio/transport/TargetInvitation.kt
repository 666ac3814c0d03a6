/*
 * Immutable invitation: device id, target name, token, code and expiry value.
 */
package jp.renrevio.transport

data class TargetInvitation(
    val deviceId: String,
    val targetName: String,
    val targetToken: String,
    val code: String,
    val expiresAt: Long
)
