package dev.telnotor.daak.console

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

/**
 * The console: plays JS's part for the app under Robolectric. It boots MainApplication, launches
 * MainActivity, takes the native modules from the host and runs a script of calls, one a line:
 * `Module.method arg…` with JSON literals as arguments (a bare word is a string). Each promise's
 * result or rejection is printed when it settles, and so is each event the app emits to JS.
 * Lines starting with # are comments; `wait MS` lets the app run for a while. Two consoles talk
 * through files: `save FILE` writes the last promise result there, and `<FILE>` in a line stands for
 * what another console saved to FILE (waited for, then taken away and kept).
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
  init { keystore.AndroidKeyStoreProvider.install() }
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host: ReactNativeHost = app.reactNativeHost

  init {
    host.reactContext.setJSModuleHandler(object : com.facebook.react.bridge.ReactContext.JSModuleHandler {
      override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
          if (method.name == "emit") say("event ${args[0]} ${show(args[1])}")
          null
        })
    })
  }

  fun run(script: String) {
    for (raw in script.lines()) {
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      out.println("> $line")
      try {
        runLine(line)
      } catch (error: Throwable) {
        say("error: ${error.message ?: error}")
      }
    }
    idle(200)
  }

  private fun runLine(line: String) {
    val head = line.substringBefore(' ')
    val rest = if (line.contains(' ')) line.substringAfter(' ') else ""
    if (head == "wait") return idle(rest.trim().toLong())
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
      values.add(promise)
      method.invoke(module, *values.toTypedArray())
      val started = System.currentTimeMillis()
      while (!promise.settled && System.currentTimeMillis() - started < WAIT_MS && !startedActivity()) idle(10)
    } else {
      say("$head returned ${show(method.invoke(module, *values.toTypedArray()))}")
    }
  }

  private val taken = mutableMapOf<File, String>()

  private fun taken(file: File): String = taken.getOrPut(file) {
    for (i in 0 until 1200) if (!file.exists()) Thread.sleep(100).also { idle(0) }
    file.readText().also { file.delete() }
  }

  private fun startedActivity(): Boolean =
    shadowOf(activity).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedActivity() != null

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

  private fun show(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    is WritableNativeMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    else -> value.toString()
  }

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
