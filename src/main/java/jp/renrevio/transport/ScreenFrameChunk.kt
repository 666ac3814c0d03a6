/*
 * Carries one indexed piece of a JPEG screen frame, with the metadata ScreenFrameAssembler checks
 * before joining the pieces in order.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.ScreenGeometry

data class ScreenFrameChunk(
    val streamId: String,
    val sequence: Long,
    val index: Int,
    val count: Int,
    val width: Int,
    val height: Int,
    val protectedContent: Boolean,
    val capturedAtEpochMillis: Long,
    val jpegPart: ByteArray,
    val protocolVersion: Int?,
    val sessionGeneration: Long?,
    val display: ScreenGeometry? = null
)
