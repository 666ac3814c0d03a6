/*
 * Rebuilds whole screen frames from chunks: pieces of one stream and sequence must arrive in index
 * order from 0, and their JPEG bytes are appended until count pieces form an AssembledScreenFrame.
 * Only one frame is pending at a time, and any mismatch or oversize drops it. The last finished
 * stream and sequence are kept so that stale or repeated chunks are ignored. Both methods are
 * synchronized, and reset clears all state.
 */
package jp.renrevio.transport

import java.io.ByteArrayOutputStream
import java.io.IOException

import jp.renrevio.poc.remote.ScreenGeometry

class ScreenFrameAssembler {
    private var pending: Pending? = null
    private var completedStream: String? = null
    private var completedSequence = 0L

    @Synchronized
    @Throws(IOException::class)
    fun accept(chunk: ScreenFrameChunk): AssembledScreenFrame? {
        // Example: after stream s finishes sequence 5, a chunk of s with sequence 5 or 4 returns
        // null; a chunk of another stream passes this check.
        if (chunk.streamId == completedStream && chunk.sequence <= completedSequence) return null
        var current = pending
        if (current == null || current.streamId != chunk.streamId ||
            current.sequence != chunk.sequence
        ) {
            // Only index 0 starts a new frame, and an older sequence on the pending stream is
            // ignored without disturbing it.
            if (chunk.index != 0 || current != null &&
                current.streamId == chunk.streamId &&
                chunk.sequence <= current.sequence
            ) {
                return null
            }
            current = Pending(
                streamId = chunk.streamId,
                sequence = chunk.sequence,
                count = chunk.count,
                width = chunk.width,
                height = chunk.height,
                protectedContent = chunk.protectedContent,
                capturedAt = chunk.capturedAtEpochMillis,
                display = chunk.display
            )
            pending = current
        }
        // Any change in the frame's metadata, or a skipped or repeated index, abandons the whole
        // frame.
        if (current.count != chunk.count ||
            current.width != chunk.width ||
            current.height != chunk.height ||
            current.protectedContent != chunk.protectedContent ||
            current.display != chunk.display ||
            chunk.index != current.nextIndex
        ) {
            pending = null
            return null
        }
        // Drop the frame once the reassembled JPEG would exceed the size limit.
        val nextSize = current.output.size() + chunk.jpegPart.size
        if (nextSize > ScreenFrameChunkCodec.MAX_FRAME_BYTES) {
            pending = null
            return null
        }
        current.output.write(chunk.jpegPart)
        current.nextIndex += 1
        // Example: with count 3, indexes 0, 1 and 2 must arrive before a frame is returned.
        if (current.nextIndex != current.count) return null

        pending = null
        // Recording the finished stream and sequence makes the first check drop later duplicate
        // chunks of this frame.
        completedStream = current.streamId
        completedSequence = current.sequence
        return AssembledScreenFrame(
            streamId = current.streamId,
            jpeg = current.output.toByteArray(),
            width = current.width,
            height = current.height,
            protectedContent = current.protectedContent,
            capturedAtEpochMillis = current.capturedAt,
            display = current.display
        )
    }

    @Synchronized
    fun reset() {
        pending = null
        completedStream = null
        completedSequence = 0L
    }

    private data class Pending(
        val streamId: String,
        val sequence: Long,
        val count: Int,
        val width: Int,
        val height: Int,
        val protectedContent: Boolean,
        val capturedAt: Long,
        val display: ScreenGeometry?,
        val output: ByteArrayOutputStream = ByteArrayOutputStream(),
        var nextIndex: Int = 0
    )
}
