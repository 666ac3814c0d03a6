/*
 * One session of the library, from pairing to a tap, against the relay stand-in from stubs/.
 * Run it with `mvn -B -q test-compile exec:java` (see the README).
 */
package jp.renrevio.example

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import jp.renrevio.poc.remote.PairingCode
import jp.renrevio.poc.remote.PairingInput
import jp.renrevio.poc.remote.ScreenCoordinateMapper
import jp.renrevio.poc.remote.ScreenGeometry
import jp.renrevio.poc.state.ConnectionState
import jp.renrevio.poc.state.DeviceStateResolver
import jp.renrevio.poc.state.DeviceStateSnapshot
import jp.renrevio.poc.state.RegistrationState
import jp.renrevio.stubs.RelayStandIn
import jp.renrevio.transport.RemoteLinkWorkerClient
import jp.renrevio.transport.ScreenFrameAssembler
import jp.renrevio.transport.ScreenFrameChunkCodec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Hands each socket's events to the main thread, in order. */
private class Inbox : WebSocketListener() {
    /**
     * Filled on OkHttp's listener threads and drained by the main thread through next, a blocking
     * FIFO that keeps arrival order.
     */
    private val events = LinkedBlockingQueue<String>()

    /**
     * Blocks up to 10 s and throws an IllegalStateException when nothing comes. A failure arrives
     * as a "failure: …" string, which makes the callers' checks fail.
     */
    fun next(): String = events.poll(10, TimeUnit.SECONDS) ?: error("nothing arrived in 10 s")

    override fun onOpen(webSocket: WebSocket, response: Response) {
        events.add("open")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        events.add(text)
    }

    /**
     * Answers the peer's close with a normal close (code 1000) but queues nothing, so a later
     * next() would wait the full 10 s and throw.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        events.add("failure: $t")
    }
}

private fun state(snapshot: DeviceStateSnapshot): String {
    val presentation = DeviceStateResolver.presentation(DeviceStateResolver.resolveAppState(snapshot))
    return "${presentation.id.code} ${presentation.id.title} (${presentation.primaryAction})"
}

fun main() {
    val relay = RelayStandIn().start()
    println("1. relay stand-in started at ${relay.url}")
    val targetApp = RemoteLinkWorkerClient(relay.url)
    val controllerApp = RemoteLinkWorkerClient(relay.url)

    val invitation = PairingCode.create(
        targetName = "リビングのタブレット",
        expiresAtEpochMillis = System.currentTimeMillis() + 10 * 60 * 1_000L,
    )
    // A null token is accepted only for this invitation's first registration; WorkerClientTest
    // expects a second one to get 401.
    val target = targetApp.issueInvitation(PairingCode.encode(invitation), null)
    println("2. target registered \"${target.targetName}\" and shows the short code ${target.code}")

    // Imitates typing: the 15-character code (RL2 plus 12) is lowercased and split into three
    // groups of five. normalize restores the canonical form, and the !! stops the run if it
    // refuses.
    val typed = target.code.lowercase().chunked(5).joinToString(" ")
    val claimed = controllerApp.claimPairing(PairingInput.normalize(typed, relay.url)!!, "父のスマホ")
    println("3. controller typed \"$typed\" and paired with \"${claimed.targetName}\"")

    val controllers = targetApp.trustedControllers(target.deviceId, target.targetToken)
    println("4. target trusts: ${controllers.joinToString { it.label }}")
    println("5. state before connecting: ${state(DeviceStateSnapshot(registration = RegistrationState.PAIRED))}")

    // The standby socket opens first because the target learns of the session as a message on it
    // (read in step 6). Fetching the session before that gets 404 NO_SESSION.
    val standby = Inbox()
    val standbySocket = targetApp.openTargetStandby(target.deviceId, target.targetToken, standby)
    check(standby.next() == "open")
    val controllerSession = controllerApp.openControllerSession(claimed.deviceId, claimed.controllerToken)
    println("6. controller opened session ${controllerSession.sessionId}; target was told: ${standby.next()}")
    val targetSession = targetApp.nextTargetSession(target.deviceId, target.targetToken)
    val controllerInbox = Inbox()
    val targetInbox = Inbox()
    val controllerSocket = controllerApp.openWebSocket(controllerSession.webSocketUrl, controllerInbox)
    val targetSocket = targetApp.openWebSocket(targetSession.webSocketUrl, targetInbox)
    check(controllerInbox.next() == "open" && targetInbox.next() == "open")
    println("7. both sides joined session generation ${targetSession.generation}")
    val connected = DeviceStateSnapshot(registration = RegistrationState.PAIRED, connection = ConnectionState.CONNECTED)
    println("8. state after connecting: ${state(connected)}")

    val display = ScreenGeometry(width = 1080, height = 2400, rotation = 0)
    // 12,000 bytes at 8,192 per chunk give two chunks of 8,192 and 3,808 bytes. The display
    // travels with them for tap mapping.
    val jpeg = ByteArray(12_000) { (it % 251).toByte() }
    val chunks = ScreenFrameChunkCodec.encode(
        streamId = "screen",
        sequence = 1L,
        jpeg = jpeg,
        width = 540,
        height = 1200,
        protocolVersion = targetSession.protocolVersion,
        sessionGeneration = targetSession.generation,
        display = display,
    )
    chunks.forEach(targetSocket::send)
    println("9. target sent a ${jpeg.size}-byte frame in ${chunks.size} chunks")
    val assembler = ScreenFrameAssembler()
    // Takes one message per step. A message that decode gives null for ends the sequence, and
    // firstNotNullOf then throws. The first accept returns null and the second returns the frame.
    val frame = generateSequence { ScreenFrameChunkCodec.decode(controllerInbox.next()) }
        .firstNotNullOf { assembler.accept(it) }
    println("10. controller rebuilt a ${frame.jpeg.size}-byte ${frame.width}x${frame.height} frame")

    // The frame is shown at 0,100 in a 540x1200 view; the user taps its middle.
    val (x, y) = ScreenCoordinateMapper.normalize(270f, 700f, 0f, 100f, 540f, 1200f)!!
    // The tap maps to (270 − 0) / 540 = 0.5 and (700 − 100) / 1200 = 0.5, and point scales that to
    // pixel 540,1200 on 1080×2400. The !! needs a frame encoded with a display.
    val (px, py) = frame.display!!.point(x, y)
    println("11. a tap at 270,700 on the controller is ($x, $y), pixel ${px.toInt()},${py.toInt()} on the target")

    controllerApp.closeSession(controllerSession.sessionId, claimed.controllerToken)
    println("12. session closed")
    listOf(controllerSocket, targetSocket, standbySocket).forEach { it.close(1000, null) }
    targetApp.close()
    controllerApp.close()
    relay.close()
    println("13. sockets, clients and the relay stand-in shut down")
}
