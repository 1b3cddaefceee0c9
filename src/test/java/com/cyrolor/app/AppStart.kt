package com.cyrolor.app

import com.facebook.react.ReactHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start: Robolectric creates MainApplication and launches MainActivity; then this is the
 * app's JS side, reading `Module.method [json args]` calls from standard input, one a line.
 */
class AppStart : AppTest() {
  @Test
  fun run() {
    app.reactHost.jsSide = ReactHost.JsSide { kind, name, payload -> println("$kind $name ${json(JsSide.plain(payload))}") }
    generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
      val call = line.substringBefore(' ')
      val args = line.substringAfter(' ', "[]").let(::JSONArray)
      runCatching {
        val (module, method) = call.split('.', limit = 2)
        if (method == "constants") {
          println("constants ${json(JsSide.plain(js.constants(module)))}")
        } else {
          val outcome = js.call(module, method, *(0 until args.length()).map(args::get).toTypedArray(), waitMs = 10 * 60_000)
          println(if (outcome.code == null) "resolve ${json(outcome.json)}" else "reject ${outcome.code} ${outcome.message}")
        }
      }.onFailure { println("error $call ${it.cause ?: it}") }
      System.out.flush()
    }
    screen.pause().stop().destroy()
  }

  private fun json(value: Any?): String = when (value) {
    null -> "null"
    is String -> JSONObject.quote(value)
    is Map<*, *> -> JSONObject(value).toString()
    is List<*> -> JSONArray(value).toString()
    else -> value.toString()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      exitProcess(if (JUnitCore.runClasses(AppStart::class.java).wasSuccessful()) 0 else 1)
    }
  }
}
