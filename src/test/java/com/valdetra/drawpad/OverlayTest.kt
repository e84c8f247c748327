package com.valdetra.drawpad

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Drawing over the screen: the Screen button, the overlay's windows and bar, InputActivity, full coverage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun forget() {
        OverlayService.running = false
        DrawAccessibilityService.instance = null
    }

    /** The overlay's windows, canvas first, then the bar. */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun canvas() = windows()[0] as DrawView
    private fun tap(id: Int) = windows()[1].findViewById<View>(id).performClick()
    private fun text(id: Int) = windows()[1].findViewById<TextView>(id).text.toString()

    @Test
    fun screenButtonAsksStartsAndStopsOverlay() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = main.get().findViewById<TextView>(R.id.btnScreen)
        screen.performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        val asked = shadowOf(main.get()).peekNextStartedActivityForResult().intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main.get()).receiveResult(asked, Activity.RESULT_CANCELED, null)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.overlay_started), ShadowToast.getTextOfLatestToast())

        screen.performClick() // not running yet: full coverage is offered first
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)
        screen.performClick()
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = Robolectric.buildService(OverlayService::class.java).create()
        main.pause().resume()
        assertEquals("Stop screen" to app.getColor(R.color.accent), screen.text.toString() to screen.currentTextColor)
        screen.performClick()
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        main.pause().resume()
        assertEquals("Screen" to app.getColor(R.color.onChrome), screen.text.toString() to screen.currentTextColor)
    }

    @Test
    fun overlayWindowsAndBarActOnCanvas() {
        val service = Robolectric.buildService(OverlayService::class.java).create().get()
        assertTrue(OverlayService.running)
        val note = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.ob_note_title), note.extras.getString(Notification.EXTRA_TITLE))
        val params = canvas().layoutParams as LayoutParams
        assertEquals(LayoutParams.TYPE_APPLICATION_OVERLAY to LayoutParams.MATCH_PARENT, params.type to params.width)

        val panel = windows()[1].findViewById<View>(R.id.obPanel)
        tap(R.id.obBubble)
        assertEquals(View.VISIBLE, panel.visibility)
        drag(windows()[1].findViewById(R.id.obBubble), 10f, 10f, 60f, 80f) // moves the bar, no tap
        assertEquals(50 to 70, (windows()[1].layoutParams as LayoutParams).let { it.x to it.y })
        assertEquals(View.VISIBLE, panel.visibility)

        tap(R.id.obMode)
        assertEquals("Pass", text(R.id.obMode))
        assertTrue(params.flags and LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        tap(R.id.obMode)
        assertEquals(0, params.flags and LayoutParams.FLAG_NOT_TOUCHABLE)

        tap(R.id.obColor)
        tap(R.id.obSize)
        assertEquals("Size 16", text(R.id.obSize))
        drag(canvas(), 10f, 10f, 50f, 10f)
        assertEquals(16, canvas().exportBitmap()!!.height)
        assertEquals(MainActivity.palette[1], canvas().exportBitmap()!!.getPixel(20, 8))

        tap(R.id.obEraser)
        assertEquals(DrawView.Tool.ERASER, canvas().tool)
        tap(R.id.obSelect)
        assertEquals(DrawView.Tool.SELECT, canvas().tool)
        tap(R.id.obSelect)
        assertEquals(DrawView.Tool.BRUSH, canvas().tool)
        tap(R.id.obUndo)
        assertTrue(canvas().isEmpty())
        drag(canvas(), 10f, 10f, 50f, 10f)
        tap(R.id.obClear)
        assertTrue(canvas().isEmpty())
        tap(R.id.obClose)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun textFromInputActivityLandsOnOverlay() {
        val service = Robolectric.buildService(OverlayService::class.java).create()
        tap(R.id.obText)
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(InputActivity.ACTION_ASK_TEXT, ask.action)
        val input = Robolectric.buildActivity(InputActivity::class.java, ask).setup().get()
        answer("Hi")
        assertTrue(input.isFinishing)
        val sent = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_ADD_TEXT to "Hi", sent.action to sent.getStringExtra("text"))
        service.withIntent(sent).startCommand(0, 1)
        assertEquals(56f, canvas().exportBitmap()!!.height.toFloat(), 4f) // size 48 from width 8

        Robolectric.buildActivity(InputActivity::class.java, ask).setup()
        answer("  ")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pickedImageReachesOverlayOrFails() {
        val service = Robolectric.buildService(OverlayService::class.java).create()
        tap(R.id.obImage)
        val input = Robolectric.buildActivity(InputActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pick = shadowOf(input).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", pick.action to pick.type)
        val uri = pngFile(40, 30, Color.RED)
        shadowOf(input).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(input.isFinishing)
        val sent = shadowOf(app).nextStartedService
        assertEquals(OverlayService.ACTION_ADD_IMAGE to uri, sent.action to sent.data)
        service.withIntent(sent).startCommand(0, 1)
        val placed = canvas().exportBitmap()!!
        assertEquals(40 to 30, placed.width to placed.height)
        assertEquals(Color.RED, placed.getPixel(20, 15))

        service.withIntent(Intent(OverlayService.ACTION_ADD_IMAGE, Uri.parse("file:///missing.png"))).startCommand(0, 2)
        assertEquals(app.getString(R.string.image_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectedAccessibilityServiceCoversSystemBars() {
        val access = Robolectric.buildService(DrawAccessibilityService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(access)
        assertSame(access, DrawAccessibilityService.instance)
        Robolectric.buildService(OverlayService::class.java).create()
        assertEquals(
            listOf(LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, LayoutParams.TYPE_ACCESSIBILITY_OVERLAY),
            windows().map { (it.layoutParams as LayoutParams).type }
        )
        access.onUnbind(null)
        assertNull(DrawAccessibilityService.instance)
    }
}
