/*
 * Serves a PDF file as an ImageSource through the platform PdfRenderer, which is opened read-only
 * for the life of the object. Each page's height/width ratio is read once at construction, and
 * height is their sum, so layout calls never reopen pages. Rendering and ratio reads synchronize
 * on the renderer so that only one page is open at a time. close must come after the last render.
 */
package app.dialog

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

class PdfImageSource(file: File) : ImageSource {
    private val renderer = PdfRenderer(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    )
    override val pageCount = renderer.pageCount
    /**
     * This is declared after pageCount, which readPageRatio checks its index against; if pageCount
     * were not yet set, every ratio would read as 1.
     */
    private val pageRatios = (0..pageCount - 1).map { readPageRatio(it) }

    override val width = 1f
    /**
     * Height is measured in page widths: a portrait page of ratio 1.414 plus a square page gives
     * 2.414.
     */
    override val height = pageRatios.sum()

    private fun renderBitmap(pageIndex: Int, targetWidth: Int): Bitmap? {
        synchronized(renderer) {
            renderer.openPage(pageIndex).use { page ->
                val pageWidth = page.width
                val pageHeight = page.height
                if (pageWidth == 0 || pageHeight == 0) return null
                val w = targetWidth
                // This uses integer division: a 612 by 792 page at width 1000 gives h = 792000 /
                // 612 = 1294.
                val h = pageHeight * targetWidth / pageWidth
                if (w == 0 || h == 0) return null
                val maxBytes = Runtime.getRuntime().maxMemory() / 5L
                // Shrink the render size step by step until the ARGB bitmap fits in a fifth of the heap.
                var scale = 4
                while (true) {
                    // Scale 4 is full size, 5 is 80% and 6 is about 67%.
                    val scaledW = w * 4 / scale
                    val scaledH = h * 4 / scale
                    // The Long multiply avoids Int overflow. For example, a 1728 by 2236 page
                    // needs about 15.5 MB, which fits under the 51.2 MB limit of a 256 MB heap.
                    if (scaledW * scaledH.toLong() * 4 < maxBytes) {
                        val bitmap = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        return bitmap
                    }
                    scale++
                }
            }
        }
    }

    private fun readPageRatio(index: Int): Float {
        if (index !in 0 ..< pageCount) return 1f
        return synchronized(renderer) {
            renderer.openPage(index).use { page ->
                page.height.toFloat() / page.width.toFloat()
            }
        }
    }

    /**
     * Pages of zero size fall back to a blank 100 by 100 bitmap, so draw always has something to
     * scale.
     */
    override fun renderPage(pageIndex: Int, targetWidth: Int): Bitmap =
        renderBitmap(pageIndex, targetWidth) ?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    /**
     * Out-of-range indexes give 0, which getWidthRatio treats as a square page.
     */
    override fun getAspectRatio(index: Int) = pageRatios.takeIf { index in it.indices }?.get(index) ?: 0f

    override fun close() {
        synchronized(renderer) { renderer.close() }
    }
}
