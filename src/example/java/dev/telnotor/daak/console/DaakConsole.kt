package dev.telnotor.daak.console

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper

import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import dev.telnotor.daak.MainActivity
import dev.telnotor.daak.MainApplication
import dev.telnotor.daak.notify.ShareTrampolineActivity
import dev.telnotor.daak.share.ShareTargetActivity

import java.io.File
import java.io.PrintStream
import java.lang.reflect.Method
import java.lang.reflect.Proxy

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/**
 * The console: plays JS's part for the app under Robolectric. It boots MainApplication, launches
 * MainActivity, takes the native modules from the host and runs a script of calls, one a line:
 * `Module.method arg…` with JSON literals as arguments (a bare word is a string). Each promise's
 * result or rejection is printed when it settles, and so is each event the app emits to JS.
 * Lines starting with # are comments; `wait MS` lets the app run for a while. Two consoles talk
 * through files: `save FILE` writes the last promise result there, and `<FILE>` in a line stands for
 * what another console saved to FILE (waited for, then taken away and kept).
 *
 * As the system would: `notifications on|off` switches the app's notifications, `permission
 * granted|denied` answers the app's permission request, `tap ID [ACTION]` taps the notification
 * posted under ID (or its action whose intent action is ACTION), tells of each activity the tap
 * starts and runs the notification trampoline.
 *
 * `pick "PATH"…` answers the picker the app opened with those files (a tree picker with the one
 * folder), served by [FolderDocumentsProvider]; `pick` alone cancels it. `share {…}` hands
 * ShareTargetActivity what the share sheet would ("action" SEND or SEND_MULTIPLE, "type", "text",
 * "streams": files served by that provider or URIs, "device": a direct share's target, "shortcut": the
 * shortcut id the share sheet hands over for a direct share) and prints its toast; `started` prints
 * the activities the app started since. A viewer app is installed for VIEW of any type.
 * `scan "TEXT"` answers the QR scanner the app opened as if it had read TEXT; `scan` alone backs out.
 * `write "PATH" "TEXT"` puts a file there, as a received file would be; the media library is
 * [MediaStoreProvider].
 *
 * Started by `mvn -q -Pconsole test -Dconsole.script=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class DaakConsole {
  @Test
  fun run() {
    val script = System.getProperty("console.script").orEmpty()
    require(script.isNotEmpty()) { "give the script with -Dconsole.script=FILE" }
    Console(System.out).run(File(script).readText())
  }
}

class Console(private val out: PrintStream) {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host: ReactNativeHost = app.reactNativeHost
  private var pending: ConsolePromise? = null

  init {
    keystore.AndroidKeyStoreProvider.install()
    // A new app process starts with FileProvider's path cache empty; under Robolectric it would keep
    // the data dir of an earlier run.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
      .get(null) as MutableMap<*, *>).clear()
    FolderDocumentsProvider.register()
    // Another app installed on the device views files of any type.
    val viewer = ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
    shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
    // The device has room in its cache; Robolectric's file system reports none.
    ShadowStatFs.registerStats(app.cacheDir, 100_000, 100_000, 100_000)
    host.reactContext.setJSModuleHandler(object : com.facebook.react.bridge.ReactContext.JSModuleHandler {
      override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
          if (method.name == "emit") say("event ${args[0]} ${show(args[1])}")
          null
        })
    })
    MediaStoreProvider.register()
  }

  fun run(script: String) {
    for (raw in script.lines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      out.println("> $line")
      try {
        runLine(line)
      } catch (thrown: Throwable) {
        val error = (thrown as? java.lang.reflect.InvocationTargetException)?.targetException ?: thrown
        say("error: ${error.message ?: error}")
      }
    }
    idle(200)
  }

  private fun runLine(line: String) {
    val head = line.substringBefore(' ')
    val rest = if (line.contains(' ')) line.substringAfter(' ') else ""
    if (head == "wait") return idle(rest.trim().toLong())
    if (head == "notifications") return shadowOf(notificationManager()).setNotificationsEnabled(rest.trim() == "on")
    if (head == "permission") return answerPermission(rest.trim() == "granted")
    if (head == "tap") return tap(rest.substringBefore(' ').trim(), rest.substringAfter(' ', "").trim())
    if (head == "pick") return pick(parseArgs(rest).map { File(it as String).absoluteFile })
    if (head == "scan") return answer(parseArgs(rest).firstOrNull()?.let { Intent().putExtra("result", it as String) })
    if (head == "share") return share(JSONObject(rest))
    if (head == "started") return generateSequence { shadowOf(app).nextStartedActivity }.forEach { say("started ${describe(it)}") }
    if (head == "write") return parseArgs(rest).let { File(it[0] as String).apply { parentFile?.mkdirs() }.writeText(it[1] as String) }
    if (head == "save") return check(File("$rest.tmp").apply { writeText(last) }.renameTo(File(rest)))
    val moduleName = head.substringBefore('.')
    val methodName = head.substringAfter('.', "")
    val module = host.getNativeModule(moduleName) ?: return say("error: no module $moduleName")
    val args = parseArgs(rest.replace(Regex("<([^<>\\s]+)>")) { taken(File(it.groupValues[1])) })
    val method = module.javaClass.methods.firstOrNull { m ->
      m.name == methodName && m.parameterCount - (if (takesPromise(m)) 1 else 0) == args.size
    } ?: return say("error: $moduleName has no method $methodName taking ${args.size} argument(s)")
    val values = method.parameterTypes.take(args.size).mapIndexed { i, type -> convert(args[i], type) }.toMutableList<Any?>()
    if (takesPromise(method)) {
      val promise = ConsolePromise(head)
      pending = promise
      values.add(promise)
      method.invoke(module, *values.toTypedArray())
      val started = System.currentTimeMillis()
      while (!promise.settled && System.currentTimeMillis() - started < WAIT_MS && !startedActivity() && askedPermission() == null) idle(10)
      askedPermission()?.let { say("asked for ${it.requestedPermissions.joinToString()}") }
    } else {
      say("$head returned ${show(method.invoke(module, *values.toTypedArray()))}")
    }
  }

  private fun pick(files: List<File>) {
    val request = shadowOf(activity).peekNextStartedActivityForResult() ?: return say("error: no picker is open")
    val uris = if (request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) files.take(1).map(FolderDocumentsProvider::treeUri)
      else files.map(FolderDocumentsProvider::documentUri)
    val data = Intent().setData(uris.singleOrNull())
    if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    answer(data.takeIf { uris.isNotEmpty() })
  }

  /** Answers the activity the app started for a result: with data it is RESULT_OK, else cancelled. */
  private fun answer(data: Intent?) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return say("error: nothing waits for an answer")
    shadowOf(activity).nextStartedActivity // answered, so no longer waiting to be started
    shadowOf(activity).callOnActivityResult(request.requestCode, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    val started = System.currentTimeMillis()
    while (pending?.settled == false && System.currentTimeMillis() - started < WAIT_MS) idle(10)
  }

  private fun share(spec: JSONObject) {
    val intent = Intent("android.intent.action." + spec.optString("action", "SEND")).setClass(app, ShareTargetActivity::class.java)
    if (spec.has("type")) intent.type = spec.getString("type")
    if (spec.has("text")) intent.putExtra(Intent.EXTRA_TEXT, spec.getString("text"))
    if (spec.has("device")) intent.putExtra(ShareTargetActivity.EXTRA_TARGET_DEVICE, spec.getString("device"))
    if (spec.has("shortcut")) intent.putExtra(Intent.EXTRA_SHORTCUT_ID, spec.getString("shortcut"))
    val items = spec.optJSONArray("streams") ?: JSONArray()
    val streams = (0 until items.length()).map { items.getString(it) }
      .map { if (it.contains("://")) android.net.Uri.parse(it) else FolderDocumentsProvider.documentUri(File(it).absoluteFile) }
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(streams))
    else streams.firstOrNull()?.let { intent.putExtra(Intent.EXTRA_STREAM, it) }
    Robolectric.buildActivity(ShareTargetActivity::class.java, intent).setup()
    say("toast ${ShadowToast.getTextOfLatestToast()}")
  }

  private fun describe(intent: Intent): String =
    listOfNotNull(intent.action, intent.component?.shortClassName, intent.dataString, intent.type, "flags=0x" + Integer.toHexString(intent.flags))
      .joinToString(" ") + (intent.extras?.keySet()?.sorted()?.joinToString("") { key ->
        @Suppress("DEPRECATION") val value = intent.extras!!.get(key)
        " $key=" + if (value is Intent) "[${describe(value)}]" else value
      } ?: "")

  private val taken = mutableMapOf<File, String>()

  private fun taken(file: File): String = taken.getOrPut(file) {
    for (i in 0 until 1200) if (!file.exists()) Thread.sleep(100).also { idle(0) }
    file.readText().also { file.delete() }
  }

  private fun startedActivity(): Boolean =
    shadowOf(activity).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null

  private var answeredPermission: Any? = null

  private fun askedPermission() = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredPermission }

  private fun answerPermission(granted: Boolean) {
    val request = askedPermission() ?: return say("error: no permission request")
    answeredPermission = request
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    idle(10)
  }

  private fun notificationManager() = app.getSystemService(NotificationManager::class.java)

  private fun tap(id: String, action: String) {
    val notification = shadowOf(notificationManager()).getNotification(id.hashCode()) ?: return say("error: no notification $id")
    val pending = if (action.isEmpty()) notification.contentIntent
      else notification.actions.orEmpty().map { it.actionIntent }.firstOrNull { shadowOf(it).savedIntent.action == action }
    (pending ?: return say("error: notification $id has no action $action")).send()
    idle(10)
    // Starts the activities the tap started, the trampoline included, and tells of each.
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      val shared = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
      say("started ${intent.component?.className ?: intent.action}${shared?.let { " sharing $it" }.orEmpty()}")
      if (intent.component?.className == ShareTrampolineActivity::class.java.name) {
        Robolectric.buildActivity(ShareTrampolineActivity::class.java, intent).create()
      }
    }
  }

  private fun takesPromise(m: Method) = m.parameterTypes.lastOrNull() == Promise::class.java

  private fun parseArgs(text: String): List<Any?> {
    val tokener = JSONTokener(text)
    val args = mutableListOf<Any?>()
    while (tokener.more()) {
      if (tokener.nextClean() == 0.toChar()) break
      tokener.back()
      val value = tokener.nextValue()
      args.add(if (value == JSONObject.NULL) null else value)
    }
    return args
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value == null -> null
    type == String::class.java -> if (value is String) value else value.toString()
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    type == ReadableArray::class.java -> WritableNativeArray().also { array ->
      val items = value as JSONArray
      for (i in 0 until items.length()) {
        val item = items.get(i)
        if (item is Number) array.pushDouble(item.toDouble()) else array.pushString(item.toString())
      }
    }
    else -> value
  }

  /** Lets the app's main thread and its background work run for this long. */
  fun idle(ms: Long) {
    val until = System.currentTimeMillis() + ms
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    } while (System.currentTimeMillis() < until)
  }

  // JSON as JS would print it: org.json's escaped slashes are put back.
  private fun show(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    is WritableNativeMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    else -> value.toString()
  }.replace("\\/", "/")

  @Volatile private var last = "null"

  @Synchronized
  private fun say(text: String) = out.println(text)

  private inner class ConsolePromise(private val call: String) : Promise {
    @Volatile var settled = false

    private fun settle(text: String) {
      if (settled) return say("$call settled twice: $text")
      settled = true
      say(text)
    }

    override fun resolve(value: Any?) = settle("$call resolved ${show(value).also { last = it }}")

    override fun reject(code: String, message: String?) = settle("$call rejected $code ${message.orEmpty()}")

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message ?: throwable?.toString())

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  companion object {
    private const val WAIT_MS = 15_000L
  }
}
