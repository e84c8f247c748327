/*
 * Checks, under Robolectric with native graphics, a stroke's hit box, how scaling clamps per
 * element kind, and how Media.loadBitmap halves oversized images.
 */
package com.valdetra.drawpad

import android.graphics.Bitmap
import android.graphics.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The rules under both screens: hit boxes, scale limits, and Media's downsampling. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {

    @Test
    fun hitIsTheBoxGrownByHalfTheStrokeWidth() {
        val stroke = Element.Stroke(Path().apply { moveTo(0f, 0f); lineTo(100f, 100f) }, 0, 10f, false)
        // Width 10 grows the 0..100 box by 5, so x 104 is inside and 106 is past the edge.
        assertTrue(stroke.hit(104f, 0f)) // off the line but inside the box
        assertFalse(stroke.hit(106f, 50f))
        assertFalse(stroke.movable)
    }

    @Test
    fun scaleStaysWithinEachElementsLimits() {
        val text = Element.Text("A", 0, 20f, 0f, 0f)
        val picture = Element.Picture(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0f, 0f)
        text.scaleBy(0.01f)
        picture.scaleBy(0.01f)
        // A factor of 0.01 overshoots both floors, so each stops at its own minimum.
        assertEquals(0.15f to 0.05f, text.scale to picture.scale)
        text.scaleBy(1e4f)
        picture.scaleBy(1e4f)
        // Both share the same ceiling.
        assertEquals(20f to 20f, text.scale to picture.scale)
    }

    @Test
    fun loadBitmapHalvesUntilTheLongestSideFits() {
        val context = RuntimeEnvironment.getApplication()
        val big = Media.loadBitmap(context, pngFile(5000, 10, 0))!!
        // 5000 halves to 2500, still too long, then to 1250, which fits.
        assertEquals(1250, big.width)
        assertEquals(40, Media.loadBitmap(context, pngFile(40, 30, 0))!!.width)
    }
}
