package dev.telnotor.daak.share

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import dev.telnotor.daak.MainActivity
import dev.telnotor.daak.shortcuts.DirectShareShortcuts.SHORTCUT_ID_PREFIX
import share.react.ShareInbox
import java.io.File
import java.io.IOException

/**
 * Landing site for the system intent filters. Stages what was shared into the
 * inbox, then hands off to [MainActivity] and finishes immediately.
 *
 * A direct-share SEND carries a target device id, or a shortcut id naming one; that one
 * also stages an intent send.
 */
class ShareTargetActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // True once anything at all was queued; this decides which toast is shown.
    var staged = false
    var sendStaged = false
    // Any staging failure is logged, and the toast and hand-off still happen.
    runCatching {
      when (intent?.action) {
        Intent.ACTION_SEND ->
          sendStaged = stageSingle(intent) { staged = true }
        Intent.ACTION_SEND_MULTIPLE -> {
          sendStaged = stageMultiple(intent) { staged = true }
        }
      }
    }.onFailure { Log.w("ShareTarget", "share staging failed", it) }
    finishWithToast(sendStaged, staged)
  }

  /** Returns whether this was a direct-share send to a target device. */
  private fun stageSingle(intent: Intent, onStaged: () -> Unit): Boolean {
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
    val stream = getStreamUri(intent)
    // A direct share picked in the share sheet names the device only in its shortcut id.
    val targetDevice = intent.getStringExtra(EXTRA_TARGET_DEVICE)
      ?: intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)?.takeIf { it.startsWith(SHORTCUT_ID_PREFIX) }?.removePrefix(SHORTCUT_ID_PREFIX)
    // A direct share sends its text with the intent send, not as a separate text item.
    if (!targetDevice.isNullOrEmpty()) {
      // Direct share: stage the content and the send intent together.
      if (stream != null) {
        stageUri(stream, intent.type)
        onStaged()
      }
      // Queued even without a stream, so a text-only direct share still counts as staged.
      ShareInbox.INSTANCE.enqueueIntentSend(this, targetDevice, text)
      onStaged()
      return true
    }
    if (!text.isNullOrEmpty()) {
      ShareInbox.INSTANCE.enqueueText(this, text)
      onStaged()
    }
    if (stream != null) {
      stageUri(stream, intent.type)
      onStaged()
    }
    return false
  }

  private fun stageMultiple(intent: Intent, onStaged: () -> Unit): Boolean {
    intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf(String::isNotEmpty)?.let {
      ShareInbox.INSTANCE.enqueueText(this, it)
      onStaged()
    }
    // Each URI is staged on its own; one unreadable item does not stop the rest.
    getStreamUris(intent).forEach { uri -> runCatching { stageUri(uri, intent.type) }.onSuccess { onStaged() } }
    return false
  }

  private fun finishWithToast(sendStaged: Boolean, staged: Boolean) {
    val message = when {
      // Shown only when nothing at all was queued.
      !staged -> "Couldn't read the shared content"
      sendStaged -> "Queued for send in Daak"
      else -> "Queued in Daak"
    }
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    startActivity(Intent(this, MainActivity::class.java).apply {
      action = Intent.ACTION_MAIN
      addCategory(Intent.CATEGORY_LAUNCHER)
      // An existing MainActivity is brought forward instead of stacking a new one.
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    })
    finish()
  }

  private fun stageUri(uri: Uri, mime: String?) {
    // Checked before copying, so nothing from this app's own storage or providers reaches the
    // inbox.
    if (!isFromOutsideApp(uri)) {
      throw IOException("the shared item could not be read")
    }
    val copy = ShareInbox.INSTANCE.copyUriToInbox(this, uri)
    ShareInbox.INSTANCE.enqueueFile(this, copy, mime)
  }

  // Shared items must come from the sending app, not from this app's own storage or providers.
  private fun isFromOutsideApp(uri: Uri): Boolean = when (uri.scheme) {
    ContentResolver.SCHEME_CONTENT -> {
      val authority = uri.authority
      authority != null &&
        packageManager.resolveContentProvider(authority, 0)?.packageName != packageName
    }
    ContentResolver.SCHEME_FILE -> {
      val path = uri.path
      path != null &&
        !File(path).canonicalFile.startsWith(File(applicationInfo.dataDir).canonicalFile)
    }
    else -> false
  }

  @Suppress("DEPRECATION")
  private fun getStreamUri(intent: Intent): Uri? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      // On Android 13 and later the typed getter is used; older releases only have the untyped
      // one.
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    else
      intent.getParcelableExtra(Intent.EXTRA_STREAM)

  @Suppress("DEPRECATION")
  private fun getStreamUris(intent: Intent): List<Uri> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
    else
      intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: emptyList()

  companion object {
    // Set only on a direct-share SEND; when present and not empty, stageSingle also queues an
    // intent send.
    const val EXTRA_TARGET_DEVICE = "daak.target_device"
  }
}
