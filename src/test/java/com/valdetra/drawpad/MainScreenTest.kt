package com.valdetra.drawpad

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

/** The main screen through MainActivity: its buttons, its dialogs, touches on its canvas. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    private lateinit var act: MainActivity
    private lateinit var draw: DrawView

    @Before
    fun start() {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        draw = act.findViewById(R.id.drawView)
    }

    private fun click(id: Int) = act.findViewById<View>(id).performClick()
    private fun label(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun textColor(id: Int) = act.findViewById<TextView>(id).currentTextColor
    private fun exported() = draw.exportBitmap()!!

    private fun screen(): Bitmap {
        val bmp = Bitmap.createBitmap(draw.width, draw.height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.MAGENTA)
        draw.draw(Canvas(bmp))
        return bmp
    }

    private fun pickImage(uri: Uri) {
        click(R.id.btnImage)
        val asked = shadowOf(act).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", asked.action to asked.type)
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun dragDrawsStrokeOnScreenAndInExport() {
        drag(draw, 50f, 40f, 150f, 40f)
        assertEquals(Color.BLACK, screen().getPixel(100, 40))
        val bmp = exported()
        assertEquals(108, bmp.width) // 100 px long plus half the width 8 at each end
        assertEquals(Color.BLACK, bmp.getPixel(54, 4))
    }

    @Test
    fun swatchSetsColourRingsItAndLeavesEraser() {
        click(R.id.btnEraser)
        act.findViewById<ViewGroup>(R.id.colorRow).getChildAt(2).performClick()
        val row = act.findViewById<ViewGroup>(R.id.colorRow)
        assertEquals(12, row.childCount)
        assertEquals(listOf(2), (0 until 12).filter { ringed(row.getChildAt(it)) })
        assertEquals(DrawView.Tool.BRUSH, draw.tool)
        assertEquals(act.getColor(R.color.accent), textColor(R.id.btnBrush))
        drag(draw, 50f, 40f, 150f, 40f)
        assertEquals(0xFFEF4444.toInt(), exported().getPixel(54, 4))
    }

    private fun ringed(swatch: View): Boolean {
        val bmp = Bitmap.createBitmap(swatch.width, swatch.height, Bitmap.Config.ARGB_8888)
        swatch.background.apply { setBounds(0, 0, bmp.width, bmp.height) }.draw(Canvas(bmp))
        return bmp.getPixel(swatch.width / 2, 1) == act.getColor(R.color.accent)
    }

    @Test
    fun sizeBarSetsWidthAndLabel() {
        assertEquals("Size 8", label(R.id.sizeLabel))
        act.findViewById<SeekBar>(R.id.sizeBar).progress = 19
        assertEquals("Size 20", label(R.id.sizeLabel))
        drag(draw, 50f, 40f, 150f, 40f)
        assertEquals(20, exported().height)
    }

    @Test
    fun eraserClearsStrokeButNotBackground() {
        drag(draw, 50f, 40f, 150f, 40f)
        click(R.id.btnEraser)
        drag(draw, 100f, 20f, 100f, 60f)
        assertEquals(Color.WHITE, screen().getPixel(100, 40))
        assertEquals(Color.BLACK, screen().getPixel(60, 40))
        assertEquals(Color.WHITE, exported().getPixel(54, 24))
        assertEquals(Color.BLACK, exported().getPixel(14, 24))
    }

    @Test
    fun moveToolDragsAndPinchesPicturesButNotStrokes() {
        drag(draw, 10f, 20f, 10f, 60f) // x 6..14, y 16..64
        pickImage(pngFile(300, 100, Color.RED))
        assertEquals(304, exported().width) // the picture spans x 10..310
        click(R.id.btnMove)
        assertEquals(DrawView.Tool.SELECT, draw.tool)
        val cy = draw.height / 2f
        drag(draw, 160f, cy, 210f, cy)
        assertEquals(354, exported().width)
        pinch(draw, 210f, cy, 200f, 600f) // doubles the picture: x -90..510
        assertEquals(600f, exported().width.toFloat(), 6f)
        val size = exported().width to exported().height
        drag(draw, 0f, 2f, 0f, 30f) // empty space pans the view; the stroke stays
        assertEquals(size, exported().width to exported().height)
        click(R.id.btnMove)
        assertEquals(DrawView.Tool.BRUSH, draw.tool)
    }

    @Test
    fun textDialogPlacesCentredTextInBrushColour() {
        click(R.id.btnText)
        answer("   ")
        assertTrue(draw.isEmpty())
        act.findViewById<ViewGroup>(R.id.colorRow).getChildAt(2).performClick()
        click(R.id.btnText)
        answer("Hi")
        val bmp = exported()
        assertEquals(act.getString(R.string.placed_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(bmp.height in 50..60) // text size 48 from width 8
        assertTrue((0 until bmp.width).any { bmp.getPixel(it, bmp.height / 2) == 0xFFEF4444.toInt() })
    }

    @Test
    fun pickedImageIsPlacedOrFails() {
        pickImage(pngFile(3200, 100, Color.BLUE))
        assertEquals(320, exported().width) // downsampled to 1600 then fitted to the 320 px view
        assertEquals(Color.BLUE, exported().getPixel(160, 5))
        draw.clearAll()
        val notImage = File.createTempFile("bad", ".png").apply { writeText("no image") }
        pickImage(Uri.fromFile(notImage))
        assertEquals(act.getString(R.string.image_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(draw.isEmpty())
    }

    @Test
    fun undoRedoButtonsFollowHistory() {
        fun state() = listOf(
            act.findViewById<Button>(R.id.btnUndo).let { it.isEnabled to it.alpha },
            act.findViewById<Button>(R.id.btnRedo).let { it.isEnabled to it.alpha },
        )
        assertEquals(listOf(false to 0.35f, false to 0.35f), state())
        drag(draw, 10f, 10f, 30f, 10f)
        drag(draw, 10f, 50f, 90f, 50f)
        assertEquals(listOf(true to 1f, false to 0.35f), state())
        click(R.id.btnUndo)
        assertEquals(28, exported().width) // the first stroke is left
        click(R.id.btnUndo)
        assertEquals(listOf(false to 0.35f, true to 1f), state())
        click(R.id.btnRedo)
        assertEquals(28, exported().width) // redo brings back the first one first
        drag(draw, 10f, 90f, 50f, 90f)
        assertEquals(listOf(true to 1f, false to 0.35f), state())
    }

    @Test
    fun clearAsksFirstUnlessEmpty() {
        click(R.id.btnClear)
        assertNull(ShadowDialog.getLatestDialog())
        drag(draw, 10f, 10f, 30f, 10f)
        click(R.id.btnClear)
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(draw.isEmpty())
        assertFalse(act.findViewById<Button>(R.id.btnUndo).isEnabled)
    }

    @Test
    fun saveWritesPngThroughMediaStore() {
        click(R.id.btnSave)
        assertEquals(act.getString(R.string.nothing_to_save), ShadowToast.getTextOfLatestToast())
        drag(draw, 50f, 40f, 150f, 40f)
        val resolver = shadowOf(act.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        resolver.registerOutputStream(Uri.parse("$images/1"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        click(R.id.btnSave)
        assertEquals(act.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("$images/2"), png)
        click(R.id.btnSave)
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, Regex("Saved drawpad_\\d{8}_\\d{6}\\.png").matches(toast))
        val values = resolver.insertStatements.last().contentValues
        assertEquals("Pictures/DrawPad", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals(toast.removePrefix("Saved "), values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        assertEquals(108 to 8, saved.width to saved.height)
        assertEquals(Color.BLACK, saved.getPixel(54, 4))
    }

    @Test
    fun zoomButtonsFitAndReset() {
        assertEquals("100%", label(R.id.zoomLabel))
        click(R.id.btnZoomIn)
        assertEquals("125%", label(R.id.zoomLabel))
        click(R.id.btnZoomOut)
        assertEquals("100%", label(R.id.zoomLabel))
        click(R.id.btnFit) // nothing to fit
        assertEquals("100%", label(R.id.zoomLabel))
        drag(draw, 10f, 10f, 30f, 10f) // 28 px wide with its caps: fits 320 px at 1143%
        click(R.id.btnFit)
        assertEquals("1143%", label(R.id.zoomLabel))
        assertEquals(Color.BLACK, screen().getPixel(draw.width / 2, draw.height / 2))
        click(R.id.btnReset)
        assertEquals("100%", label(R.id.zoomLabel))
        assertEquals(Color.BLACK, screen().getPixel(20, 10))
    }
}

/** Types [text] into the latest dialog and presses OK. */
fun answer(text: String) {
    editText(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(text)
    press(DialogInterface.BUTTON_POSITIVE)
}

fun editText(v: View): EditText? = v as? EditText
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

/** Presses a button of the latest dialog; the dialog runs its listener through the main looper. */
fun press(button: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun touch(v: View, action: Int, x: Float, y: Float) =
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
    touch(v, MotionEvent.ACTION_DOWN, x0, y0)
    touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
    touch(v, MotionEvent.ACTION_MOVE, x1, y1)
    touch(v, MotionEvent.ACTION_UP, x1, y1)
}

/** Two fingers about (cx, cy) spread from [from] apart to [to]; the scaling begins at [to] / 2, so it doubles. */
fun pinch(v: View, cx: Float, cy: Float, from: Float, to: Float) {
    val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    fun send(time: Long, action: Int, span: Float, count: Int) {
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = cx + (it - 0.5f) * span; y = cy } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
    send(0, MotionEvent.ACTION_DOWN, from, 1)
    send(10, MotionEvent.ACTION_POINTER_DOWN or second, from, 2)
    send(20, MotionEvent.ACTION_MOVE, to / 2, 2)
    send(30, MotionEvent.ACTION_MOVE, to, 2)
    send(40, MotionEvent.ACTION_POINTER_UP or second, to, 2)
    send(50, MotionEvent.ACTION_UP, to, 1)
}

fun pngFile(w: Int, h: Int, color: Int): Uri {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val file = File.createTempFile("pic", ".png")
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}
