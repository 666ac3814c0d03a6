/*
 * Tests PairingCode and PairingInput. PairingCode turns an invitation into an RL1- code and
 * decodes it back, checking expiry and content. PairingInput.normalize accepts a bare code or a
 * pair link for the given endpoint and returns null for anything else.
 */
package jp.renrevio.poc.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest {
    private val invitation = PairingCode.create(targetName = "居間のタブレット", expiresAtEpochMillis = 5_000L)
    private val code = PairingCode.encode(invitation)

    @Test
    fun aCreatedCodeDecodesToItsInvitationUntilItExpires() {
        assertTrue(code.startsWith("RL1-"))
        assertEquals(32, invitation.oneTimeSecret.length)
        // Expiry is inclusive: decoding at exactly 5,000 is Valid and at 5,001 is Expired.
        assertEquals(PairingCodeResult.Valid(invitation), PairingCode.decode(code, 5_000L))
        assertEquals(PairingCodeResult.Expired, PairingCode.decode(code, 5_001L))
    }

    @Test
    fun malformedCodesAreRefused() {
        assertEquals(PairingCodeResult.Malformed, PairingCode.decode(code.removePrefix("RL1-"), 0L))
        assertEquals(PairingCodeResult.Malformed, PairingCode.decode("RL1-***", 0L))
        // A newline in the name or a blank secret still encodes, but decoding marks it Malformed,
        // so these checks happen on decode.
        val newline = PairingCode.encode(invitation.copy(targetName = "a\nb"))
        assertEquals(PairingCodeResult.Malformed, PairingCode.decode(newline, 0L))
        val blank = PairingCode.encode(invitation.copy(oneTimeSecret = " "))
        assertEquals(PairingCodeResult.Malformed, PairingCode.decode(blank, 0L))
    }

    @Test
    fun inputIsNormalizedFromLinksAndCodes() {
        val endpoint = "https://relay.example"
        // Surrounding spaces are trimmed and the code is taken from a "#pair=" fragment on the
        // endpoint's root.
        assertEquals(code, PairingInput.normalize(" $endpoint/#pair=$code ", endpoint))
        assertEquals(code, PairingInput.normalize(code, endpoint))
        // RL2 short codes are upper-cased and lose their hyphens and spaces.
        assertEquals("RL2ABCD2345WXYZ", PairingInput.normalize("rl2-abcd 2345-wxyz", endpoint))
    }

    @Test
    fun inputThatIsNoInvitationIsRefused() {
        val endpoint = "https://relay.example"
        // Refused, in order: another host, an extra path, a query, a second fragment parameter, no
        // code, an RL2 code containing I, an RL2 code that is too short, and an RL1 code that is
        // too long.
        listOf(
            "https://other.example/#pair=$code",
            "$endpoint/join#pair=$code",
            "$endpoint/?x=1#pair=$code",
            "$endpoint/#pair=$code&x=1",
            "$endpoint/",
            "RL2ABCD2345WXYI",
            "RL2ABCD2345",
            "RL1-" + "A".repeat(1_000),
        ).forEach { assertNull(it, PairingInput.normalize(it, endpoint)) }
    }
}
