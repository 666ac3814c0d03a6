/*
 * Tests RemoteLinkWorkerClient against a RelayStandIn and, in the last test, a MockWebServer. The
 * cases cover registration, pairing, controller management, a full session carrying a frame,
 * standby socket auth, licence refusals, reply checks and tagged cancellation. Failed calls
 * surface as WorkerRequestException, and refused compares its HTTP status and error code. Events
 * turns socket callbacks into strings that the tests read in order, so a relay message or close is
 * expected exactly when the relay sends it.
 */
package jp.renrevio.transport

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import jp.renrevio.poc.remote.PairingCode
import jp.renrevio.poc.remote.PairingInput
import jp.renrevio.stubs.RelayStandIn
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkerClientTest {
    /**
     * JUnit 4 builds a new instance per test, so each test starts its own relay and client and
     * closes them in close.
     */
    private val relay = RelayStandIn().start()
    private val client = RemoteLinkWorkerClient(relay.url)
    /**
     * The invitation expires 60 s after the instance is built, long enough for any test.
     */
    private val invitation = PairingCode.create(targetName = "居間のタブレット", expiresAtEpochMillis = System.currentTimeMillis() + 60_000L)
    private val rl1Code = PairingCode.encode(invitation)

    @After
    fun close() {
        client.close()
        relay.close()
    }

    private fun refused(status: Int, errorCode: String, call: () -> Unit) {
        val error = assertThrows(WorkerRequestException::class.java) { call() }
        assertEquals(status to errorCode, error.httpStatus to error.errorCode)
    }

    /**
     * Registers the invitation, then claims its raw short code without any normalizing and without
     * a label.
     */
    private fun pair(): Pair<TargetInvitation, ClaimedTarget> {
        val target = client.issueInvitation(rl1Code, null)
        return target to client.claimPairing(target.code)
    }

    @Test
    fun healthNamesTheService() {
        assertEquals(WorkerHealth("ok", 3, "relay-stand-in"), client.health())
    }

    @Test
    fun aTargetRegistersAndAuthorizesWithItsSecret() {
        val target = client.issueInvitation(rl1Code, null)
        assertEquals(invitation.targetId to "居間のタブレット", target.deviceId to target.targetName)
        // The 12 characters after RL2 come from digits and letters other than I, L, O and U.
        assertTrue(target.code.matches(Regex("RL2[0-9A-HJKMNP-TV-Z]{12}")))
        // Re-issuing with the target's token keeps the same token. Re-issuing without it is
        // refused, and a broken RL1 code gets 409.
        assertEquals(target.targetToken, client.issueInvitation(rl1Code, target.targetToken).targetToken)
        refused(401, "UNAUTHORIZED") { client.issueInvitation(rl1Code, null) }
        refused(409, "INVALID_CODE") { client.issueInvitation("RL1-broken", null) }
        // The invitation's one-time secret alone is enough to recover the target's id, name and
        // token.
        assertEquals(
            TargetAuthorization(target.deviceId, target.targetName, target.targetToken),
            client.authorizeTarget(target.deviceId, invitation.oneTimeSecret),
        )
        refused(401, "UNAUTHORIZED") { client.authorizeTarget(target.deviceId, "wrong") }
    }

    @Test
    fun aControllerPairsWithATypedCodeOrALink() {
        val target = client.issueInvitation(rl1Code, null)
        // Typed input may use lowercase and " - " between groups. A code can be claimed only once.
        val typed = target.code.lowercase().chunked(5).joinToString(" - ")
        val claimed = client.claimPairing(PairingInput.normalize(typed, relay.url)!!, "父のスマホ")
        assertEquals(target.deviceId to target.targetName, claimed.deviceId to claimed.targetName)
        refused(409, "INVITATION_CLAIMED") { client.claimPairing(target.code) }

        // A new secret re-issued under the target's token gives a fresh claimable code. The link
        // is URL-encoded and checked only against the endpoint passed to normalize.
        val second = PairingCode.encode(invitation.copy(oneTimeSecret = "fresh"))
        client.issueInvitation(second, target.targetToken)
        val link = "https://relay.example/#pair=" + URLEncoder.encode(second, "UTF-8")
        val linked = client.claimPairing(PairingInput.normalize(link, "https://relay.example")!!)
        // Unpairing revokes only this controller's token. The first controller can still open a
        // session.
        client.unpairController(linked.deviceId, linked.controllerToken)
        refused(401, "UNAUTHORIZED") { client.openControllerSession(linked.deviceId, linked.controllerToken) }
        client.openControllerSession(claimed.deviceId, claimed.controllerToken)
    }

    @Test
    fun aTargetManagesItsControllers() {
        val (target, claimed) = pair()
        val controllers = client.trustedControllers(target.deviceId, target.targetToken)
        // A controller claimed without a label is listed under that label and is not yet
        // connected.
        assertEquals(listOf("操作元アプリ" to false), controllers.map { it.label to it.connected })
        // Pausing makes session opening fail with 409, and unpausing allows it again.
        client.pauseTarget(target.deviceId, target.targetToken, true)
        refused(409, "TARGET_PAUSED") { client.openControllerSession(claimed.deviceId, claimed.controllerToken) }
        client.pauseTarget(target.deviceId, target.targetToken, false)
        client.openControllerSession(claimed.deviceId, claimed.controllerToken)
        // Revoking by id invalidates the controller's token. Unpairing the target then makes its
        // own listing a 404.
        client.revokeController(target.deviceId, target.targetToken, controllers[0].id)
        refused(401, "UNAUTHORIZED") { client.openControllerSession(claimed.deviceId, claimed.controllerToken) }
        client.unpairTarget(target.deviceId, target.targetToken)
        refused(404, "NOT_FOUND") { client.trustedControllers(target.deviceId, target.targetToken) }
    }

    @Test
    fun aFrameCrossesASessionEndToEnd() {
        val (target, claimed) = pair()
        val standby = Events()
        client.openTargetStandby(target.deviceId, target.targetToken, standby)
        standby.expect("open")
        // Before a controller opens a session the target has nothing to fetch. The opening is
        // announced on the standby socket with the session id.
        refused(404, "NO_SESSION") { client.nextTargetSession(target.deviceId, target.targetToken) }
        val controllerSession = client.openControllerSession(claimed.deviceId, claimed.controllerToken)
        assertTrue(standby.next().contains(controllerSession.sessionId))
        val targetSession = client.nextTargetSession(target.deviceId, target.targetToken)
        // The first session of a pairing has generation 1.
        assertEquals(controllerSession.sessionId to 1L, targetSession.sessionId to targetSession.generation)

        val controllerEvents = Events()
        val targetEvents = Events()
        client.openWebSocket(controllerSession.webSocketUrl, controllerEvents)
        val targetSocket = client.openWebSocket(targetSession.webSocketUrl, targetEvents)
        controllerEvents.expect("open")
        targetEvents.expect("open")
        // The controller shows as connected once both sockets have joined.
        assertTrue(client.trustedControllers(target.deviceId, target.targetToken).single().connected)

        val jpeg = ByteArray(10_000) { (it % 251).toByte() }
        // 10,000 bytes make two chunks, 8,192 and 1,808 bytes long.
        ScreenFrameChunkCodec.encode("s", 1L, jpeg, 540, 1200, protocolVersion = 3, sessionGeneration = targetSession.generation)
            .forEach { targetSocket.send(it) }
        val assembler = ScreenFrameAssembler()
        // Exactly two messages are read. The first accept gives null and the second the whole
        // frame.
        val frame = List(2) { assembler.accept(ScreenFrameChunkCodec.decode(controllerEvents.next())!!) }.last()
        assertArrayEquals(jpeg, frame!!.jpeg)

        // Only the controller's token closes the session. The relay then closes both sockets,
        // which each see "closing".
        refused(401, "UNAUTHORIZED") { client.closeSession(controllerSession.sessionId, target.targetToken) }
        client.closeSession(controllerSession.sessionId, claimed.controllerToken)
        controllerEvents.expect("closing")
        targetEvents.expect("closing")
    }

    @Test
    fun theStandbySocketNeedsTheTargetsToken() {
        val (target, _) = pair()
        val events = Events()
        // With a wrong token the upgrade fails, and onFailure records the 401 status of the
        // refused reply.
        client.openTargetStandby(target.deviceId, "wrong", events)
        events.expect("failure 401")
    }

    @Test
    fun everyLicenceCallIsRefused() {
        // Every licence call, and even a pairing claim from a client built with a licence token,
        // gets 403. use closes that extra client.
        listOf<() -> Unit>(
            { client.activateLicense("CODE", "d") },
            { client.reserveLicense("d", "CODE") },
            { client.removeReservedLicense("d", "q") },
            { client.licenseStatus("d") },
            { client.releaseLicense("d") },
            { RemoteLinkWorkerClient(relay.url, licenseToken = "token").use { it.claimPairing("RL2") } },
        ).forEach { refused(403, "LICENSE_REFUSED", it) }
    }

    @Test
    fun theClientChecksRepliesAndCancelsByTag() {
        val server = MockWebServer()
        val plain = RemoteLinkWorkerClient(server.url("/").toString())
        server.enqueue(MockResponse().setResponseCode(503).setBody("busy"))
        // A non-2xx reply keeps its status and becomes INVALID_RESPONSE. A 200 reply missing
        // fields becomes 502 INVALID_RESPONSE.
        refused(503, "INVALID_RESPONSE") { plain.health() }
        server.enqueue(MockResponse().setBody("""{"status":"ok"}"""))
        refused(502, "INVALID_RESPONSE") { plain.health() }

        val session = """{"sessionId":"s","controllerWebSocketUrl":"ws://127.0.0.1/x"}"""
        // The replies are held back 1 s before their headers, so both calls are still waiting when
        // the cancel comes.
        repeat(2) { server.enqueue(MockResponse().setBody(session).setHeadersDelay(1, TimeUnit.SECONDS)) }
        val calls = Executors.newFixedThreadPool(2)
        val tagged = calls.submit(Callable { runCatching { plain.openControllerSession("d", "t", "mine") } })
        val other = calls.submit(Callable { runCatching { plain.openControllerSession("d", "t", "other") } })
        // Both health requests, then both session calls, have reached the server.
        repeat(4) { server.takeRequest() }
        // Only the call tagged "mine" is cancelled and fails with an IOException. The "other" call
        // completes with its reply.
        plain.cancelRequests("mine")
        assertTrue(tagged.get().exceptionOrNull() is IOException)
        assertEquals("s", other.get().getOrThrow().sessionId)
        calls.shutdown()
        plain.close()
        server.shutdown()
    }

    private class Events : WebSocketListener() {
        private val events = LinkedBlockingQueue<String>()

        /**
         * Waits up to 5 s for the next event and fails the test with an AssertionError when none
         * comes.
         */
        fun next(): String = events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event in 5 s")

        fun expect(event: String) = assertEquals(event, next())

        override fun onOpen(webSocket: WebSocket, response: Response) {
            events.add("open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            events.add(text)
        }

        /**
         * Records the close, then answers it with a normal close so the socket finishes closing.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            events.add("closing")
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // response is null when no HTTP reply came, which records "failure null".
            events.add("failure ${response?.code}")
        }
    }
}
