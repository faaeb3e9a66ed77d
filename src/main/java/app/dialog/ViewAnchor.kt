package app.dialog

import android.graphics.PointF
import kotlin.math.min

/**
 * A zoom-independent reference to a point in the document view.
 * [pageIndex] identifies which page and ([offsetX], [offsetY]) is the
 * position within that page, in units of the scaled page width.
 */
class ViewAnchor(
    val pageIndex: Int,
    val offsetX: Float,
    val offsetY: Float,
) {
    /** Converts back to a scroll origin for the given focus, gap and scaled page width. */
    fun resolve(focus: PointF, gap: Float, scale: Float, imageSource: ImageSource): PointF {
        val x = focus.x - offsetX * scale
        var y = focus.y - offsetY * scale
        // Adds back each earlier page's height and gap. min stops a pageIndex past the end from
        // reading missing pages.
        for (pg in 0 until min(pageIndex, imageSource.pageCount)) {
            y -= imageSource.getAspectRatio(pg) * scale + gap
        }
        return PointF(x, y)
    }

    companion object Factory {
        /** Creates a [ViewAnchor] from the position of [focus] relative to [origin]. */
        fun fromFocus(focus: PointF, origin: PointF, gap: Float, scale: Float, imageSource: ImageSource): ViewAnchor {
            val x = focus.x - origin.x
            var y = focus.y - origin.y
            for (pg in 0 until imageSource.pageCount) {
                val renderedHeight = (imageSource.getAspectRatio(pg) * scale) + gap
                // The gap below a page counts toward that page, so offsetY may exceed the page's
                // own height.
                if (y < renderedHeight) {
                    return ViewAnchor(pg, x / scale, y / scale)
                }
                y -= renderedHeight
            }
            // If beyond all pages, assume last page.
            return ViewAnchor(imageSource.pageCount - 1, x / scale, y / scale)
        }
    }
}
