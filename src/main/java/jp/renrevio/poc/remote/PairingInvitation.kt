package jp.renrevio.poc.remote

/**
 * Expiry is an absolute epoch time in milliseconds, not a duration.
 */
data class PairingInvitation(
    val targetId: String,
    val targetName: String,
    val oneTimeSecret: String,
    val expiresAtEpochMillis: Long,
)
