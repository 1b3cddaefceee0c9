package com.cyrolor.app

import java.io.File

/**
 * One stop: longitude before latitude, a caption and district, and two optional narration files,
 * each paired with its own duration.
 */
internal data class MovieStop(
    val id: String,
    val longitude: Double,
    val latitude: Double,
    val caption: String,
    val district: String,
    val narrationFile: File?,
    val narrationDuration: Double,
    val travelNarrationFile: File?,
    val travelNarrationDuration: Double,
)
