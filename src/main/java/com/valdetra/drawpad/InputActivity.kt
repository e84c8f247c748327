package com.valdetra.drawpad

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Invisible activity used only to collect input that needs an Activity:
 * picking an image from the gallery (needs an Activity Result) and typing
 * text (shows a dialog).
 *
 * The result is always sent to [OverlayService] via an intent with a
 * specific action.
 */
class InputActivity : AppCompatActivity() {

    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            // Keep read access to the picked image if the provider allows it.
            try {
                // Runs before the intent is sent so the service may still read the image once this
                // activity is gone.
                contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: SecurityException) {
                // Not every provider grants persistable access.
            }
            send(OverlayService.ACTION_ADD_IMAGE) { it.data = uri }
        }
        // Finishes whether or not an image was picked, so a cancelled picker leaves nothing on
        // screen.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fully transparent, zero-chrome window.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Asks for the keyboard so it opens together with the text dialog.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )

        // Any other action, including a null intent or ACTION_ASK_TEXT, shows the text dialog.
        when (intent?.action) {
            ACTION_PICK_IMAGE -> pickImage.launch("image/*")
            else -> askForText()
        }
    }

    private fun askForText() {
        val input = EditText(this).apply {
            hint = getString(R.string.text_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(48, 32, 48, 32)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.text_title)
            .setView(input)
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(R.string.text_add) { _, _ ->
                val text = input.text.toString()
                // Blank input sends nothing, but the activity still finishes.
                if (text.isNotBlank()) {
                    send(OverlayService.ACTION_ADD_TEXT) { it.putExtra("text", text) }
                }
                finish()
            }
            .setOnCancelListener { finish() }
            .show()
    }

    /** Delivers the collected input to the overlay service. */
    private fun send(action: String, fill: (Intent) -> Unit) {
        val intent = Intent(this, OverlayService::class.java).setAction(action)
        fill(intent)
        // Lets the service read the image uri in data. For text intents it has no effect.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // On Android 8 and later, a service started this way must call startForeground soon after.
        ContextCompat.startForegroundService(this, intent)
    }

    override fun finish() {
        super.finish()
        // Don't animate: this screen must be completely invisible.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        const val ACTION_PICK_IMAGE = "com.valdetra.drawpad.PICK_IMAGE"
        const val ACTION_ASK_TEXT = "com.valdetra.drawpad.ASK_TEXT"

        fun start(context: Context, action: String) {
            context.startActivity(
                Intent(context, InputActivity::class.java)
                    .setAction(action)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }
}
