package app.dialog

import com.alsaro.faxreceive.R

import android.graphics.Bitmap
import com.alsaro.AppContext

interface ImageSource {
    val pageCount: Int

    /** Normalized width of the content, independent of zoom (e.g. 1.0). */
    val width: Float

    /** Total height of all pages, in units of the page width. */
    val height: Float

    /** Renders [pageIndex] at approximately [targetWidth] pixels wide. */
    fun renderPage(pageIndex: Int, targetWidth: Int): Bitmap

    /** Returns the height/width ratio for the given page. */
    fun getAspectRatio(index: Int): Float

    /** Returns the width/height ratio for the given page (reciprocal of [getAspectRatio]), or 1 when that ratio is zero. */
    fun getWidthRatio(index: Int): Float {
        val ratio = getAspectRatio(index)
        // Avoids dividing by zero. An unreadable or out-of-range page then counts as square.
        if (ratio.nearlyEquals(0f)) return 1f
        return 1f / ratio
    }

    fun close()

    companion object {
        // Both sources are built when the companion is first accessed, so AppContext must be ready
        // by then.
        val primary: ImageSource =
            ResourceImageSource(AppContext.getInstance().resources, R.drawable.primary_res_id)
        val secondary: ImageSource =
            ResourceImageSource(AppContext.getInstance().resources, R.drawable.secondary_res_id)
    }
}
