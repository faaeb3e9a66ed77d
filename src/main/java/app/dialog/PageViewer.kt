/*
 * Shows the pages of an ImageSource stacked vertically with a gap between them. The pages are
 * scrolled by a pixel offset and scaled by a zoom that is a fraction of the view width. Scroll and
 * zoom requests go through zoomAround and applyViewport, which clamp offset and zoom and call
 * cancelAll on the invalidator only when something changed. draw then walks the pages from the
 * scroll offset, renders or reuses cached bitmaps, and labels each visible page. Positions that
 * must survive a zoom, a resize or a saved state become a ViewAnchor at a focus point and are
 * resolved back, so the same document point stays under that focus. The view size starts at 100 by
 * 100, so onSizeChanged must report the real size before the limits mean anything.
 */
package app.dialog

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.LruCache
import android.util.Size
import com.alsaro.util.CancellableRegistry
import kotlin.math.max
import kotlin.math.min

/**
 * Vertical page viewer for [ImageSource] with panning, zooming and page labels.
 */
class PageViewer(private val imageSource: ImageSource) {
    /**
     * applyViewport calls cancelAll on this registry whenever the offset or zoom actually changes.
     */
    val invalidator = CancellableRegistry()

    /**
     * Zoom is the page width as a fraction of the view width: 0.95 makes a page 95% as wide as the
     * view, and the double-tap zoom makes it four view widths wide.
     */
    private val defaultZoom = 0.95f
    private val doubleTapZoom = 4f

    /** Gap between pages and around the content, in pixels. */
    private val pageGap = 10f.toPx()

    // Mutable view state.
    private var viewSize: Size = Size(100, 100)
    /**
     * The offset is the screen position of the content's top-left corner, so it goes negative once
     * the content is scrolled; the starting value leaves one gap of margin.
     */
    private var scrollOffset: PointF = PointF(pageGap, pageGap)
    private var zoom: Float = defaultZoom

    // ── Scaled width ────────────────────────────────────────────────────────────
    private val scaledWidth get() = viewSize.width * zoom

    // ── Paints ──────────────────────────────────────────────────────────────────
    private val textPaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f.toPx()
        style = Paint.Style.FILL
        // drawPageLabel overwrites this on every label, scaling it with zoom.
        textSize = 20f.toPx()
    }

    private val labelBackgroundPaint = Paint().apply {
        // Light grey at alpha 220, so the page stays faintly visible under the label.
        color = Color.argb(220, 220, 220, 220)
        style = Paint.Style.FILL
    }

    // ── State keys ──────────────────────────────────────────────────────────────
    /** Small cache of rendered page bitmaps, keyed by page and render width. */
    private val bitmapCache = LruCache<String, Bitmap>(5)
    /**
     * These are the bundle keys for saveState and restoreState. The page, X and Y entries hold a
     * ViewAnchor rather than raw pixels, so the state can be restored at any view size.
     */
    private val pageKey = "P"
    private val offsetXKey = "X"
    private val offsetYKey = "Y"
    private val scaleKey = "SCALE"

    // ── Zoom around focus point ────────────────────────────────────────────────
    private fun zoomAround(zoom: Float, focus: PointF) {
        // The request is first limited to 0.3..8, then raised to a floor that is the fit-all zoom,
        // but never more than 0.9.
        var newZoom = zoom.coerceIn(0.3f, 8f)
        // Zoom at which all pages fit into the view height.
        val fitZoom = imageSource.run {
            // Worked example with two pages of ratio 1.4 (height 2.8), a 1000 by 2000 view and a
            // 10-pixel gap: h = 1.25, mw = 1980, w = 3500, so fitZoom ≈ 0.57 and zooming out stops
            // there; the extra half page in h leaves slack below the pages.
            val h = (pageCount + 0.5f) / pageCount
            val mw = viewSize.height -
                    pageCount * pageGap
            val w = height * h * viewSize.width
            mw / w
        }
        newZoom = max(
            newZoom, min(fitZoom, 0.9f)
        )

        // An unchanged zoom returns early, leaving the offset and the invalidator untouched.
        if (newZoom.nearlyEquals(this.zoom)) return

        // The anchor is taken at the old scaled width and resolved at the new one, so the document
        // point under focus stays under focus after the zoom.
        val anchor = ViewAnchor.fromFocus(focus, scrollOffset, pageGap, this.zoom * viewSize.width, imageSource)
        applyViewport(anchor.resolve(focus, pageGap, newZoom * viewSize.width, imageSource), newZoom)
    }

    /** Applies a new viewport to [scrollOffset], and resets the invalidator to render. */
    private fun applyViewport(offset: PointF, zoom: Float) {
        // maxX and maxY measure how far the content's far edge reaches past the view, plus the
        // leading gap.
        val scaledWidth = viewSize.width * zoom
        val maxX = pageGap + scaledWidth * imageSource.width - viewSize.width
        val maxY = pageGap * imageSource.pageCount + (imageSource.height * scaledWidth) - viewSize.height
        // Example with a 10-pixel gap, a 1000-pixel view and zoom 0.95: maxX = 10 + 950 − 1000 =
        // −40, so the x range 40..10 is empty and limit returns 25, which centers the 950-pixel
        // page. For y, min(−maxY, gap) turns an empty range into gap..gap, so content shorter than
        // the view sticks to the top.
        val clamped = PointF(
            offset.x.limit(-maxX, pageGap),
            offset.y.limit(min(-maxY, pageGap), pageGap),
        )
        // Scrolling against an edge clamps back to the current offset, and then nothing is
        // cancelled.
        if (this.scrollOffset != clamped || this.zoom != zoom) {
            this.scrollOffset = clamped
            this.zoom = zoom
            invalidator.cancelAll()
        }
    }

    // ── Public coordinate API ─────────────────────────────────────────────────────
    /** Scrolls the viewport by [dx] and [dy] pixels. */
    fun scrollBy(dx: Float, dy: Float) {
        // Positive dx and dy move the content right and down, because the offset is where its
        // top-left corner is drawn.
        applyViewport(PointF(scrollOffset.x + dx, scrollOffset.y + dy), zoom)
    }

    /** Scales the current zoom by [scale] around ([focusX], [focusY]). */
    fun zoomBy(scale: Float, focusX: Float, focusY: Float) {
        // The scale is multiplicative: a pinch factor of 1.1 turns zoom 0.95 into 1.045 before
        // zoomAround applies its limits.
        zoomAround(zoom * scale, PointF(focusX, focusY))
    }

    // ── Cleanup ────────────────────────────────────────────────────────────────
    fun close() = imageSource.close()

    // ── Draw ─────────────────────────────────────────────────────────────────────────
    @SuppressLint("DrawAllocation")
    fun draw(canvas: Canvas, viewWidth: Int, viewHeight: Int) {
        canvas.save()

        // y is each page's top in screen pixels. Pages above the view are skipped but still
        // advance y, and the loop stops at the first page that starts below the view.
        var y = scrollOffset.y
        for (index in 0 until imageSource.pageCount) {
            if (y > viewHeight) break
            // The page height is the width times the page's height/width ratio; a zero ratio
            // counts as square through getWidthRatio.
            val width = viewWidth * zoom
            val height = width / imageSource.getWidthRatio(index)
            if (y + height > 0f) {
                // The key includes the render width, so different zoom levels are cached
                // separately. The render width is capped at 1728, and with five entries the cache
                // holds only a few bitmaps.
                val cacheWidth = (width.toInt() * 100).coerceAtMost(1728)
                val cacheKey = "$index:$cacheWidth"
                val bitmap = bitmapCache[cacheKey] ?: imageSource.renderPage(index, cacheWidth)
                // put runs even on a cache hit, which marks the entry as most recently used in the
                // LruCache.
                bitmapCache.put(cacheKey, bitmap)
                val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
                // The destination height comes from the bitmap's own proportions, so a reduced or
                // fallback bitmap is scaled to the page width rather than to the stored ratio.
                val dstRect = RectF(
                    scrollOffset.x,
                    y,
                    scrollOffset.x + (zoom * viewWidth),
                    y + bitmap.height * width / bitmap.width
                )
                canvas.drawBitmap(bitmap, srcRect, dstRect, null)
                // Labels use one-based page numbers and receive the page's screen top and bottom.
                drawPageLabel(canvas, index + 1, y, y + height, viewWidth, viewHeight)
            }
            // A gap follows every page, matching the one gap per page that applyViewport and
            // ViewAnchor count.
            y = y + height + pageGap
        }

        canvas.restore()
    }

    // Draw page label on right side
    private fun drawPageLabel(
        canvas: Canvas, pageNum: Int, top: Float, bottom: Float,
        viewWidth: Int, viewHeight: Int
    ) {
        // The label size follows zoom before toPx: zoom 0.95 gives 19, zoom 4 is capped at 32 and
        // zoom 0.3 is raised to 8.
        val textSize = (zoom * 20f).coerceIn(8f, 32f)
        textPaint.textSize = textSize.toPx()

        val margin = 4f.toPx(); val label = "page $pageNum"
        val textHeight = textPaint.textSize; val textWidth = textPaint.measureText(label); val radius = textHeight / 2
        val x = viewWidth - textWidth - margin
        val curBottom = bottom - radius
        val centerY = viewHeight - textHeight / 2
        // The baseline follows the page bottom but stays no lower than half a text height above
        // the view bottom, so the label remains visible while the page runs off screen. The lower
        // bound is applied last, so on a short page it wins and keeps the label below the page
        // top.
        val textY = curBottom.coerceAtMost(centerY).coerceAtLeast(top + margin + textHeight)

        // Draw background box
        val box = textHeight / 4
        // The box pads the text by a quarter text height plus the margin on each side, and extends
        // an extra text height to the right.
        val left = x - box - margin
        val boxTop = textY - textHeight + box - margin
        val right = x + textWidth + textHeight + margin
        val boxBottom = textY + box + margin
        canvas.drawRoundRect(left, boxTop, right, boxBottom, radius, radius, labelBackgroundPaint)

        // Draw text
        canvas.drawText(label, x, textY, textPaint)
    }

// ── Onscreen Panning & Zooming ─────────────────────────────────────────────────────

    /** Zooms back to the default zoom around ([x], [y]). */
    fun zoomToDefault(x: Float, y: Float) {
        // The default of 0.95 lies inside 0.3..8 and above the 0.9 cap on the fit floor, so
        // zoomAround never changes this target.
        zoomAround(defaultZoom, PointF(x, y))
    }

    /**
     * Toggles between the default zoom and the double-tap zoom around ([x], [y]).
     */
    fun doubleTapAt(x: Float, y: Float) {
        // Any zoom that is not near the default counts as zoomed in, so a double tap after a pinch
        // returns to the default.
        if (zoom.nearlyEquals(defaultZoom)) {
            zoomAround(doubleTapZoom, PointF(x, y))
        } else {
            zoomToDefault(x, y)
        }
    }

    /** Keeps the top-center anchor in place when the view size changes. */
    fun onSizeChanged(newViewSize: Size) {
        // Zero sizes are ignored, and the previous size and offset are kept.
        if (newViewSize.width != 0 && newViewSize.height != 0) {
            val focus = PointF(viewSize.width / 2f, 0f)
            val newFocus = PointF(newViewSize.width / 2f, 0f)
            // The anchor must be computed with the old viewSize before it is replaced; scrollBy
            // then clamps against the new size.
            val origin = ViewAnchor.fromFocus(focus, scrollOffset, pageGap, zoom * viewSize.width, imageSource)
            val newOrigin = origin.resolve(newFocus, pageGap, zoom * newViewSize.width, imageSource)
            viewSize = newViewSize
            scrollBy(newOrigin.x - scrollOffset.x, newOrigin.y - scrollOffset.y)
        }
    }

// ── State Management ────────────────────────────────────────────────────────────

    /** Restores zoom/pan state from a previous [saveState]. */
    fun restoreState(bundle: Bundle) {
        // Bundle.getFloat returns 0 for a missing key, so a zero zoom means nothing was saved and
        // the current state is kept.
        val zoom = bundle.getFloat(scaleKey)
        val pageIndex = bundle.getInt(pageKey)
        val offsetX = bundle.getFloat(offsetXKey)
        val offsetY = bundle.getFloat(offsetYKey)
        if (zoom == 0f) return
        val focus = PointF(viewSize.width / 2f, 0f)
        val scale = zoom * viewSize.width
        // The anchor is resolved at the top-center of the current view, the same focus saveState
        // used.
        scrollOffset = ViewAnchor(pageIndex, offsetX, offsetY).resolve(focus, pageGap, scale, imageSource)
        this.zoom = zoom
        // Because this.zoom was just assigned, zoomAround changes something only when its limits
        // move the restored zoom.
        zoomAround(zoom, focus)
    }

    /** Returns a Bundle capturing the current viewport anchor and zoom. */
    fun saveState(): Bundle {
        // Using top-center as the focus keeps the same top line and horizontal center when the
        // state is restored at another view width.
        val focus = PointF(viewSize.width / 2f, 0f)
        val anchor = ViewAnchor.fromFocus(focus, scrollOffset, pageGap, scaledWidth, imageSource)
        return Bundle().apply {
            putInt(pageKey, anchor.pageIndex)
            putFloat(offsetXKey, anchor.offsetX)
            putFloat(offsetYKey, anchor.offsetY)
            putFloat(scaleKey, zoom)
        }
    }

    /** Clamps to [min]..[max], or returns their midpoint when the range is empty. */
    private fun Float.limit(min: Float, max: Float): Float {
        // An empty range means the content is smaller than the view on that axis, and the midpoint
        // centers it.
        if (min >= max) {
            return (min + max) / 2
        }
        if (this < min) {
            return min
        }
        if (this > max) {
            return max
        }
        return this
    }
}
