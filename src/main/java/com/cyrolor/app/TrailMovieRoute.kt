/*
 * Turns an ordered list of movie stops into one road leg per consecutive pair by querying a
 * routing service. fetch picks car or foot for each pair. fetchLeg requests that leg and flattens
 * its step geometry into points with running distances. distanceMeters gives great-circle meters
 * for both steps. Every failure is an IllegalStateException that fetch does not catch, so one bad
 * leg aborts the whole list.
 */
package com.cyrolor.app

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object TrailMovieRoute {
    /** Address of the OSRM-style routing service; the start and the tests point it at this machine. */
    var serviceAddress = "https://routing.openstreetmap.de"

    /**
     * Returns stops.size - 1 legs in stop order, or none for fewer than two stops; the requests
     * run one at a time.
     */
    internal fun fetch(stops: List<MovieStop>): List<RoadLeg> =
        (1 until stops.size).map { index ->
            val from = stops[index - 1]
            val to = stops[index]
            val differentDistricts = from.district.trim()
                .let { first ->
                    val second = to.district.trim()
                    // Both trimmed names must be non-empty, so a blank district never forces car
                    // mode; case is ignored.
                    first.isNotEmpty() && second.isNotEmpty() && !first.equals(second, ignoreCase = true)
                }
            val distance = distanceMeters(
                RoutePoint(from.longitude, from.latitude),
                RoutePoint(to.longitude, to.latitude),
            )
            // Legs across districts or of at least 3 km are routed by car, the rest on foot.
            val car = differentDistricts || distance >= 3_000.0
            // Two stops 2,999 m apart in one district go on foot, while 3,000 m apart go by car.
            fetchLeg(from, to, car)
        }

    private fun fetchLeg(from: MovieStop, to: MovieStop, car: Boolean): RoadLeg {
        val coordinates = "${from.longitude},${from.latitude};${to.longitude},${to.latitude}"
        val service = if (car) "routed-car" else "routed-foot"
        // steps=true is needed because the points are read from step geometries; overview=false
        // leaves out the whole-route geometry.
        val url = URL(
            "$serviceAddress/$service/route/v1/driving/$coordinates" +
                "?steps=true&geometries=geojson&overview=false",
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 35_000
            setRequestProperty("User-Agent", "CyroLor-Android/0.2.79 (contact@mail.example)")
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Reading responseCode sends the request, and any status other than 200 throws before
            // the body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Yaya rotası alınamadı (${connection.responseCode}).")
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (json.optString("code") != "Ok") {
                throw IllegalStateException("Seçilen konumlar arasında yaya rotası bulunamadı.")
            }
            val leg = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs")
            if (leg.length() != 1) throw IllegalStateException("Rota durağı eksik geldi.")
            val steps = leg.getJSONObject(0).getJSONArray("steps")
            val points = mutableListOf<RoutePoint>()
            for (stepIndex in 0 until steps.length()) {
                val coordinates = steps.getJSONObject(stepIndex)
                    .getJSONObject("geometry")
                    .getJSONArray("coordinates")
                for (pointIndex in 0 until coordinates.length()) {
                    val value = coordinates.getJSONArray(pointIndex)
                    val point = RoutePoint(value.getDouble(0), value.getDouble(1))
                    // Drops a point equal to the one just added, as when a step starts where the
                    // previous one ended.
                    if (points.lastOrNull() != point) points.add(point)
                }
            }
            if (points.size < 2) throw IllegalStateException("Rota çizilemedi.")
            // Running length in meters up to each point, starting at 0: points 100 m and then 150
            // m apart give 0, 100, 250.
            val distances = DoubleArray(points.size)
            for (index in 1 until points.size) {
                distances[index] = distances[index - 1] + distanceMeters(points[index - 1], points[index])
            }
            // The negated test also rejects NaN, so legs of at most 1 m or with invalid
            // coordinates throw.
            if (!(distances.last() > 1.0)) throw IllegalStateException("Rota çok kısa.")
            return RoadLeg(points, distances, car)
        } finally {
            connection.disconnect()
        }
    }

    // Haversine distance in meters.
    private fun distanceMeters(first: RoutePoint, second: RoutePoint): Double {
        val latitudeOne = Math.toRadians(first.latitude)
        val latitudeTwo = Math.toRadians(second.latitude)
        val deltaLatitude = latitudeTwo - latitudeOne
        val deltaLongitude = Math.toRadians(second.longitude - first.longitude)
        val value = sin(deltaLatitude / 2).pow(2) +
            cos(latitudeOne) * cos(latitudeTwo) * sin(deltaLongitude / 2).pow(2)
        // 6,371,000 m is Earth's mean radius, so one degree of latitude comes to about 111,195 m.
        return 2 * 6_371_000 * asin(sqrt(value.coerceIn(0.0, 1.0)))
    }
}
