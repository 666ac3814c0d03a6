/*
 * Stand-in for the relay service ("接続サービス") behind RemoteLinkWorkerClient's baseUrl. The real
 * relay passes a controller's commands to a target device and is not rebuilt: this is a plain
 * working replacement that keeps targets, invitations, controller grants and sessions in memory and
 * serves HTTP and WebSockets on 127.0.0.1 through OkHttp's MockWebServer, for the client's calls
 * only. It holds no licence server: every licence call, and every request carrying a licence
 * token, is refused.
 */
package jp.renrevio.stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID
import jp.renrevio.poc.remote.PairingCode
import jp.renrevio.poc.remote.PairingCodeResult
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RelayStandIn : Closeable {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val targets = mutableMapOf<String, Target>()
    // Each invitation is found by its RL1 code and by its RL2 code.
    private val invitations = mutableMapOf<String, Invitation>()
    // In opening order, so the last one of a target is its newest.
    private val sessions = mutableMapOf<String, Session>()

    /** The base URL to hand to RemoteLinkWorkerClient. */
    val url: String get() = server.url("/").toString()

    fun start(): RelayStandIn = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@RelayStandIn) {
                try {
                    route(request)
                } catch (refusal: Refusal) {
                    reply(refusal.status, JSONObject().put("error", refusal.code).put("message", refusal.message))
                } catch (error: JSONException) {
                    reply(400, JSONObject().put("error", "BAD_REQUEST").put("message", "要求の形式が不正です"))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun close() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: throw notFound()
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (url.encodedPath.startsWith("/v1/license/") || body.has("licenseToken") ||
            request.getHeader("X-License-Token") != null
        ) {
            throw Refusal(403, "LICENSE_REFUSED", "ライセンスを確認できません")
        }
        val segments = url.pathSegments
        return when ("${request.method} ${url.encodedPath}") {
            "GET /health" -> ok(JSONObject().put("status", "ok").put("protocol", 3).put("service", SERVICE))
            "POST /v1/target/invitations" -> ok(invite(body))
            "POST /v1/pair/claim" -> ok(claim(body))
            "POST /v1/target/authorize" -> {
                val target = targets[body.getString("deviceId")] ?: throw notFound()
                if (body.getString("secret") != target.secret) throw unauthorized()
                ok(target.json().put("targetToken", target.token))
            }
            "POST /v1/target/controllers" -> ok(controllers(target(body.getString("deviceId"), body)))
            "POST /v1/target/revoke" -> {
                val grantId = body.getString("grantId")
                if (!target(body.getString("deviceId"), body).grants.removeIf { it.id == grantId }) throw notFound()
                ok(JSONObject())
            }
            "POST /v1/target/pause" -> {
                target(body.getString("deviceId"), body).paused = body.getBoolean("paused")
                ok(JSONObject())
            }
            "POST /v1/target/unpair" -> {
                targets.remove(target(body.getString("deviceId"), body).deviceId)
                ok(JSONObject())
            }
            "POST /v1/controller/unpair" -> {
                val token = body.getString("controllerToken")
                val target = targets[body.getString("deviceId")] ?: throw notFound()
                if (!target.grants.removeIf { it.controllerToken == token }) throw unauthorized()
                ok(JSONObject())
            }
            "POST /v1/sessions" -> ok(openSession(body))
            else -> when {
                request.method == "POST" && segments.size == 4 && segments[1] == "targets" &&
                    segments[3] == "next-session" -> {
                    val target = target(segments[2], body)
                    val session = sessions.values.lastOrNull { it.target === target }
                        ?: throw Refusal(404, "NO_SESSION", "待っているセッションはありません")
                    ok(session.json().put("deviceWebSocketUrl", socketUrl(session.deviceTicket)))
                }
                request.method == "POST" && segments.size == 4 && segments[1] == "sessions" &&
                    segments[3] == "close" -> {
                    val session = sessions[segments[2]] ?: throw notFound()
                    if (body.getString("controllerToken") != session.grant.controllerToken) throw unauthorized()
                    sessions.remove(session.id)
                    listOfNotNull(session.controller.socket, session.device.socket)
                        .forEach { it.close(1000, "セッション終了") }
                    ok(JSONObject())
                }
                segments.size == 4 && url.encodedPath.startsWith("/v1/ws/target-standby/") ->
                    standby(segments[3], request.getHeader("Authorization"))
                segments.size == 4 && url.encodedPath.startsWith("/v1/ws/session/") -> sessionSocket(segments[3])
                else -> throw notFound()
            }
        }
    }

    private fun invite(body: JSONObject): JSONObject {
        val code = body.getString("code")
        val invitation = (PairingCode.decode(code, now()) as? PairingCodeResult.Valid)?.invitation
            ?: throw Refusal(409, "INVALID_CODE", "招待コードが不正か期限切れです")
        val token = body.optString("targetToken").takeIf(String::isNotBlank)
        val existing = targets[invitation.targetId]
        // A known target must show its own token; a new one must not bring any.
        if (token != existing?.token) throw unauthorized()
        val target = existing ?: Target(invitation.targetId, newToken()).also { targets[it.deviceId] = it }
        target.name = invitation.targetName
        target.secret = invitation.oneTimeSecret
        val shortCode = "RL2" + (1..12).map { SHORT_CODE_ALPHABET[random.nextInt(SHORT_CODE_ALPHABET.length)] }
            .joinToString("")
        Invitation(target.deviceId, invitation.expiresAtEpochMillis).let {
            invitations[code] = it
            invitations[shortCode] = it
        }
        return target.json()
            .put("targetToken", target.token)
            .put("code", shortCode)
            .put("expiresAt", invitation.expiresAtEpochMillis)
    }

    private fun claim(body: JSONObject): JSONObject {
        val invitation = invitations[body.getString("code")] ?: throw notFound()
        val target = targets[invitation.deviceId] ?: throw notFound()
        if (invitation.claimed || now() > invitation.expiresAt) {
            throw Refusal(409, if (invitation.claimed) "INVITATION_CLAIMED" else "INVITATION_EXPIRED", "この招待は使えません")
        }
        invitation.claimed = true
        val grant = Grant(UUID.randomUUID().toString(), body.optString("label"), now(), newToken())
        target.grants += grant
        return target.json().put("controllerToken", grant.controllerToken)
    }

    private fun controllers(target: Target): JSONObject = JSONObject().put(
        "controllers",
        JSONArray(
            target.grants.map { grant ->
                JSONObject()
                    .put("id", grant.id)
                    .put("label", grant.label)
                    .put("createdAt", grant.createdAt)
                    .put(
                        "connected",
                        sessions.values.any { it.grant === grant && (it.controller.socket ?: it.device.socket) != null },
                    )
            },
        ),
    )

    private fun openSession(body: JSONObject): JSONObject {
        val target = targets[body.getString("deviceId")] ?: throw notFound()
        val token = body.getString("controllerToken")
        val grant = target.grants.firstOrNull { it.controllerToken == token } ?: throw unauthorized()
        if (target.paused) throw Refusal(409, "TARGET_PAUSED", "端末側で一時停止されています")
        val session = Session(UUID.randomUUID().toString(), target, grant, now() + SESSION_MILLIS, ++target.generation)
        sessions[session.id] = session
        target.standby?.send(JSONObject().put("type", "session").put("sessionId", session.id).toString())
        return session.json().put("controllerWebSocketUrl", socketUrl(session.controllerTicket))
    }

    private fun standby(deviceId: String, authorization: String?): MockResponse {
        val target = targets[deviceId] ?: throw notFound()
        if (authorization != "Bearer ${target.token}") throw unauthorized()
        return MockResponse().withWebSocketUpgrade(
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) =
                    synchronized(this@RelayStandIn) { target.standby = webSocket }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    onFailure(webSocket, Exception(reason), null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    synchronized(this@RelayStandIn) { if (target.standby === webSocket) target.standby = null }
            },
        )
    }

    private fun sessionSocket(ticket: String): MockResponse {
        val session = sessions.values.firstOrNull { ticket == it.controllerTicket || ticket == it.deviceTicket }
            ?: throw notFound()
        val (side, peer) = if (ticket == session.controllerTicket) {
            session.controller to session.device
        } else {
            session.device to session.controller
        }
        return MockResponse().withWebSocketUpgrade(
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@RelayStandIn) {
                    side.socket = webSocket
                    side.waiting.forEach { it(webSocket) }
                    side.waiting.clear()
                }

                override fun onMessage(webSocket: WebSocket, text: String) = deliver { it.send(text) }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = deliver { it.send(bytes) }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    onFailure(webSocket, Exception(reason), null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    synchronized(this@RelayStandIn) { side.socket = null }

                // A message sent before the other side has connected waits for it.
                private fun deliver(send: (WebSocket) -> Unit) = synchronized(this@RelayStandIn) {
                    peer.socket?.let { send(it) } ?: peer.waiting.add { send(it) }
                    Unit
                }
            },
        )
    }

    private fun target(deviceId: String, body: JSONObject): Target {
        val target = targets[deviceId] ?: throw notFound()
        if (body.getString("targetToken") != target.token) throw unauthorized()
        return target
    }

    private fun socketUrl(ticket: String) = server.url("/v1/ws/session/$ticket").toString().replaceFirst("http", "ws")

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    private fun ok(json: JSONObject) = reply(200, json)

    private fun reply(status: Int, json: JSONObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(json.toString())

    private fun notFound() = Refusal(404, "NOT_FOUND", "見つかりません")

    private fun unauthorized() = Refusal(401, "UNAUTHORIZED", "認証できません")

    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private class Target(val deviceId: String, val token: String) {
        var name = ""
        var secret = ""
        var paused = false
        var generation = 0L
        var standby: WebSocket? = null
        val grants = mutableListOf<Grant>()

        fun json(): JSONObject = JSONObject().put("deviceId", deviceId).put("targetName", name)
    }

    private class Grant(val id: String, val label: String, val createdAt: Long, val controllerToken: String)

    private class Invitation(val deviceId: String, val expiresAt: Long) {
        var claimed = false
    }

    private class Side {
        var socket: WebSocket? = null
        val waiting = mutableListOf<(WebSocket) -> Unit>()
    }

    private class Session(val id: String, val target: Target, val grant: Grant, val expiresAt: Long, val generation: Long) {
        val controllerTicket = UUID.randomUUID().toString()
        val deviceTicket = UUID.randomUUID().toString()
        val controller = Side()
        val device = Side()

        fun json(): JSONObject = JSONObject()
            .put("sessionId", id)
            .put("expiresAt", expiresAt)
            .put("generation", generation)
            .put("protocolVersion", 3)
    }

    private companion object {
        const val SERVICE = "relay-stand-in"
        const val SESSION_MILLIS = 10 * 60 * 1_000L
        // The short-code alphabet that PairingInput accepts: no I, L, O or U.
        const val SHORT_CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
