/*
 * Exposes device location, background tracking control, SMS sending and app-exit helpers to React
 * Native JavaScript as promise-returning methods. One-shot fixes and watches both go through
 * requestUpdates, which subscribes one listener to every enabled provider on the main looper. Each
 * fix is converted by locationMap. Watches are kept in a shared map keyed by the JS-supplied id,
 * so stopWatch, a replacing startWatch and invalidate can unregister them, and their fixes reach
 * JS as "CyroLorLocationChanged" events. The location entry points check permission first and
 * reject the promise instead of throwing.
 */
package com.cyrolor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class CyroLorLocationModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  /**
   * Active watch listeners keyed by the truncated watch id; each entry stays registered with the
   * manager until stopWatch, a replacing startWatch or invalidate removes it.
   */
  private val listeners = ConcurrentHashMap<Int, LocationListener>()

  override fun getName(): String = "CyroLorLocation"

  override fun getConstants(): Map<String, Any> {
    return mapOf("distribution" to "google")
  }

  /**
   * Either fine or coarse permission is enough to pass.
   */
  private fun hasPermission(): Boolean =
    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

  /**
   * Builds the position shape sent to JS; a missing altitude, bearing, speed or vertical accuracy
   * is reported as 0.0 rather than omitted.
   */
  private fun locationMap(location: Location): WritableMap = Arguments.createMap().apply {
    // Location.time is epoch milliseconds, passed through as a double.
    putDouble("timestamp", location.time.toDouble())
    // isMock exists only from API 31; older versions use the deprecated provider flag.
    putBoolean("mocked", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      location.isMock
    } else {
      @Suppress("DEPRECATION") location.isFromMockProvider
    })
    putMap("coords", Arguments.createMap().apply {
      putDouble("latitude", location.latitude)
      putDouble("longitude", location.longitude)
      putDouble("altitude", if (location.hasAltitude()) location.altitude else 0.0)
      putDouble("accuracy", location.accuracy.toDouble())
      // Vertical accuracy exists only from API 26, so older devices always report 0.0.
      putDouble("altitudeAccuracy", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
        location.verticalAccuracyMeters.toDouble()
      } else {
        0.0
      })
      putDouble("heading", if (location.hasBearing()) location.bearing.toDouble() else 0.0)
      putDouble("speed", if (location.hasSpeed()) location.speed.toDouble() else 0.0)
    })
  }

  /**
   * Registers the same listener with GPS and network when each is enabled, so the caller receives
   * fixes from whichever reports. It throws SecurityException without permission and
   * IllegalStateException when neither provider is on; callers catch both.
   */
  private fun requestUpdates(listener: LocationListener, interval: Long, distance: Float) {
    if (!hasPermission()) throw SecurityException("Konum izni gerekli")
    var registered = false

    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      manager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        interval,
        distance,
        listener,
        Looper.getMainLooper()
      )
      registered = true
    }

    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      manager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER,
        interval,
        distance,
        listener,
        Looper.getMainLooper()
      )
      registered = true
    }

    if (!registered) {
      throw IllegalStateException("GPS veya ağ konumu kapalı.")
    }
  }

  @ReactMethod
  fun getCurrentPosition(timeoutMs: Double, promise: Promise) {
    if (!hasPermission()) {
      promise.reject("LOCATION_PERMISSION", "Konum izni gerekli.")
      return
    }

    // Guards against settling the promise twice (first fix vs. timeout)
    val finished = AtomicBoolean(false)
    lateinit var listener: LocationListener
    // The listener is lateinit so the lambda can refer to itself and unregister after the first
    // fix.
    listener = LocationListener { location ->
      if (finished.compareAndSet(false, true)) {
        manager.removeUpdates(listener)
        promise.resolve(locationMap(location))
      }
    }

    try {
      requestUpdates(listener, 0L, 0f)
      // The timeout runs on the main looper, like the listener callbacks; 10000.0 from JS becomes
      // 10000 ms, and a fractional part is truncated.
      Handler(Looper.getMainLooper()).postDelayed({
        if (finished.compareAndSet(false, true)) {
          manager.removeUpdates(listener)
          promise.reject("LOCATION_TIMEOUT", "Konum ölçümü zaman aşımına uğradı.")
        }
      }, timeoutMs.toLong())
    } catch (error: Throwable) {
      // Removes any provider that was registered before the failure, then rejects with the thrown
      // message.
      manager.removeUpdates(listener)
      promise.reject("LOCATION_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun getLastKnownPosition(promise: Promise) {
    if (!hasPermission()) {
      promise.reject("LOCATION_PERMISSION", "Konum izni gerekli.")
      return
    }

    try {
      // Picks the newest cached fix by time among the providers present in allProviders; if none
      // has a cached fix, the promise resolves null.
      val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull {
          if (manager.allProviders.contains(it)) manager.getLastKnownLocation(it) else null
        }
        .maxByOrNull { it.time }

      if (best == null) {
        promise.resolve(null)
      } else {
        promise.resolve(locationMap(best))
      }
    } catch (error: Throwable) {
      promise.reject("LOCATION_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun startWatch(watchId: Double, intervalMs: Double, distanceM: Double, promise: Promise) {
    if (!hasPermission()) {
      promise.reject("LOCATION_PERMISSION", "Konum izni gerekli.")
      return
    }

    // The JS number is truncated to an Int key, so 3.7 and 3.2 both address watch 3.
    val id = watchId.toInt()
    val listener = LocationListener { location ->
      val event = Arguments.createMap().apply {
        putInt("watchId", id)
        putMap("location", locationMap(location))
      }
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("CyroLorLocationChanged", event)
    }

    try {
      // Starting a watch with an id that is already in use unregisters the old listener first, so
      // only the newest one emits for that id.
      listeners.remove(id)?.let(manager::removeUpdates)
      listeners[id] = listener
      // The interval has a floor of 500 ms (100.0 becomes 500) and a negative distance is clamped
      // to 0.
      requestUpdates(listener, intervalMs.toLong().coerceAtLeast(500L), distanceM.toFloat().coerceAtLeast(0f))
      promise.resolve(null)
    } catch (error: Throwable) {
      // GPS may already be registered when the network request throws, so unregister it too.
      listeners.remove(id)?.let(manager::removeUpdates)
      promise.reject("LOCATION_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun stopWatch(watchId: Double, promise: Promise) {
    // An unknown id is a no-op and still resolves.
    listeners.remove(watchId.toInt())?.let(manager::removeUpdates)
    promise.resolve(null)
  }

  @ReactMethod
  fun startBackgroundUpdates(promise: Promise) {
    if (!hasPermission()) {
      promise.reject("LOCATION_PERMISSION", "Konum izni gerekli.")
      return
    }

    // Resolves once the start is requested, not once the service is actually running.
    ContextCompat.startForegroundService(
      context,
      Intent(context, HuaweiLocationService::class.java)
    )
    promise.resolve(null)
  }

  @ReactMethod
  fun stopBackgroundUpdates(promise: Promise) {
    context.stopService(Intent(context, HuaweiLocationService::class.java))
    promise.resolve(null)
  }

  @ReactMethod
  fun isBackgroundUpdatesRunning(promise: Promise) {
    // Answers from the persisted "running" flag, defaulting to false, rather than by querying the
    // service.
    promise.resolve(
      context.getSharedPreferences("cyrolor_location", Context.MODE_PRIVATE)
        .getBoolean("running", false)
    )
  }

  @ReactMethod
  fun sendVerificationSms(destination: String, body: String, promise: Promise) {
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject("SMS_PERMISSION", "SMS gönderme izni gerekli.")
      return
    }

    try {
      // SmsManager is a system service from API 31. Older versions use the default instance.
      val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // The !! throws if the service is unavailable; the catch below turns that into a
        // rejection.
        context.getSystemService(SmsManager::class.java)!!
      } else {
        @Suppress("DEPRECATION") SmsManager.getDefault()
      }
      // divideMessage splits the body into parts that fit one message; more than one part needs
      // the multipart send.
      val parts = smsManager.divideMessage(body)
      if (parts.size > 1) {
        smsManager.sendMultipartTextMessage(destination, null, parts, null, null)
      } else {
        smsManager.sendTextMessage(destination, null, body, null, null)
      }
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("SMS_SEND_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun getOtaRestartStrategy(promise: Promise) {
    // Returns a fixed strategy identifier that JS can compare against.
    promise.resolve("home-then-close-v4")
  }

  @ReactMethod
  fun closeAppForUpdate(promise: Promise) {
    // Activity work is posted to the main thread; the promise rejects when no activity is in the
    // foreground.
    Handler(Looper.getMainLooper()).post {
      try {
        val activity = context.currentActivity
          ?: throw IllegalStateException("Uygulama ön planda değil.")
        OtaAppCloser.close(activity)
        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("OTA_CLOSE_ERROR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun exitToHome(promise: Promise) {
    // Starts the home screen before resolving, then finishes the current task if an activity
    // exists. Without an activity, only the home launch happens.
    Handler(Looper.getMainLooper()).post {
      try {
        val activity = context.currentActivity
        val home = Intent(Intent.ACTION_MAIN).apply {
          addCategory(Intent.CATEGORY_HOME)
          // NEW_TASK is required because the activity is started from a non-activity context.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(home)
        promise.resolve(null)
        activity?.finishAndRemoveTask()
      } catch (error: Throwable) {
        promise.reject("EXIT_TO_HOME_ERROR", error.message, error)
      }
    }
  }

  // Required by the JS event emitter; nothing to track natively
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  /**
   * Unregisters every watch listener when the module is torn down, then clears the map so no stale
   * entries remain.
   */
  override fun invalidate() {
    listeners.values.forEach(manager::removeUpdates)
    listeners.clear()
    super.invalidate()
  }
}
