package dev.telnotor.daak.notify

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File

import org.json.JSONObject

import notify.NotifyStorage

/**
 * Trampoline for notification taps: an open action is emitted to JS (or
 * queued), the app's launch activity is brought up, and a share action then
 * offers the saved files in the share chooser on top of it.
 */
class ShareTrampolineActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing payload parses as an empty object and gives no share paths.
    val payload = intent?.getStringExtra(DaakNotifyModule.EXTRA_PAYLOAD) ?: "{}"
    val action = intent?.getStringExtra(DaakNotifyModule.EXTRA_ACTION) ?: ""

    val sharePaths = parseSavedPaths(payload)

    // Deliver the open action if the runtime can receive it, else queue it.
    if (
      action == DaakNotifyModule.ACTION_OPEN &&
      !DaakNotifyModule.emitActionEvent(action, payload)
    ) {
      NotifyStorage.storePendingAction(this, action, payload)
    }

    // Without a launch activity there is nothing to bring up, so the trampoline just finishes.
    val launch = DaakNotifyModule.launchIntent(this)
    if (launch == null) {
      Log.w("DaakNotify", "no launch intent; dropping the trampoline")
      finish()
      return
    }
    // CLEAR_TOP brings an existing instance forward instead of stacking another.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Started before the chooser, so the chooser opens on top of the app instead of being cleared.
    startActivity(launch)

    if (action == DaakNotifyModule.ACTION_SHARE && sharePaths.isNotEmpty()) {
      try {
        // Failures here, including FileProvider rejecting a path, only skip the chooser; the app
        // has launched already.
        startActivity(buildShareChooser(sharePaths))
      } catch (error: Throwable) {
        Log.w("DaakNotify", "cannot build the chooser", error)
      }
    }

    finish()
  }

  /** Builds a chooser that shares the given paths or content Uris. */
  private fun buildShareChooser(paths: List<String>): Intent {
    val uris = ArrayList<Uri>(paths.size)
    for (path in paths) {
      if (path.startsWith("content://")) {
        uris.add(Uri.parse(path))
        continue
      }
      val file = File(path)
      // Missing files are skipped; if none remain, ACTION_SEND goes out with no stream.
      if (file.exists()) {
        uris.add(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
      }
    }
    // One shared MIME type when all items agree, else a wildcard.
    val type = uris.map { contentResolver.getType(it) }.distinct().singleOrNull() ?: "*/*"

    val send = if (uris.size > 1) {
      Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        setType(type)
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
      }
    } else {
      Intent(Intent.ACTION_SEND).apply {
        setType(type)
        if (uris.size == 1) {
          putExtra(Intent.EXTRA_STREAM, uris[0])
        }
      }
    }
    // The read grant covers the Uris in clip data, so every shared Uri is also put there.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val first = uris.firstOrNull()
    if (first != null) {
      val clip = ClipData.newRawUri(null, first)
      for (uri in uris.drop(1)) {
        clip.addItem(ClipData.Item(uri))
      }
      send.clipData = clip
    }
    return Intent.createChooser(send, "Share via")
  }

  private fun parseSavedPaths(payload: String): List<String> =
    try {
      val array = JSONObject(payload).optJSONArray("savedPaths")
      if (array == null) {
        emptyList()
      } else {
        val paths = ArrayList<String>(array.length())
        for (index in 0 until array.length()) {
          array.optString(index, null)?.let { paths.add(it) }
        }
        // Drop empty entries.
        paths.filter { it.isNotEmpty() }
      }
    } catch (error: Throwable) {
      Log.w("DaakNotify", "unreadable notification payload", error)
      emptyList()
    }
}
