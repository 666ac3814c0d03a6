package jp.renrevio.poc.remote

/**
 * maxLongEdge limits the longer side in pixels. jpegQuality rises with it.
 */
enum class ScreenQuality(
    val label: String,
    val maxLongEdge: Int,
    val jpegQuality: Int,
) {
    LIGHT("軽量 360p", 360, 38),
    STANDARD("標準 540p", 540, 50),
    HIGH("高画質 720p", 720, 60),
}
