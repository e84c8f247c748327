/*
 * Models the objects on the drawing canvas. Each subclass reports a bounding box, which hit uses
 * for point tests, and draws itself with a caller-supplied Paint that it resets first, so one
 * Paint can be shared across all elements. Stroke stays fixed. Text and Picture report movable and
 * change their centre and scale through moveBy and scaleBy, and both draw and bounds are computed
 * from those values.
 */
package com.valdetra.drawpad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

/**
 * One object placed on the canvas. Strokes, text and pictures are all
 * represented as an Element so they can be hit-tested and redrawn; text and
 * pictures can also be moved and scaled.
 */
sealed class Element {

    /** Bounding box of the element (used for hit-testing). */
    abstract fun bounds(out: RectF)

    /**
     * Every implementation resets the paint before configuring it, so settings left by one element
     * never carry into the next.
     */
    abstract fun draw(canvas: Canvas, paint: Paint)

    open val movable: Boolean get() = false
    open fun moveBy(dx: Float, dy: Float) {}
    open fun scaleBy(factor: Float) {}

    /**
     * The test uses the bounding box, not the exact shape, so a point inside a stroke's box but
     * off its line still counts as a hit.
     */
    fun hit(x: Float, y: Float): Boolean {
        val r = RectF()
        bounds(r)
        return r.contains(x, y)
    }

    /** A freehand pen or eraser stroke (eraser uses CLEAR blending). */
    class Stroke(
        val path: Path,
        val color: Int,
        val width: Float,
        val eraser: Boolean,
    ) : Element() {

        override fun draw(canvas: Canvas, paint: Paint) {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = width

            if (eraser) {
                // CLEAR makes the covered pixels transparent whatever the colour, so the colour
                // set here has no visible effect.
                paint.xfermode = CLEAR
                paint.color = Color.BLACK
            } else {
                paint.color = color
            }

            canvas.drawPath(path, paint)
            // Clears the CLEAR mode so the shared paint is not left in erase mode after an eraser
            // stroke.
            paint.xfermode = null
        }

        override fun bounds(out: RectF) {
            path.computeBounds(out, true)
            // Grows the path box by half the stroke width on every side so thick edges are
            // hittable; a width of 10 expands each side by 5.
            out.inset(-width / 2f, -width / 2f)
        }
    }

    /** A text label. [size] is the base text size, multiplied by [scale]. */
    class Text(
        var text: String,
        var color: Int,
        var size: Float,
        var cx: Float,
        var cy: Float,
        var scale: Float = 1f,
    ) : Element() {

        override val movable: Boolean get() = true

        override fun draw(canvas: Canvas, paint: Paint) {
            configure(paint)
            val fm = paint.fontMetrics
            // Ascent is negative, so this centres the glyphs on cy; ascent -20 and descent 5 give
            // a baseline of cy + 7.5.
            val baseline = cy - (fm.ascent + fm.descent) / 2f
            canvas.drawText(text, cx, baseline, paint)
        }

        private fun configure(paint: Paint) {
            paint.reset()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = color
            paint.textSize = (size * scale).coerceAtLeast(1f)
            paint.textAlign = Paint.Align.CENTER
        }

        override fun bounds(out: RectF) {
            // A fresh Paint keeps measuring from disturbing the shared one, and configure gives
            // the same size that draw uses.
            val p = Paint()
            configure(p)
            val w = p.measureText(text)
            val fm = p.fontMetrics
            val h = fm.descent - fm.ascent
            out.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        }

        override fun moveBy(dx: Float, dy: Float) {
            cx += dx
            cy += dy
        }

        override fun scaleBy(factor: Float) {
            // Clamps the result; a scale of 0.2 times 0.5 gives 0.1, which is raised to 0.15.
            scale = (scale * factor).coerceIn(0.15f, 20f)
        }
    }

    /** An image sticker. Aspect ratio is always preserved; only uniform scale. */
    class Picture(
        val bitmap: Bitmap,
        var cx: Float,
        var cy: Float,
        var scale: Float = 1f,
    ) : Element() {

        override val movable: Boolean get() = true

        private val src = Rect(0, 0, bitmap.width, bitmap.height)
        private val dst = RectF()

        override fun draw(canvas: Canvas, paint: Paint) {
            paint.reset()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            // The reused dst is filled from bounds, so the drawn area is exactly the hit area.
            bounds(dst)
            canvas.drawBitmap(bitmap, src, dst, paint)
        }

        override fun bounds(out: RectF) {
            val w = bitmap.width * scale
            val h = bitmap.height * scale
            out.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        }

        override fun moveBy(dx: Float, dy: Float) {
            cx += dx
            cy += dy
        }

        override fun scaleBy(factor: Float) {
            scale = (scale * factor).coerceIn(0.05f, 20f)
        }
    }

    companion object {
        private val CLEAR = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
}
