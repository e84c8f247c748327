/*
 * Runs the drawing screen: it binds the canvas and toolbar views, builds one colour swatch per
 * palette entry, and wires each button to the DrawView or to a dialog. Tool, colour and size
 * changes go to the view, and refreshChrome then repaints the labels and button states from the
 * view's current values. The view's onStateChanged callback also triggers that refresh. Saving
 * goes from requestSave through an optional storage permission to saveDrawing, which picks
 * MediaStore or a public file by API level. The screen button starts or stops OverlayService after
 * checking the overlay permission and offering the accessibility service.
 */
package com.valdetra.drawpad

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Every lateinit view is assigned in onCreate before any listener is wired, so reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var draw: DrawView
    private lateinit var zoomLabel: TextView
    private lateinit var sizeLabel: TextView
    private lateinit var btnBrush: Button
    private lateinit var btnEraser: Button
    private lateinit var btnUndo: Button
    private lateinit var btnRedo: Button
    private lateinit var btnScreen: Button
    private lateinit var btnMove: Button
    private lateinit var colorRow: LinearLayout

    /**
     * Holds one view per palette entry in palette order, so index i here matches palette[i];
     * selectSwatch depends on that match.
     */
    private val swatches = ArrayList<View>()

    /**
     * Launchers must be registered before the activity starts, which is why they are property
     * initializers. On a grant the save runs at once; a denial only shows a toast.
     */
    private val askStorage = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) saveDrawing() else toast(getString(R.string.need_storage))
    }

    // Place the picked image on the canvas.
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // A null bitmap counts as a failed load.
            val bmp = Media.loadBitmap(this, uri)
            if (bmp != null) {
                draw.addImage(bmp)
                toast(getString(R.string.placed_hint))
            } else {
                toast(getString(R.string.image_failed))
            }
            // Runs after both outcomes so undo and redo reflect any image just added.
            refreshChrome()
        }
    }

    // Back from the overlay permission screen: start if it was granted.
    private val askOverlay = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The returned ActivityResult is ignored and the permission is checked again instead. This
        // path starts the overlay directly and skips the accessibility offer made in
        // toggleOverlay.
        if (Settings.canDrawOverlays(this)) startOverlay()
    }

    companion object {
        /** The brush colours, shared with the overlay bar. */
        val palette = intArrayOf(
            0xFF000000.toInt(), // Black
            0xFF6B7280.toInt(), // Gray
            0xFFEF4444.toInt(), // Red
            0xFFF97316.toInt(), // Orange
            0xFFF5C518.toInt(), // Yellow
            0xFF22C55E.toInt(), // Green
            0xFF14B8A6.toInt(), // Teal
            0xFF3B82F6.toInt(), // Blue
            0xFF8B5CF6.toInt(), // Purple
            0xFFEC4899.toInt(), // Pink
            0xFF7C3F1D.toInt(), // Brown
            0xFFFFFFFF.toInt()  // White
        )

        /** Circle swatch drawable, ringed when selected. */
        fun circle(ctx: Context, color: Int, ringed: Boolean): GradientDrawable {
            // The companion has no activity resources, so dp conversion uses the passed context
            // and truncates to whole pixels. For example, 3 dp at density 2.0 gives 6 px.
            val dp = { v: Int ->
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics
                ).toInt()
            }
            return GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                // A selected swatch gets a 3 dp accent ring. An unselected one gets a 1 dp ring in
                // ARGB 0x40FFFFFF, which is white at low alpha.
                val strokeColor = if (ringed) {
                    ContextCompat.getColor(ctx, R.color.accent)
                } else 0x40FFFFFF
                setStroke(dp(if (ringed) 3 else 1), strokeColor)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        draw = findViewById(R.id.drawView)
        zoomLabel = findViewById(R.id.zoomLabel)
        sizeLabel = findViewById(R.id.sizeLabel)
        btnBrush = findViewById(R.id.btnBrush)
        btnEraser = findViewById(R.id.btnEraser)
        btnUndo = findViewById(R.id.btnUndo)
        btnRedo = findViewById(R.id.btnRedo)
        btnScreen = findViewById(R.id.btnScreen)
        btnMove = findViewById(R.id.btnMove)
        colorRow = findViewById(R.id.colorRow)

        // Undo, redo and the zoom buttons do not call refreshChrome themselves, so their effect
        // reaches the labels and buttons only when the view invokes this callback.
        draw.onStateChanged = { refreshChrome() }

        // Swatches and the size bar are set up before the first refreshChrome, and
        // refreshScreenButton reflects an overlay that may already be running.
        buildSwatches()
        wireTools()
        wireZoom()
        wireSizeBar()
        refreshChrome()
        refreshScreenButton()
    }

    // ----- setup -----------------------------------------------------------

    private fun buildSwatches() {
        // Sizes are converted to pixels once and shared by every swatch.
        val size = dp(34)
        val gap = dp(6)
        palette.forEachIndexed { i, color ->
            val v = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    marginEnd = gap
                }
                // Index 0 starts ringed; the view's brushColor is not set here.
                background = swatchDrawable(color, i == 0)
                setOnClickListener {
                    draw.brushColor = color
                    // Picking a colour leaves eraser mode for the brush, while SELECT and BRUSH
                    // stay as they are.
                    if (draw.tool == DrawView.Tool.ERASER) draw.tool = DrawView.Tool.BRUSH
                    selectSwatch(i)
                    refreshChrome()
                }
            }
            colorRow.addView(v)
            swatches.add(v)
        }
    }

    private fun swatchDrawable(color: Int, selected: Boolean) =
        circle(this, color, selected)

    /**
     * Every swatch's drawable is rebuilt, so no previous selection index has to be tracked.
     */
    private fun selectSwatch(selectedIndex: Int) {
        swatches.forEachIndexed { i, v ->
            v.background = swatchDrawable(palette[i], i == selectedIndex)
        }
    }

    private fun wireTools() {
        btnBrush.setOnClickListener {
            draw.tool = DrawView.Tool.BRUSH
            refreshChrome()
        }
        btnEraser.setOnClickListener {
            draw.tool = DrawView.Tool.ERASER
            refreshChrome()
        }
        btnMove.setOnClickListener {
            // Move acts as a toggle: SELECT goes to BRUSH, and any other tool, including ERASER,
            // goes to SELECT.
            draw.tool = if (draw.tool == DrawView.Tool.SELECT) DrawView.Tool.BRUSH
                        else DrawView.Tool.SELECT
            refreshChrome()
        }
        findViewById<Button>(R.id.btnText).setOnClickListener { askForText() }
        // The MIME filter limits GetContent to image content.
        findViewById<Button>(R.id.btnImage).setOnClickListener { pickImage.launch("image/*") }
        btnUndo.setOnClickListener { draw.undo() }
        btnRedo.setOnClickListener { draw.redo() }
        findViewById<Button>(R.id.btnClear).setOnClickListener { confirmClear() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { requestSave() }
    }

    // ----- floating draw over the screen -----------------------------------

    private fun toggleOverlay() {
        // When the service already runs, the button only stops it and relabels itself.
        if (OverlayService.running) {
            stopService(Intent(this, OverlayService::class.java))
            refreshScreenButton()
            return
        }
        // The checks run in order: overlay permission, then the accessibility service, then the
        // start. Each missing step shows a dialog and returns.
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.overlay_perm_title)
                .setMessage(R.string.overlay_perm_msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.overlay_perm_go) { _, _ ->
                    askOverlay.launch(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
                .show()
            return
        }
        // Overlay permission granted; if the accessibility service isn't running, offer it first.
        if (DrawAccessibilityService.instance == null) {
            offerFullCoverage()
            return
        }
        startOverlay()
    }

    /**
     * Skip starts the overlay without the service. The positive button only opens accessibility
     * settings and does not start the overlay, so the screen button must be pressed again
     * afterwards.
     */
    private fun offerFullCoverage() {
        AlertDialog.Builder(this)
            .setTitle(R.string.acc_title)
            .setMessage(R.string.acc_msg)
            .setNeutralButton(R.string.acc_skip) { _, _ -> startOverlay() }
            .setPositiveButton(R.string.acc_go) { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }

    private fun startOverlay() {
        ContextCompat.startForegroundService(
            this, Intent(this, OverlayService::class.java)
        )
        toast(getString(R.string.overlay_started))
        refreshScreenButton()
        // Passing true moves the whole task back even when this activity is not its root.
        moveTaskToBack(true) // send this task to the background
    }

    private fun refreshScreenButton() {
        val running = OverlayService.running
        // The label and colour follow OverlayService.running as read at this moment.
        btnScreen.text = getString(if (running) R.string.screen_off else R.string.screen_on)
        btnScreen.setTextColor(
            ContextCompat.getColor(this, if (running) R.color.accent else R.color.onChrome)
        )
    }

    private fun wireZoom() {
        btnScreen.setOnClickListener { toggleOverlay() }
        findViewById<Button>(R.id.btnZoomIn).setOnClickListener { draw.zoomAtCenter(1.25f) }
        findViewById<Button>(R.id.btnZoomOut).setOnClickListener { draw.zoomAtCenter(1f / 1.25f) }
        findViewById<Button>(R.id.btnFit).setOnClickListener { draw.fitToContent() }
        findViewById<Button>(R.id.btnReset).setOnClickListener { draw.resetZoom() }
    }

    private fun wireSizeBar() {
        val bar = findViewById<SeekBar>(R.id.sizeBar)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is zero based, and width is progress plus one. Progress 0 gives width
                // 1, and progress 7 gives width 8.
                draw.brushWidth = (progress + 1).toFloat()
                sizeLabel.text = getString(R.string.size_fmt, progress + 1)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        // Setting progress fires onProgressChanged only if the value changes. The explicit width
        // and label below cover the case where the bar already sits at 7.
        bar.progress = 7 // width 8 default
        draw.brushWidth = 8f
        sizeLabel.text = getString(R.string.size_fmt, 8)
    }

    // ----- chrome sync -----------------------------------------------------

    private fun refreshChrome() {
        zoomLabel.text = getString(R.string.zoom_fmt, draw.zoomPercent)

        btnUndo.isEnabled = draw.canUndo
        btnRedo.isEnabled = draw.canRedo
        // Disabled undo and redo are also dimmed, since a disabled Button alone may look
        // unchanged.
        btnUndo.alpha = if (draw.canUndo) 1f else 0.35f
        btnRedo.alpha = if (draw.canRedo) 1f else 0.35f

        // Tint tool buttons according to the active tool.
        val accent = ContextCompat.getColor(this, R.color.accent)
        val neutral = ContextCompat.getColor(this, R.color.onChrome)
        btnBrush.setTextColor(if (draw.tool == DrawView.Tool.BRUSH) accent else neutral)
        btnEraser.setTextColor(if (draw.tool == DrawView.Tool.ERASER) accent else neutral)
        btnMove.setTextColor(if (draw.tool == DrawView.Tool.SELECT) accent else neutral)
    }

    override fun onResume() {
        super.onResume()
        refreshScreenButton() // the overlay may have stopped meanwhile
    }

    // ----- actions ---------------------------------------------------------

    private fun askForText() {
        val input = EditText(this).apply {
            hint = getString(R.string.text_hint)
            // Single-line text input that capitalises the first letter of sentences.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.text_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.text_add) { _, _ ->
                val s = input.text.toString()
                if (s.isNotBlank()) {
                    // Text size is six times the brush width but at least 24. Width 8 gives 48,
                    // and width 2 gives 12, raised to 24.
                    draw.addText(s, draw.brushColor, maxOf(24f, draw.brushWidth * 6f))
                    toast(getString(R.string.placed_hint))
                    refreshChrome()
                }
            }
            .show()
    }

    private fun confirmClear() {
        // An empty canvas skips the dialog without any message.
        if (draw.isEmpty()) return
        AlertDialog.Builder(this)
            .setTitle(R.string.clear_title)
            .setMessage(R.string.clear_msg)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.clear_yes) { _, _ -> draw.clearAll() }
            .show()
    }

    private fun requestSave() {
        if (draw.isEmpty()) {
            toast(getString(R.string.nothing_to_save)); return
        }
        // On API 29+ we save through MediaStore and need no permission.
        // On API 28 and below we write to the public Pictures dir and need WRITE permission.
        val needsPerm = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        if (needsPerm) askStorage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else saveDrawing()
    }

    // ----- save ------------------------------------------------------------

    private fun saveDrawing() {
        // A null export is reported as nothing to save.
        val bmp = draw.exportBitmap()
        if (bmp == null) { toast(getString(R.string.nothing_to_save)); return }
        // The stamp has one-second resolution and uses Locale.US to fix its digit format. Two
        // saves in the same second share a name, and on the file path the second overwrites the
        // first.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = "drawpad_$stamp.png"

        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(bmp, name)
        } else {
            saveToPublicDir(bmp, name)
        }
        // Both save paths finish with the bitmap before this point, so it is recycled after either
        // one.
        bmp.recycle()
        toast(if (ok) getString(R.string.saved_fmt, name)
              else getString(R.string.save_failed))
    }

    private fun saveViaMediaStore(bmp: Bitmap, name: String): Boolean {
        var uri: Uri? = null
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DrawPad")
                // IS_PENDING set to 1 keeps the entry hidden from other apps until the stream is
                // fully written and the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val resolver = contentResolver
            // If insert returns null, there is no row to delete, so the method returns false
            // directly.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A false result from compress makes check throw, and a missing stream throws
            // explicitly. Both cases reach the catch, which deletes the inserted row.
            resolver.openOutputStream(uri)?.use { out ->
                check(bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG not written" }
            } ?: throw IllegalStateException("no output stream")
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            // Clearing IS_PENDING publishes the finished image.
            resolver.update(uri, values, null, null)
            true
        } catch (e: Exception) {
            // Drop the pending entry so a failed save leaves nothing behind.
            uri?.let { contentResolver.delete(it, null, null) }
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun saveToPublicDir(bmp: Bitmap, name: String): Boolean {
        return try {
            // The directory is created on demand and the mkdirs result is not checked. If creation
            // fails, the FileOutputStream constructor throws, and the catch turns that into false.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DrawPad")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, name)
            FileOutputStream(file).use { out ->
                check(bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) { "PNG not written" }
            }
            // Let the media scanner index the file so it shows in the gallery.
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/png"), null)
            true
        } catch (e: Exception) {
            // Any exception from directory access, the stream or compress becomes a plain false,
            // which saveDrawing shows as a failure toast.
            false
        }
    }

    // ----- helpers ---------------------------------------------------------

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Short toast tied to this activity, used for every status message on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

}
