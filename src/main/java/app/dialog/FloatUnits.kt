package app.dialog

import android.content.res.Resources
import kotlin.math.abs

/** Density-independent pixels to screen pixels. */
fun Float.toPx(): Float = this * Resources.getSystem().displayMetrics.density

/** Equal within a small tolerance, for zoom levels and ratios that come out of float arithmetic. */
fun Float.nearlyEquals(other: Float): Boolean = abs(this - other) < 0.0001f
