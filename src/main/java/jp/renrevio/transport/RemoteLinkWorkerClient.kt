/*
 * Wraps a remote connection service's JSON-over-HTTP API and its WebSocket endpoints: licensing,
 * pairing, target administration and session setup. Every request method builds a JSONObject and
 * goes through post or get into execute, which runs a blocking OkHttp call on the caller's thread.
 * execute parses the reply and turns non-success statuses or unparsable bodies into
 * WorkerRequestException. One OkHttpClient is shared by all calls and sockets, so cancelRequests
 * can find tagged calls and close tears everything down. The optional licenseToken rides in every
 * POST body and in the standby socket's headers.
 */
package jp.renrevio.transport

import android.os.Looper
import java.io.Closeable
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RemoteLinkWorkerClient(
    baseUrl: String,
    private val licenseToken: String? = null,
) : Closeable {
    /**
     * Normalized once here, because every request URL is built by plain concatenation of this
     * value with a path that starts with a slash.
     */
    private val baseUrl = RemoteLinkEndpoint.normalize(baseUrl)
    /**
     * callTimeout caps the whole call at 12 s, covering connect, write and read. pingInterval
     * applies to sockets opened from this client, so idle WebSockets get a ping every 60 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .pingInterval(60, TimeUnit.SECONDS)
        .build()

    /**
     * These license calls hand back the raw response object unchecked. Note the parameter order
     * differs: activateLicense takes code first, reserveLicense takes deviceId first.
     */
    fun activateLicense(code: String, deviceId: String): JSONObject =
        post("/v1/license/activate", JSONObject().put("code", code).put("deviceId", deviceId))

    fun reserveLicense(deviceId: String, code: String): JSONObject =
        post("/v1/license/queue/add", JSONObject().put("deviceId", deviceId).put("code", code))

    fun removeReservedLicense(deviceId: String, queuedId: String): JSONObject =
        post("/v1/license/queue/remove", JSONObject().put("deviceId", deviceId).put("queuedId", queuedId))

    fun licenseStatus(deviceId: String): JSONObject =
        post("/v1/license/status", JSONObject().put("deviceId", deviceId))

    fun releaseLicense(deviceId: String): JSONObject =
        post("/v1/license/release", JSONObject().put("deviceId", deviceId))

    /**
     * This is the only GET. A missing protocol field becomes 0, while a blank status or service
     * fails as 502.
     */
    fun health(): WorkerHealth {
        val body = get("/health")
        return WorkerHealth(
            status = body.requiredString("status"),
            protocol = body.optInt("protocol", 0),
            service = body.requiredString("service"),
        )
    }

    fun claimPairing(code: String, label: String = "操作元アプリ"): ClaimedTarget {
        val body = post("/v1/pair/claim", JSONObject().put("code", code).put("label", label))
        return ClaimedTarget(
            deviceId = body.requiredString("deviceId"),
            targetName = body.requiredString("targetName"),
            controllerToken = body.requiredString("controllerToken"),
        )
    }

    /**
     * When targetToken is null, org.json's put drops the key rather than sending null. A missing
     * expiresAt makes getLong throw JSONException, not WorkerRequestException.
     */
    fun issueInvitation(code: String, targetToken: String?): TargetInvitation {
        val body = post(
            "/v1/target/invitations",
            JSONObject().put("code", code).put("targetToken", targetToken),
        )
        return TargetInvitation(
            deviceId = body.requiredString("deviceId"),
            targetName = body.requiredString("targetName"),
            targetToken = body.requiredString("targetToken"),
            code = body.requiredString("code"),
            expiresAt = body.getLong("expiresAt"),
        )
    }

    fun trustedControllers(deviceId: String, targetToken: String): List<TrustedController> {
        val body = post(
            "/v1/target/controllers",
            JSONObject().put("deviceId", deviceId).put("targetToken", targetToken),
        )
        // getJSONArray throws JSONException if controllers is absent, and an empty array yields an
        // empty list. Missing createdAt becomes 0 and missing connected becomes false.
        val items = body.getJSONArray("controllers")
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                add(
                    TrustedController(
                        id = item.requiredString("id"),
                        label = item.requiredString("label"),
                        createdAt = item.optLong("createdAt"),
                        connected = item.optBoolean("connected"),
                    ),
                )
            }
        }
    }

    /**
     * The response body is discarded; success is signalled only by the absence of an exception.
     */
    fun revokeController(deviceId: String, targetToken: String, grantId: String) {
        post(
            "/v1/target/revoke",
            JSONObject()
                .put("deviceId", deviceId)
                .put("targetToken", targetToken)
                .put("grantId", grantId),
        )
    }

    fun pauseTarget(deviceId: String, targetToken: String, paused: Boolean) {
        post(
            "/v1/target/pause",
            JSONObject()
                .put("deviceId", deviceId)
                .put("targetToken", targetToken)
                .put("paused", paused),
        )
    }

    fun authorizeTarget(deviceId: String, secret: String): TargetAuthorization {
        val body = post(
            "/v1/target/authorize",
            JSONObject().put("deviceId", deviceId).put("secret", secret),
        )
        return TargetAuthorization(
            deviceId = body.requiredString("deviceId"),
            targetName = body.requiredString("targetName"),
            targetToken = body.requiredString("targetToken"),
        )
    }

    fun unpairTarget(deviceId: String, targetToken: String) {
        post(
            "/v1/target/unpair",
            JSONObject().put("deviceId", deviceId).put("targetToken", targetToken),
        )
    }

    fun unpairController(deviceId: String, controllerToken: String) {
        post(
            "/v1/controller/unpair",
            JSONObject().put("deviceId", deviceId).put("controllerToken", controllerToken),
        )
    }

    /**
     * Passing requestTag lets cancelRequests abort this call. Missing expiresAt and generation
     * default to 0, and protocolVersion defaults to 2. If the control URL is absent or blank, it
     * falls back to the main socket URL.
     */
    fun openControllerSession(
        deviceId: String,
        controllerToken: String,
        requestTag: Any? = null,
    ): RemoteSession {
        val body = post(
            "/v1/sessions",
            JSONObject().put("deviceId", deviceId).put("controllerToken", controllerToken),
            requestTag,
        )
        return RemoteSession(
            sessionId = body.requiredString("sessionId"),
            expiresAtEpochMillis = body.optLong("expiresAt", 0L),
            webSocketUrl = body.requiredString("controllerWebSocketUrl"),
            generation = body.optLong("generation", 0L),
            protocolVersion = body.optInt("protocolVersion", 2),
            controlWebSocketUrl = body.optString("controllerControlWebSocketUrl")
                .takeIf(String::isNotBlank)
                ?: body.requiredString("controllerWebSocketUrl"),
        )
    }

    fun nextTargetSession(deviceId: String, targetToken: String): RemoteSession {
        // The deviceId is form-encoded because it becomes a path segment. For example, "a/b c"
        // becomes "a%2Fb+c".
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val body = post(
            "/v1/targets/$encodedDeviceId/next-session",
            JSONObject().put("targetToken", targetToken),
        )
        return RemoteSession(
            sessionId = body.requiredString("sessionId"),
            expiresAtEpochMillis = body.optLong("expiresAt", 0L),
            webSocketUrl = body.requiredString("deviceWebSocketUrl"),
            generation = body.optLong("generation", 0L),
            protocolVersion = body.optInt("protocolVersion", 2),
            controlWebSocketUrl = body.optString("deviceControlWebSocketUrl")
                .takeIf(String::isNotBlank)
                ?: body.requiredString("deviceWebSocketUrl"),
        )
    }

    fun closeSession(sessionId: String, controllerToken: String) {
        val encodedSessionId = URLEncoder.encode(sessionId, Charsets.UTF_8.name())
        post(
            "/v1/sessions/$encodedSessionId/close",
            JSONObject().put("controllerToken", controllerToken),
        )
    }

    /**
     * No Authorization or license header is added here, so any credential must already be inside
     * the url.
     */
    fun openWebSocket(url: String, listener: WebSocketListener): WebSocket =
        client.newWebSocket(Request.Builder().url(url).build(), listener)

    fun openTargetStandby(
        deviceId: String,
        targetToken: String,
        listener: WebSocketListener,
    ): WebSocket {
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        // Credentials go in headers because a WebSocket upgrade carries no JSON body. The license
        // token uses its own header instead of the body field that post uses.
        val request = Request.Builder()
            .url("$baseUrl/v1/ws/target-standby/$encodedDeviceId")
            .header("Authorization", "Bearer $targetToken")
            .apply { licenseToken?.let { header("X-License-Token", it) } }
            .build()
        return client.newWebSocket(request, listener)
    }

    private fun get(path: String): JSONObject =
        execute(Request.Builder().url(baseUrl + path).get().build())

    private fun post(path: String, body: JSONObject, requestTag: Any? = null): JSONObject {
        // This mutates the caller's JSONObject, adding licenseToken before it is serialized.
        licenseToken?.let { body.put("licenseToken", it) }
        val requestBody = body.toString().toRequestBody(JSON_MEDIA_TYPE)
        // A null requestTag leaves the request untagged, so cancelRequests can never match it.
        val request = Request.Builder()
            .url(baseUrl + path)
            .post(requestBody)
            .tag(requestTag)
            .build()
        return execute(request)
    }

    /**
     * The body is parsed before the status is checked, so error replies must also be JSON. An
     * empty or non-JSON body yields INVALID_RESPONSE with the real HTTP code. A 404 with
     * {"error":"NOT_FOUND"} gives errorCode NOT_FOUND plus the default message. A 500 with {}
     * gives "HTTP_500". IOExceptions from execute() propagate unchanged.
     */
    private fun execute(request: Request): JSONObject {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = try {
                JSONObject(text)
            } catch (error: Throwable) {
                throw WorkerRequestException(
                    httpStatus = response.code,
                    errorCode = "INVALID_RESPONSE",
                    message = "接続サービスの応答形式が不正です",
                )
            }
            if (!response.isSuccessful) {
                throw WorkerRequestException(
                    httpStatus = response.code,
                    errorCode = json.optString("error", "HTTP_${response.code}"),
                    message = json.optString("message", "接続サービスへの要求に失敗しました"),
                )
            }
            return json
        }
    }

    /**
     * Cleanup cancels queued and running calls, shuts down the dispatcher's executor and evicts
     * pooled connections. When close is called on the main thread, it returns before this work
     * finishes.
     */
    override fun close() {
        val cleanup = Runnable {
            client.dispatcher.cancelAll()
            client.dispatcher.executorService.shutdown()
            client.connectionPool.evictAll()
        }
        // Keep blocking cleanup off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CLOSE_EXECUTOR.execute(cleanup)
        } else {
            cleanup.run()
        }
    }

    /**
     * Tags are compared with equals across both queued and running calls, which include blocking
     * execute() calls from this class.
     */
    fun cancelRequests(requestTag: Any) {
        (client.dispatcher.queuedCalls() + client.dispatcher.runningCalls())
            .filter { it.request().tag() == requestTag }
            .forEach(Call::cancel)
    }

    /**
     * Missing or whitespace-only fields count as absent. They are reported as 502 even though the
     * HTTP response itself succeeded.
     */
    private fun JSONObject.requiredString(name: String): String =
        optString(name).takeIf(String::isNotBlank)
            ?: throw WorkerRequestException(
                httpStatus = 502,
                errorCode = "INVALID_RESPONSE",
                message = "接続サービスの応答に $name がありません",
            )

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        // A single executor is shared by every client instance. Its daemon thread keeps pending
        // cleanup from holding the process alive.
        val CLOSE_EXECUTOR = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "RemoteLink-client-cleanup").apply { isDaemon = true }
        }
    }
}
