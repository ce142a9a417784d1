package dev.telnotor.daak.share

import android.content.ClipData
import android.content.ClipboardManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.json.JSONObject

/**
 * DaakSystemShare: the share sheet, the document picker and the share inbox as DaakShare has them,
 * plus copying text to the clipboard.
 */
class DaakSystemShareModule(
  private val ctx: ReactApplicationContext,
) : NativeDaakSystemShareSpec(ctx) {
  private val share = DaakShareModule(ctx)

  /** The payload is {"text", "paths", "mime"}, as DaakShare.present takes them. */
  override fun share(payloadJson: String, promise: Promise) {
    // A payload that is not valid JSON rejects with E_SHARE and returns before DaakShare is
    // reached.
    val payload = try {
      JSONObject(payloadJson)
    } catch (t: Throwable) {
      return promise.reject("E_SHARE", "the share payload is not valid")
    }
    val paths = payload.optJSONArray("paths")?.let { array ->
      Arguments.createArray().apply { for (i in 0 until array.length()) pushString(array.getString(i)) }
    }
    // optString gives "" for a missing key, and ifEmpty turns that into null. So absent and empty
    // text or mime both reach present as null, while a missing "paths" stays null as well.
    share.present(payload.optString("text").ifEmpty { null }, paths, payload.optString("mime").ifEmpty { null }, promise)
  }

  override fun pickDocuments(allowMultiple: Boolean, promise: Promise) = share.pickDocuments(allowMultiple, promise)

  override fun copyText(text: String, promise: Promise) {
    ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("text", text))
    promise.resolve(null)
  }

  override fun takePendingFiles(promise: Promise) = share.consumePendingInbox(promise)

  override fun addListener(eventName: String) = Unit

  override fun removeListeners(count: Double) = Unit
}
