package jp.renrevio.poc.remote

/**
 * The receiving device's Android API level, as ScreenCaptureCadencePolicy takes it.
 */
data class ReceiverInfo(
    val sdkInt: Int,
)
