/*
 * Groups a nickname, gender, subtitle and a list of stops into one immutable value.
 */
package com.cyrolor.app

internal data class MovieSpec(
    val nickname: String,
    val gender: String,
    val stops: List<MovieStop>,
    val subtitle: String,
)
