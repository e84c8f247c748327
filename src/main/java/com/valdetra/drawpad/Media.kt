package com.valdetra.drawpad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Shared bitmap decoding utilities. */
object Media {

    /**
     * Decodes a bitmap from a content [uri], downsampling so the longest
     * side never exceeds [maxSide] to keep memory bounded.
     * Returns null if the resource can't be opened or decoded.
     */
    fun loadBitmap(context: Context, uri: Uri, maxSide: Int = 1600): Bitmap? {
        return try {
            // This first pass reads only the dimensions and allocates no pixels. The stream is
            // used up, so it is opened again below.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, bounds)
            }

            var sample = 1
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles the sample size until it fits: 5000 px with maxSide 1600 gives 4, or 1250
            // px. Unknown sizes are 0 or less and keep 1.
            while (longest / sample > maxSide) sample *= 2

            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            context.contentResolver.openInputStream(uri).use {
                BitmapFactory.decodeStream(it, null, opts)
            }
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }
}
