package com.cyrolor.app

/**
 * File-private. Longitude comes before latitude, unlike the usual order.
 */
private data class MovieCamera(
    val longitude: Double,
    val latitude: Double,
    val zoom: Double,
    val tilt: Double,
    val bearing: Double,
)
