/*
 * Exposes one drawable resource as a single-page ImageSource whose height is the image's
 * height/width ratio. Ratios come from a bounds-only decode, while renderPage decodes the full
 * image on every call and ignores the page index and target width.
 */
package app.dialog

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

class ResourceImageSource(private val resources: Resources, private val resourceId: Int) : ImageSource {
    override val pageCount = 1
    override val width = 1f
    /**
     * This is computed at construction and works out to the image's height/width ratio; resources
     * and resourceId are constructor properties, so they are already set.
     */
    override val height = width / getWidthRatio(0)

    override fun renderPage(pageIndex: Int, targetWidth: Int): Bitmap = BitmapFactory.decodeResource(resources, resourceId)

    override fun getAspectRatio(index: Int): Float {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, resourceId, opts)
        return opts.outHeight.toFloat() / opts.outWidth
    }

    override fun close() {}
}
