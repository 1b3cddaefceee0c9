/*
 * A geographic position, stored with longitude first and latitude second.
 */
package com.cyrolor.app

data class RoutePoint(val longitude: Double, val latitude: Double)
