/*
 * Holds a rendered trail movie's total duration and two lists of narration start times.
 */
package com.cyrolor.app

data class TrailMovieRenderResult(
    val duration: Double,
    val narrationStarts: List<Double>,
    val travelNarrationStarts: List<Double>,
)
