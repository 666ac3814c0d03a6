/*
 * Groups a device id, a target name and a controller token into one value.
 */
package jp.renrevio.transport

data class ClaimedTarget(
    val deviceId: String,
    val targetName: String,
    val controllerToken: String
)
