package dev.telnotor.daak.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import notify.NotifyStorage

/**
 * Receives notification action broadcasts. An open action is emitted to JS,
 * or queued in [NotifyStorage] when JS cannot take it; every known action then
 * brings the app up through [ShareTrampolineActivity].
 */
class NotificationActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Intents without an action extra are ignored.
    val action = intent.getStringExtra(DaakNotifyModule.EXTRA_ACTION) ?: return
    if (action !in ACTIONS) return
    // Defaults to "{}" so later parsing sees an empty object, not a missing payload.
    val payload = intent.getStringExtra(DaakNotifyModule.EXTRA_PAYLOAD) ?: "{}"
    val id = intent.getStringExtra(DaakNotifyModule.EXTRA_ID).orEmpty()

    val isOpen = action == DaakNotifyModule.ACTION_OPEN
    if (isOpen) {
      val emitted = DaakNotifyModule.emitActionEvent(action, payload)
      // Queued so JS can pick it up through consumePendingAction once it is running.
      if (!emitted) {
        NotifyStorage.storePendingAction(context, action, payload)
      }
    }

    try {
      val launch = Intent(context, ShareTrampolineActivity::class.java).apply {
        // An open action was handed over above, so the trampoline is not given it to hand over again.
        if (!isOpen) putExtra(DaakNotifyModule.EXTRA_ACTION, action)
        putExtra(DaakNotifyModule.EXTRA_ID, id)
        putExtra(DaakNotifyModule.EXTRA_PAYLOAD, payload)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(launch)
    } catch (error: Throwable) {
      // Failing to start the activity is only logged; the queued action stays stored.
      Log.w("DaakNotify", "cannot bring the app up for $id", error)
    }
  }

  companion object {
    private val ACTIONS = setOf(
      DaakNotifyModule.ACTION_OPEN, DaakNotifyModule.ACTION_SHARE, DaakNotifyModule.ACTION_FOLDER,
    )
  }
}
