/*
 * Stores a polyline with its running distances and interpolates positions by the fraction of total
 * length travelled.
 */
package com.cyrolor.app

data class RoadLeg(
    val points: List<RoutePoint>,
    val cumulative: DoubleArray,
    val driving: Boolean,
) {
    /**
     * cumulative must be non-empty and ascending, with cumulative[i] paired with points[i].
     */
    val length = cumulative.last()

    // Interpolates the position at the given fraction of the leg's total length.
    fun pointAt(progress: Double): RoutePoint {
        val target = progress.coerceIn(0.0, 1.0) * length
        // A miss returns the insertion point, and the clamp keeps a previous point. For cumulative
        // [0,10,30] and progress 0.5, the target is 15, the index is 2 and local is 0.25.
        val index = cumulative.binarySearch(target).let { if (it >= 0) it else -it - 1 }
            .coerceIn(1, points.lastIndex)
        val from = index - 1
        val segmentLength = (cumulative[index] - cumulative[from]).coerceAtLeast(0.01)
        val local = (target - cumulative[from]) / segmentLength
        val start = points[from]; val end = points[index]
        return RoutePoint(
            start.longitude + (end.longitude - start.longitude) * local,
            start.latitude + (end.latitude - start.latitude) * local,
        )
    }
}
