/*
 * Outcome of decoding a pairing code: the invitation, or why it was refused.
 */
package jp.renrevio.poc.remote

sealed interface PairingCodeResult {
    data class Valid(val invitation: PairingInvitation) : PairingCodeResult

    data object Expired : PairingCodeResult

    data object Malformed : PairingCodeResult
}
