package dev.telnotor.daak.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import module.annotation.NativeModuleRegistration

import notify.NotifyStorage

import permissions.PermissionRequester
import permissions.PermissionResultListener

/**
 * Native module that posts the received/failed notifications and hands
 * notification taps back to JS.
 */
@NativeModuleRegistration(name = DaakNotifyModule.NAME)
class DaakNotifyModule(private val ctx: ReactApplicationContext) :
  NativeDaakNotifySpec(ctx) {

  /**
   * Set only while a permission request is in flight; the result listener takes and clears it so
   * each promise resolves once.
   */
  private var pendingPermission: Promise? = null

  init {
    // Shared across instances: the most recently created module becomes the emitter for
    // emitActionEvent.
    reactContext = ctx
  }

  override fun getName(): String = NAME

  /**
   * Only the instance that owns the shared `reactContext` clears it, so a
   * stale instance being torn down cannot drop a newer instance's reference.
   */
  override fun invalidate() {
    if (reactContext === ctx) {
      reactContext = null
      listenerCount = 0
    }
    super.invalidate()
  }

  override fun addListener(eventName: String) {
    listenerCount += 1
  }

  override fun removeListeners(count: Double) {
    // Clamped so extra removals cannot drive the shared count below zero.
    listenerCount = (listenerCount - count.toInt()).coerceAtLeast(0)
  }

  override fun post(
    id: String,
    title: String,
    body: String,
    category: String,
    payloadJson: String,
    promise: Promise,
  ) {
    // Disabled notifications resolve the same way as a successful post, so JS cannot tell them
    // apart.
    if (!notificationsEnabled()) {
      promise.resolve(null)
      return
    }

    // Only the exact category "daak.failed" uses the failure channel; any other value falls back
    // to CHANNEL.
    val channelId = channelFor(category)
    ensureChannel(channelId)

    val builder = NotificationCompat.Builder(ctx, channelId)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(openPending(id, payloadJson))
      .addAction(android.R.drawable.ic_menu_share, "Share", actionPending(id, ACTION_SHARE, payloadJson))

    // Show the first saved image as the large icon when it can be decoded.
    thumbnailOf(payloadJson)?.let { builder.setLargeIcon(it) }

    val notification: Notification = builder.build()

    // Posting is best-effort: a failure is only logged.
    try {
      // The notification id is id.hashCode(), so cancel must hash the same string to remove it.
      NotificationManagerCompat.from(ctx).notify(id.hashCode(), notification)
    } catch (error: Throwable) {
      Log.w("DaakNotify", "notify failed", error)
    }
    promise.resolve(null)
  }

  override fun cancel(id: String, promise: Promise) {
    NotificationManagerCompat.from(ctx).cancel(id.hashCode())
    promise.resolve(null)
  }

  override fun requestPermission(promise: Promise) {
    if (notificationsEnabled()) {
      promise.resolve(true)
      return
    }
    // Below API 33 there is no runtime notification permission to ask for, so a disabled state can
    // only change in system settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      promise.resolve(false)
      return
    }
    val activity = currentActivity
    // The request needs an activity that can route the result back to permissionListener.
    if (activity !is PermissionRequester) {
      promise.resolve(false)
      return
    }
    // One request at a time: a second one would take the slot the first one's answer resolves.
    if (pendingPermission != null) {
      promise.reject("E_BUSY", "a permission request is already in progress")
      return
    }
    pendingPermission = promise
    try {
      activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST, permissionListener)
    } catch (error: Throwable) {
      // Cleared first so a late listener callback cannot resolve a promise already resolved here.
      pendingPermission = null
      Log.w("DaakNotify", "requestPermissions failed", error)
      promise.resolve(false)
    }
  }

  override fun registerCategories(categoriesJson: String, promise: Promise) {
    // Make sure both channels exist, and reject a categories value that is
    // not a JSON array.
    ensureChannel(CHANNEL)
    ensureChannel(CHANNEL_FAILED)
    try {
      JSONArray(categoriesJson)
    } catch (error: Throwable) {
      promise.reject("E_NOTIFY", "categoriesJson is not a JSON array", error)
      return
    }
    promise.resolve(null)
  }

  override fun consumePendingAction(promise: Promise) {
    promise.resolve(NotifyStorage.takePendingAction(ctx))
  }

  override fun appInfo(promise: Promise) {
    try {
      // versionName may be null and becomes ""; build is the long version code as a string.
      val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      promise.resolve(
        JSONObject()
          .put("version", info.versionName ?: "")
          .put("build", PackageInfoCompat.getLongVersionCode(info).toString())
          .toString(),
      )
    } catch (error: Throwable) {
      promise.reject("E_APPINFO", error)
    }
  }

  private val permissionListener: PermissionResultListener =
    PermissionResultListener { _, _, grantResults ->
      val promise = pendingPermission
      pendingPermission = null
      if (promise != null) {
        // Granted only when a result came back and the first one is granted.
        promise.resolve(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      }
      true
    }

  companion object {
    const val NAME: String = "DaakNotify"

    const val CHANNEL: String = "daak.received"
    const val CHANNEL_FAILED: String = "daak.failed"

    const val ACTION_OPEN: String = "daak.open"
    const val ACTION_SHARE: String = "daak.share"
    const val ACTION_FOLDER: String = "daak.folder"

    const val EXTRA_ACTION: String = "dev.telnotor.daak.notify.action"
    const val EXTRA_ID: String = "dev.telnotor.daak.notify.id"
    const val EXTRA_PAYLOAD: String = "dev.telnotor.daak.notify.payload"

    private const val PERMISSION_REQUEST: Int = 3494

    /** The React context of the live JS runtime, or null when none is running. */
    @Volatile
    private var reactContext: ReactApplicationContext? = null

    /** Live `DaakNotifyEvent` subscriber count; 0 means no event is emitted. */
    @Volatile
    private var listenerCount: Int = 0

    /**
     * Emit `DaakNotifyEvent` to the JS runtime when it has listeners and a
     * live context. Returns false when the event was not handed over, so the
     * caller can queue it in [NotifyStorage] instead.
     */
    fun emitActionEvent(action: String, payload: String): Boolean {
      // Checked before the context so no JS module lookup happens while nothing listens.
      if (listenerCount <= 0) return false
      val context = reactContext ?: return false
      return try {
        context
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(
            "DaakNotifyEvent",
            Arguments.createMap().apply {
              putString("action", action)
              putString("payload", payload)
            },
          )
        true
      } catch (error: Throwable) {
        Log.w("DaakNotify", "cannot emit action event", error)
        false
      }
    }

    /** PendingIntent flags: FLAG_IMMUTABLE on API 31+, none before. */
    fun mutabilityFlag(): Int =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // API 31+ rejects a PendingIntent created without an explicit mutability flag.
        PendingIntent.FLAG_IMMUTABLE
      } else {
        0
      }

    /** The launch intent for the app's package, or null when it has none. */
    fun launchIntent(context: Context): Intent? =
      context.packageManager.getLaunchIntentForPackage(context.packageName)
  }

  private fun actionPending(id: String, action: String, payload: String): PendingIntent {
    val intent = Intent(ctx, NotificationActionReceiver::class.java).apply {
      setAction(action)
      putExtra(EXTRA_ACTION, action)
      putExtra(EXTRA_ID, id)
      putExtra(EXTRA_PAYLOAD, payload)
    }
    // Request codes differ per id and action so PendingIntents for one notification do not replace
    // each other.
    return PendingIntent.getBroadcast(ctx, "$id:$action".hashCode(), intent, mutabilityFlag())
  }

  private fun channelFor(category: String): String =
    if (category == "daak.failed") CHANNEL_FAILED else CHANNEL

  /** Decodes a downsampled bitmap from a file path or content:// Uri. */
  private fun decodeThumb(path: String): Bitmap? {
    val uri = if (path.startsWith("content://")) Uri.parse(path) else Uri.fromFile(File(path))
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // First pass reads only the dimensions; the stream is consumed, so the second decode reopens
    // the Uri.
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Bounds stay unset when the stream is missing or not a decodable image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val options = BitmapFactory.Options().apply {
      inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 512)
    }
    return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
  }

  private fun ensureChannel(channelId: String) {
    val manager = ctx.getSystemService(NotificationManager::class.java)!!
    // An existing channel is left untouched, keeping any settings the user changed.
    if (manager.getNotificationChannel(channelId) != null) return
    val name = if (channelId == CHANNEL_FAILED) "Send failures" else "Received files"
    manager.createNotificationChannel(
      NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT),
    )
  }

  private fun mimeFor(path: String): String? {
    if (path.startsWith("content://")) {
      return ctx.contentResolver.getType(Uri.parse(path))
    }
    // Lowercased with ROOT so "PHOTO.JPG" maps the same as "photo.jpg"; a path with no dot yields
    // an empty extension and no type.
    val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
  }

  private fun notificationsEnabled(): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

  private fun openPending(id: String, payload: String): PendingIntent {
    val intent = Intent(ctx, ShareTrampolineActivity::class.java).apply {
      setAction(ACTION_OPEN)
      putExtra(EXTRA_ACTION, ACTION_OPEN)
      putExtra(EXTRA_ID, id)
      putExtra(EXTRA_PAYLOAD, payload)
      // Needed because the activity is started from outside any activity task.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return PendingIntent.getActivity(ctx, "$id:$ACTION_OPEN".hashCode(), intent, mutabilityFlag())
  }

  /** Largest power-of-two sample size that keeps both sides at or above [target]. */
  private fun sampleSize(width: Int, height: Int, target: Int): Int {
    var size = 1
    while (true) {
      val next = size * 2
      // Example: 2000x1500 with target 512 gives 2, since 4 would make 1500/4 = 375; the decode is
      // then 1000x750.
      if (width / next < target || height / next < target) {
        return size
      }
      size = next
    }
  }

  private fun thumbnailOf(payloadJson: String): Bitmap? =
    try {
      val array = JSONObject(payloadJson).optJSONArray("savedPaths")
      // A missing "savedPaths" array yields an empty list and so no thumbnail.
      val paths = (0 until (array?.length() ?: 0)).mapNotNull { array?.optString(it, null) }
      val imagePath = paths.firstOrNull { mimeFor(it)?.startsWith("image/") == true }
      if (imagePath == null) null else decodeThumb(imagePath)
    } catch (error: Throwable) {
      Log.w("DaakNotify", "no thumbnail", error)
      null
    }
}
