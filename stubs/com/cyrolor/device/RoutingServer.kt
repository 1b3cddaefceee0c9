/*
 * Stand-in for the public OSRM-style routing service that TrailMovieRoute calls: a small HTTP
 * server on 127.0.0.1 answering /{routed-car|routed-foot}/route/v1/driving/{lon,lat;lon,lat}
 * with one route of one leg whose steps follow the straight line between the asked points.
 */
package com.cyrolor.device

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class RoutingServer : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val address: String
    get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val match = Regex("^/routed-(car|foot)/route/v1/driving/([^/?]+)$").find(exchange.requestURI.path)
      val points = match?.groupValues?.get(2)?.split(';')?.map { pair -> pair.split(',').map(String::toDouble) }
      val (status, body) = if (points == null || points.size != 2 || points.any { it.size != 2 }) {
        400 to JSONObject().put("code", "InvalidUrl")
      } else {
        200 to JSONObject().put("code", "Ok").put("routes", JSONArray().put(JSONObject().put("legs", JSONArray().put(
          JSONObject().put("steps", steps(points[0], points[1])),
        ))))
      }
      val bytes = body.toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
  }

  /** The straight line from one point to the other, cut into steps of two points each. */
  private fun steps(from: List<Double>, to: List<Double>): JSONArray {
    val count = 8
    fun at(index: Int) = JSONArray().put(from[0] + (to[0] - from[0]) * index / count).put(from[1] + (to[1] - from[1]) * index / count)
    return JSONArray((0 until count).map { index ->
      JSONObject().put("geometry", JSONObject().put("coordinates", JSONArray().put(at(index)).put(at(index + 1))))
    })
  }

  override fun close() = server.stop(0)
}
