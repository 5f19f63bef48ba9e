/*
 * Holds the path that build returns for the last synced size, with a PathMeasure over it, and
 * rebuilds both only when sync gets a different size. A zero or negative dimension throws. The
 * segment path is scratch space for drawCachedStroke.
 */
package com.cyvador.bubbook.ui.components.sketch

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/**
 * 按尺寸缓存的描边 [Path] + [PathMeasure]；尺寸不变时不重建。
 * 另持有一份在构造时分配、每次截取前 rewind 复用的段 [Path]。
 */
class StrokePathCache(
    private val build: (Size) -> Path,
) {
    private var cached: Size = Size.Unspecified
    val path: Path = Path()
    val measure: PathMeasure = PathMeasure()
    val segment: Path = Path()

    fun sync(size: Size) {
        if (size == cached) return
        if (size.width <= 0f || size.height <= 0f) error("描边尺寸无效: $size")
        cached = size
        path.rewind()
        path.addPath(build(size))
        measure.setPath(path, forceClosed = false)
    }
}
