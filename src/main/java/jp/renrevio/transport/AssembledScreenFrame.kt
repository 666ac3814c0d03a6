/*
 * Carries one finished JPEG screen image for a stream, with its pixel size, capture time and
 * optional display geometry.
 */
package jp.renrevio.transport

import jp.renrevio.poc.remote.ScreenGeometry

data class AssembledScreenFrame(
    val streamId: String,
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    val protectedContent: Boolean,
    val capturedAtEpochMillis: Long,
    val display: ScreenGeometry? = null
)
