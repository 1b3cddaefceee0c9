package com.cyrolor.app

import android.graphics.Bitmap
import android.graphics.PointF

/**
 * File-private. Bitmap is compared by reference in equals.
 */
private data class MovieSnapshot(
    val bitmap: Bitmap,
    val points: List<PointF>,
    val road: List<PointF>,
)
