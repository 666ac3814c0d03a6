/*
 * Stored record of a paired device, its timestamps and optional screen settings.
 */
package jp.renrevio.poc.remote

data class ManagedDevice(
    val id: String,
    val name: String,
    val pairedAtEpochMillis: Long,
    val lastConnectedAtEpochMillis: Long? = null,
    val screenSettings: ScreenSettings? = null,
)
