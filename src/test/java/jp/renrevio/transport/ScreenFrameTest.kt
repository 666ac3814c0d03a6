/*
 * Tests ScreenFrameChunkCodec and ScreenFrameAssembler. encode splits a frame into JSON chunk
 * messages and rejects invalid frames. decode parses one message, or returns null for foreign or
 * malformed text. The assembler returns a frame only when the last chunk of an unbroken,
 * consistent run arrives. Gaps, header changes and oversize frames are dropped, and a later
 * sequence still assembles.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.ScreenGeometry
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ScreenFrameTest {
    /**
     * 20,000 bytes whose values wrap through the byte range, so a misplaced chunk would change the
     * rebuilt array.
     */
    private val jpeg = ByteArray(20_000) { it.toByte() }
    private val display = ScreenGeometry(1080, 2400, 1)

    /**
     * Every chunk from this helper carries protocol 3, generation 2, capture time 7 and a
     * 1080×2400 display at rotation 1.
     */
    private fun chunks(sequence: Long = 1L, bytes: ByteArray = jpeg, width: Int = 540) =
        ScreenFrameChunkCodec.encode("s", sequence, bytes, width, 1200, protocolVersion = 3, sessionGeneration = 2L, capturedAtEpochMillis = 7L, display = display)

    @Test
    fun aFrameCrossesAsChunksAndIsRebuilt() {
        val messages = chunks()
        assertEquals(3, messages.size)
        val decoded = messages.map { ScreenFrameChunkCodec.decode(it)!! }
        // 20,000 = 8,192 + 8,192 + 3,616, so chunks hold at most 8,192 bytes.
        assertEquals(listOf(8_192, 8_192, 3_616), decoded.map { it.jpegPart.size })
        assertEquals(3, decoded[2].protocolVersion)
        assertEquals(2L, decoded[2].sessionGeneration)
        val assembler = ScreenFrameAssembler()
        assertNull(assembler.accept(decoded[0]))
        assertNull(assembler.accept(decoded[1]))
        val frame = assembler.accept(decoded[2])!!
        assertArrayEquals(jpeg, frame.jpeg)
        assertEquals(listOf(540L, 1200L, 7L), listOf(frame.width.toLong(), frame.height.toLong(), frame.capturedAtEpochMillis))
        assertEquals(display, frame.display)
        // Repeats of the completed frame give nothing.
        decoded.forEach { assertNull(assembler.accept(it)) }
    }

    @Test
    fun encodeRequiresAValidFrame() {
        // Rejected: a blank stream id, sequence 0, an empty frame, one byte over MAX_FRAME_BYTES,
        // protocol 3 without a generation, and protocol 2 with one.
        listOf(
            { ScreenFrameChunkCodec.encode(" ", 1L, jpeg, 1, 1) },
            { ScreenFrameChunkCodec.encode("s", 0L, jpeg, 1, 1) },
            { ScreenFrameChunkCodec.encode("s", 1L, ByteArray(0), 1, 1) },
            { ScreenFrameChunkCodec.encode("s", 1L, ByteArray(ScreenFrameChunkCodec.MAX_FRAME_BYTES + 1), 1, 1) },
            { ScreenFrameChunkCodec.encode("s", 1L, jpeg, 1, 1, protocolVersion = 3) },
            { ScreenFrameChunkCodec.encode("s", 1L, jpeg, 1, 1, protocolVersion = 2, sessionGeneration = 1L) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // Without a protocol or a display, decoded chunks carry null for both.
        val plain = ScreenFrameChunkCodec.decode(ScreenFrameChunkCodec.encode("s", 1L, jpeg, 1, 1)[0])!!
        assertNull(plain.protocolVersion)
        assertNull(plain.display)
    }

    @Test
    fun decodeRefusesOtherAndMalformedMessages() {
        // Each bad copy changes one field of a valid first chunk: a foreign type, an index equal
        // to the count of 3, a width of 4,097, empty or undecodable data, a missing capture time,
        // and an incomplete display.
        val good = JSONObject(chunks()[0])
        assertNotNull(ScreenFrameChunkCodec.decode(good.toString()))
        listOf(
            "not json",
            JSONObject(good.toString()).put("type", "command").toString(),
            JSONObject(good.toString()).put("index", 3).toString(),
            JSONObject(good.toString()).put("width", 4097).toString(),
            JSONObject(good.toString()).put("data", "").toString(),
            JSONObject(good.toString()).put("data", "***").toString(),
            JSONObject(good.toString()).apply { remove("capturedAt") }.toString(),
            JSONObject(good.toString()).put("display", JSONObject().put("width", 1)).toString(),
        ).forEach { assertNull(it, ScreenFrameChunkCodec.decode(it)) }
    }

    @Test
    fun brokenFramesGiveNothing() {
        // After chunk 0, chunk 2 is a gap, and chunk 1 alone does not restart the frame.
        val first = chunks(1L).map { ScreenFrameChunkCodec.decode(it)!! }
        val assembler = ScreenFrameAssembler()
        // A gap abandons the frame.
        assertNull(assembler.accept(first[0]))
        assertNull(assembler.accept(first[2]))
        assertNull(assembler.accept(first[1]))
        // A header change abandons it too.
        val changed = chunks(2L, width = 541).map { ScreenFrameChunkCodec.decode(it)!! }
        val second = chunks(2L).map { ScreenFrameChunkCodec.decode(it)!! }
        assertNull(assembler.accept(second[0]))
        // A chunk of the same sequence with width 541 abandons the frame begun with width 540.
        assertNull(assembler.accept(changed[1]))
        assertNull(assembler.accept(second[2]))
        // 16 full chunks pass the codec but exceed the frame limit.
        val oversize = (0 until 16).map { first[0].copy(sequence = 3L, index = it, count = 16, jpegPart = ByteArray(8_192)) }
        // All 16 chunks give null. The next line shows a fresh sequence 4 still assembles
        // afterwards.
        assertNull(oversize.firstNotNullOfOrNull { assembler.accept(it) })
        assertNotNull(second.map { assembler.accept(it.copy(sequence = 4L)) }.last())
    }
}
