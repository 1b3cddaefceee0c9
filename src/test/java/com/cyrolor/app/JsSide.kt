package com.cyrolor.app

import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The app's JS side, for the tests and the start: calls @ReactMethods by module name, hears events and tasks. */
class JsSide(private val host: ReactHost) {
  data class Heard(val kind: String, val name: String, val payload: Any?)

  class Outcome : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) = settle(value, null, null)

    override fun reject(code: String, message: String?) = settle(null, code, message)

    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)

    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

    private fun settle(value: Any?, code: String?, message: String?) {
      check(!settled) { "settled twice" }
      this.value = value
      this.code = code
      this.message = message
      settled = true
    }

    /** The resolved value as plain maps, lists and JSON. */
    val json: Any?
      get() = plain(value)
  }

  val heard = mutableListOf<Heard>()

  init {
    host.jsSide = ReactHost.JsSide { kind, name, payload -> heard += Heard(kind, name, plain(payload)) }
  }

  fun constants(module: String) = (host.modules.getValue(module) as ReactContextBaseJavaModule).getConstants()

  /** Calls Module.method with the arguments, then runs the main looper until the promise settles. */
  fun call(module: String, method: String, vararg args: Any?, waitMs: Long = 30_000): Outcome {
    val target = host.modules.getValue(module)
    val function = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val outcome = Outcome()
    val values = function.parameterTypes.mapIndexed { index, type ->
      if (type == Promise::class.java) outcome else bridged(args[index], type)
    }
    function.invoke(target, *values.toTypedArray())
    if (function.parameterTypes.lastOrNull() != Promise::class.java) outcome.settled = true
    runUntil(waitMs) { outcome.settled }
    return outcome
  }

  companion object {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun runUntil(waitMs: Long = 30_000, done: () -> Boolean) {
      val looper = shadowOf(Looper.getMainLooper())
      val deadline = System.currentTimeMillis() + waitMs
      looper.idle()
      while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(5)
        looper.idleFor(Duration.ofMillis(5))
      }
    }

    fun bridged(value: Any?, type: Class<*>): Any? = when {
      value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.java) -> value.toDouble()
      value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.java) -> value.toInt()
      value is JSONObject -> bridged(value.toMap(), type)
      value is JSONArray -> bridged(value.toList(), type)
      value is Map<*, *> -> JavaOnlyMap(value.entries.associate { (k, v) -> k.toString() to bridged(v, Any::class.java) }.toMutableMap())
      value is List<*> -> JavaOnlyArray(value.map { bridged(it, Any::class.java) })
      value == JSONObject.NULL -> null
      else -> value
    }

    fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> plain(value.toHashMap())
      is ReadableArray -> plain(value.toArrayList())
      is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to plain(v) }
      is List<*> -> value.map(::plain)
      else -> value
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { opt(it) }

    private fun JSONArray.toList(): List<Any?> = (0 until length()).map { opt(it) }
  }
}
