package com.cyrolor.app

/**
 * File-private: visible only within this file.
 */
private data class MoviePhase(
    val index: Int,
    val local: Double,
    val travel: Double,
    val hold: Double,
    val travelling: Boolean,
)
