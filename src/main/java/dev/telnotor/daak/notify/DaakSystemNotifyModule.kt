package dev.telnotor.daak.notify

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

import org.json.JSONObject

/**
 * DaakSystemNotify: posts one notification described by a single JSON payload
 * (id, title, body, category and the saved paths) the way DaakNotify.post does.
 */
class DaakSystemNotifyModule(ctx: ReactApplicationContext) : NativeDaakSystemNotifySpec(ctx) {

  private val notifyModule = DaakNotifyModule(ctx)

  // This module emits no events.
  override fun addListener(eventName: String) {}

  override fun removeListeners(count: Double) {}

  override fun notify(payloadJson: String, promise: Promise) {
    val payload = try {
      JSONObject(payloadJson)
    } catch (error: Throwable) {
      promise.reject("E_NOTIFY", "payloadJson is not a JSON object", error)
      return
    }
    notifyModule.post(
      payload.optString("id"),
      payload.optString("title"),
      payload.optString("body"),
      payload.optString("category"),
      payloadJson,
      promise,
    )
  }

  override fun appInfo(promise: Promise) = notifyModule.appInfo(promise)
}
