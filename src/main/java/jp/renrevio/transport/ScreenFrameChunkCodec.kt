/*
 * Splits a JPEG frame into JSON text messages of at most 8192 raw bytes each, Base64-encoded, and
 * parses such messages back into ScreenFrameChunk values. Every chunk repeats the frame metadata
 * (stream, sequence, size, protected flag, capture time, optional display geometry and protocol
 * fields) alongside its own index and the total count. A receiver can therefore group chunks by
 * stream and sequence and order them by index. decode never throws: any invalid or malformed
 * message yields null.
 */
package jp.renrevio.transport

import java.util.Base64
import jp.renrevio.poc.remote.ScreenGeometry
import org.json.JSONObject

object ScreenFrameChunkCodec {
    private const val TYPE = "screen-frame-chunk"
    private const val RAW_CHUNK_BYTES = 8_192
    const val MAX_CHUNK_COUNT = 16
    /**
     * 122_880 is 15 × 8192, so the largest allowed frame splits into 15 chunks, within
     * MAX_CHUNK_COUNT.
     */
    const val MAX_FRAME_BYTES = 122_880

    fun encode(
        streamId: String,
        sequence: Long,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        protectedContent: Boolean = false,
        protocolVersion: Int? = null,
        sessionGeneration: Long? = null,
        capturedAtEpochMillis: Long = System.currentTimeMillis(),
        display: ScreenGeometry? = null
    ): List<String> {
        require(streamId.isNotBlank() && streamId.length <= 100)
        require(sequence > 0 && width > 0 && height > 0)
        require(jpeg.isNotEmpty() && jpeg.size <= MAX_FRAME_BYTES)
        // The protocol fields travel as a pair: both absent, or version 3 with a positive
        // generation.
        require(
            (protocolVersion == null && sessionGeneration == null) ||
                (protocolVersion == 3 && sessionGeneration != null && sessionGeneration > 0)
        )
        // Ceiling division, e.g. 20000 bytes gives (20000 + 8191) / 8192 = 3 chunks of 8192, 8192
        // and 3616 bytes.
        val chunkCount = (jpeg.size + RAW_CHUNK_BYTES - 1) / RAW_CHUNK_BYTES
        require(chunkCount in 1..MAX_CHUNK_COUNT)
        return (0 until chunkCount).map { index ->
            val start = index * RAW_CHUNK_BYTES
            // Only the last chunk can be shorter; end is clipped to the array length.
            val end = minOf(start + RAW_CHUNK_BYTES, jpeg.size)
            JSONObject()
                .put("type", TYPE)
                .put("streamId", streamId)
                .put("sequence", sequence)
                .put("index", index)
                .put("count", chunkCount)
                .put("width", width)
                .put("height", height)
                .put("protected", protectedContent)
                .put("capturedAt", capturedAtEpochMillis)
                .put(
                    "data",
                    Base64.getEncoder().encodeToString(jpeg.copyOfRange(start, end))
                ).apply {
                    // Optional fields are written only when present, and decode reads missing ones
                    // as null.
                    if (display != null) put("display", display.toWire())
                    if (protocolVersion != null) {
                        put("protocolVersion", protocolVersion)
                        put("sessionGeneration", sessionGeneration)
                    }
                }.toString()
        }
    }

    /**
     * Returns null for other message types, out-of-range values, missing required keys or bad
     * Base64, since every exception is caught below.
     */
    fun decode(message: String): ScreenFrameChunk? {
        try {
            val json = JSONObject(message)
            if (json.optString("type") != TYPE) return null
            val id = json.optString("streamId")
            val sequence = json.getLong("sequence")
            val index = json.getInt("index")
            val count = json.getInt("count")
            val width = json.getInt("width")
            val height = json.getInt("height")
            // A missing protected flag counts as false.
            val isProtected = json.optBoolean("protected", false)
            val capturedAt = json.getLong("capturedAt")
            // The 1..4096 dimension limit is applied only here, while encode accepts any positive
            // width and height.
            if (
                id.isBlank() ||
                id.length > 100 ||
                sequence <= 0 ||
                count !in 1..MAX_CHUNK_COUNT ||
                index !in 0 until count ||
                width !in 1..4096 ||
                height !in 1..4096
            ) return null
            val bytes = Base64.getDecoder().decode(json.getString("data"))
            // The payload must be 1..8192 bytes, the same bound encode uses per chunk.
            if (bytes.isEmpty() || bytes.size > RAW_CHUNK_BYTES) return null
            // A missing or non-positive protocolVersion or sessionGeneration each becomes null on
            // its own.
            return ScreenFrameChunk(
                id,
                sequence,
                index,
                count,
                width,
                height,
                isProtected,
                capturedAt,
                bytes,
                protocolVersion = json.optInt("protocolVersion", 0).takeIf { it > 0 },
                sessionGeneration = json.optLong("sessionGeneration", 0L).takeIf { it > 0 },
                display = json.screenGeometry()
            )
        } catch (e: Throwable) {
            return null
        }
    }
}
