/*
 * Gives JavaScript access to state kept in the SharedPreferences file named by
 * `PanicVolumeAccessibilityService`. JavaScript can read and set an armed flag and take a pending
 * trigger id. It can also check whether that accessibility service is enabled in secure settings
 * and open the settings screen where the user turns it on.
 */
package com.cyrolor.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CyroLorPanicKeyModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "CyroLorPanicKey"

    @ReactMethod
    fun isAccessibilityServiceEnabled(promise: Promise) = promise.resolve(isServiceEnabled())

    @ReactMethod
    fun isArmed(promise: Promise) {
        promise.resolve(context.getSharedPreferences(PanicVolumeAccessibilityService.PREFS, Context.MODE_PRIVATE)
            .getBoolean(PanicVolumeAccessibilityService.PREF_ARMED, false))
    }

    @ReactMethod
    fun setArmed(enabled: Boolean) {
        context.getSharedPreferences(PanicVolumeAccessibilityService.PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(PanicVolumeAccessibilityService.PREF_ARMED, enabled).apply()
    }

    @ReactMethod
    fun consumePendingTrigger(promise: Promise) {
        val preferences = context.getSharedPreferences(PanicVolumeAccessibilityService.PREFS, Context.MODE_PRIVATE)
        val id = preferences.getLong(PanicVolumeAccessibilityService.PREF_PENDING_TRIGGER_ID, 0L)
        // An id of zero or less, including an absent key, means there is no pending trigger.
        if (id <= 0L) {
            promise.resolve(null)
            return
        }
        // The synchronous commit removes the id before the promise resolves, so a later call does
        // not see it again. The id is sent as a string, so JavaScript numbers cannot lose
        // precision on large longs.
        preferences.edit().remove(PanicVolumeAccessibilityService.PREF_PENDING_TRIGGER_ID).commit()
        promise.resolve(id.toString())
    }

    @ReactMethod
    fun openAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the accessibility settings screen cannot be started, the general settings screen
        // opens instead.
        try { context.startActivity(intent) } catch (_: Exception) {
            context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun isServiceEnabled(): Boolean {
        // The setting is a colon-separated list of "package/class" names, so the flattened
        // component name is matched case-insensitively. A null setting means the service is not
        // enabled.
        val expected = ComponentName(context, PanicVolumeAccessibilityService::class.java).flattenToString()
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        return enabled.split(':').any { it.equals(expected, ignoreCase = true) }
    }
}
