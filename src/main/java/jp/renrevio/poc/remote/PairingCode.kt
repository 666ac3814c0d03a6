/*
 * Builds pairing invitations and turns them into a text code with the RL1 prefix and back. encode
 * joins the four fields with newlines and base64url-encodes them without padding, and decode
 * reverses this. decode reports Valid, Expired or Malformed, checking shape and number format
 * before expiry.
 */
package jp.renrevio.poc.remote

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID

object PairingCode {
    private const val PREFIX = "RL1"

    /**
     * Defaults give a random UUID target id and a 32-character hex secret, which is a UUID with
     * its dashes removed.
     */
    fun create(
        targetId: String = UUID.randomUUID().toString(),
        targetName: String,
        oneTimeSecret: String = UUID.randomUUID().toString().replace("-", ""),
        expiresAtEpochMillis: Long,
    ): PairingInvitation = PairingInvitation(
        targetId = targetId,
        targetName = targetName,
        oneTimeSecret = oneTimeSecret,
        expiresAtEpochMillis = expiresAtEpochMillis,
    )

    fun encode(invitation: PairingInvitation): String {
        // A newline inside any field adds an extra line, so decode would see more than four fields
        // and reject the code.
        val body = listOf(
            invitation.targetId,
            invitation.targetName,
            invitation.oneTimeSecret,
            invitation.expiresAtEpochMillis.toString(),
        ).joinToString(separator = "\n")
        val encoded = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(body.toByteArray(StandardCharsets.UTF_8))

        return "$PREFIX-$encoded"
    }

    fun decode(code: String, nowEpochMillis: Long): PairingCodeResult {
        if (!code.startsWith("$PREFIX-")) return PairingCodeResult.Malformed

        val body = try {
            String(Base64.getUrlDecoder().decode(code.removePrefix("$PREFIX-")), StandardCharsets.UTF_8)
        } catch (error: Throwable) {
            return PairingCodeResult.Malformed
        }

        // Fields: target id, target name, one-time secret, expiry.
        val fields = body.split("\n")
        if (fields.size != 4 || fields.any { it.isBlank() }) return PairingCodeResult.Malformed

        val expiresAt = fields[3].toLongOrNull() ?: return PairingCodeResult.Malformed
        val invitation = PairingInvitation(
            targetId = fields[0],
            targetName = fields[1],
            oneTimeSecret = fields[2],
            expiresAtEpochMillis = expiresAt,
        )
        // Expiry is inclusive: a code decoded at exactly expiresAtEpochMillis is still valid.
        if (nowEpochMillis > invitation.expiresAtEpochMillis) return PairingCodeResult.Expired
        return PairingCodeResult.Valid(invitation)
    }
}
