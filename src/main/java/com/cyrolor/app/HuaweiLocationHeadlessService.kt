/*
 * Builds a map from the start intent's location extras and hands it to the JavaScript task
 * HuaweiNearbyLocation, with a 30-second limit and permission to run while the app is in the
 * foreground.
 */
package com.cyrolor.app

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class HuaweiLocationHeadlessService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        if (intent == null) return null
        val location = Arguments.createMap().apply {
            putDouble("latitude", intent.getDoubleExtra("latitude", 0.0))
            putDouble("longitude", intent.getDoubleExtra("longitude", 0.0))
            // A missing accuracy becomes 10,000. A missing timestamp becomes the current time in
            // milliseconds.
            putDouble("accuracy", intent.getDoubleExtra("accuracy", 10_000.0))
            putDouble("timestamp", intent.getDoubleExtra("timestamp", System.currentTimeMillis().toDouble()))
        }
        return HeadlessJsTaskConfig("HuaweiNearbyLocation", location, 30_000, true)
    }
}
