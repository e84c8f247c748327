package com.valdetra.drawpad

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.Toast
import kotlin.math.abs

/**
 * Draws over the screen: a full-screen transparent [DrawView] and a floating bar, as windows of
 * their own, while a foreground notification shows. [InputActivity] sends it text and images.
 */
class OverlayService : Service() {

    private lateinit var windows: WindowManager
    private lateinit var draw: DrawView
    private lateinit var drawParams: WindowManager.LayoutParams
    private lateinit var bar: View
    private lateinit var barParams: WindowManager.LayoutParams

    private var colorIndex = 0
    private var widthIndex = 1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.ob_channel), NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            1, Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.ob_note_title))
                .setContentText(getString(R.string.ob_note_text))
                .setSmallIcon(R.drawable.ic_drawpad_fg)
                .setOngoing(true)
                .build()
        )

        // Through the accessibility service the windows also cover the status and navigation bars.
        val access = DrawAccessibilityService.instance
        windows = (access ?: this).getSystemService(WindowManager::class.java)
        val type = if (access != null) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                   else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        draw = DrawView(this, null)
        drawParams = params(WindowManager.LayoutParams.MATCH_PARENT, type)
        windows.addView(draw, drawParams)

        bar = LayoutInflater.from(ContextThemeWrapper(this, R.style.Theme_DrawPad))
            .inflate(R.layout.overlay_bar, null)
        barParams = params(WindowManager.LayoutParams.WRAP_CONTENT, type).apply {
            gravity = Gravity.TOP or Gravity.START
        }
        windows.addView(bar, barParams)
        wireBar()
    }

    private fun params(size: Int, type: Int) = WindowManager.LayoutParams(
        size, size, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    )

    @SuppressLint("ClickableViewAccessibility")
    private fun wireBar() {
        val panel = bar.findViewById<View>(R.id.obPanel)
        val bubble = bar.findViewById<View>(R.id.obBubble)
        bubble.setOnClickListener {
            panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // A drag on the bubble moves the whole bar and is not taken as a tap.
        val slop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var dragged = false
        bubble.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX - barParams.x
                    downY = e.rawY - barParams.y
                    dragged = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = (e.rawX - downX).toInt()
                    val y = (e.rawY - downY).toInt()
                    dragged = dragged || abs(x - barParams.x) + abs(y - barParams.y) > slop
                    if (dragged) {
                        barParams.x = x
                        barParams.y = y
                        windows.updateViewLayout(bar, barParams)
                    }
                }
            }
            dragged && e.actionMasked == MotionEvent.ACTION_UP
        }

        val mode = bar.findViewById<Button>(R.id.obMode)
        mode.setOnClickListener {
            // Passing through makes the canvas window untouchable, so touches reach the apps below.
            drawParams.flags = drawParams.flags xor WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            windows.updateViewLayout(draw, drawParams)
            val passing = drawParams.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0
            mode.setText(if (passing) R.string.ob_pass else R.string.ob_draw)
        }

        val color = bar.findViewById<View>(R.id.obColor)
        fun showColor() {
            draw.brushColor = MainActivity.palette[colorIndex]
            color.background = MainActivity.circle(this, draw.brushColor, false)
        }
        showColor()
        color.setOnClickListener {
            colorIndex = (colorIndex + 1) % MainActivity.palette.size
            if (draw.tool == DrawView.Tool.ERASER) draw.tool = DrawView.Tool.BRUSH
            showColor()
        }

        val size = bar.findViewById<Button>(R.id.obSize)
        fun showSize() {
            draw.brushWidth = WIDTHS[widthIndex].toFloat()
            size.text = getString(R.string.size_fmt, WIDTHS[widthIndex])
        }
        showSize()
        size.setOnClickListener {
            widthIndex = (widthIndex + 1) % WIDTHS.size
            showSize()
        }

        // Eraser and Move toggle back to the brush, as the bar has no brush button.
        bar.findViewById<View>(R.id.obEraser).setOnClickListener { toggle(DrawView.Tool.ERASER) }
        bar.findViewById<View>(R.id.obSelect).setOnClickListener { toggle(DrawView.Tool.SELECT) }

        bar.findViewById<View>(R.id.obText).setOnClickListener {
            InputActivity.start(this, InputActivity.ACTION_ASK_TEXT)
        }
        bar.findViewById<View>(R.id.obImage).setOnClickListener {
            InputActivity.start(this, InputActivity.ACTION_PICK_IMAGE)
        }
        bar.findViewById<View>(R.id.obUndo).setOnClickListener { draw.undo() }
        bar.findViewById<View>(R.id.obClear).setOnClickListener { draw.clearAll() }
        bar.findViewById<View>(R.id.obClose).setOnClickListener { stopSelf() }
    }

    private fun toggle(tool: DrawView.Tool) {
        draw.tool = if (draw.tool == tool) DrawView.Tool.BRUSH else tool
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_ADD_TEXT -> intent.getStringExtra("text")?.let {
                draw.addText(it, draw.brushColor, maxOf(24f, draw.brushWidth * 6f))
            }
            ACTION_ADD_IMAGE -> intent.data?.let {
                val bmp = Media.loadBitmap(this, it)
                if (bmp != null) draw.addImage(bmp)
                else Toast.makeText(this, R.string.image_failed, Toast.LENGTH_SHORT).show()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        windows.removeView(bar)
        windows.removeView(draw)
        running = false
        super.onDestroy()
    }

    companion object {
        /** True from onCreate until onDestroy. */
        var running = false

        const val ACTION_ADD_TEXT = "com.valdetra.drawpad.ADD_TEXT"
        const val ACTION_ADD_IMAGE = "com.valdetra.drawpad.ADD_IMAGE"
        private const val CHANNEL = "overlay"
        private val WIDTHS = intArrayOf(4, 8, 16, 32)
    }
}
