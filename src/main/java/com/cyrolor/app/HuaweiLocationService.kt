/*
 * Runs a foreground service that listens for GPS and network location updates and forwards
 * throttled fixes to HuaweiLocationHeadlessService for the JavaScript side. Creation sets a
 * running flag in shared preferences, posts the persistent notification and then registers for
 * updates. Destruction unregisters and clears the flag. lastDispatch is the only state shared
 * between callbacks, and all callbacks arrive on the main looper.
 */
package com.cyrolor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.facebook.react.HeadlessJsTaskService

class HuaweiLocationService : Service(), LocationListener {
    private lateinit var manager: LocationManager
    /**
     * Time in milliseconds of the last forwarded fix. Its starting value of zero lets the first
     * fix through.
     */
    private var lastDispatch: Long = 0

    override fun onCreate() {
        super.onCreate()
        manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        getSharedPreferences("cyrolor_location", MODE_PRIVATE).edit().putBoolean("running", true).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notifications.createNotificationChannel(NotificationChannel("cyrolor-huawei-location", "Sesini Bırak konum hizmeti", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, "cyrolor-huawei-location")
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_brand_icon))
            .setContentTitle("Sesini Bırak bildirimleri etkin")
            .setContentText("Yeni bildirimler kontrol ediliyor.")
            .setOngoing(true)
            .build()
        // Promotes the service to the foreground before any updates are requested; 4923 is the id
        // the ongoing notification is posted under.
        startForeground(4923, notification)
        startLocationUpdates()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * All setup happens in onCreate, so extra start commands change nothing. START_STICKY asks the
     * system to recreate the service after it is killed, which runs onCreate again and registers
     * updates again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun startLocationUpdates() {
        val permitted =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Without either permission no updates are registered, and the service stays in the
        // foreground with nothing to report.
        if (!permitted) return

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Both providers may be registered at once, each with a 15-second minimum interval and
            // a 10-metre minimum distance, so fixes from the two can arrive close together.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000, 10f, this, Looper.getMainLooper())
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15_000, 10f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        val now = System.currentTimeMillis()
        // Hand at most one location to the JS task every 12 seconds.
        if (now - lastDispatch < 12_000) return
        // Example: a GPS fix at 0 s is sent. A network fix at 3 s is dropped. The next GPS fix at
        // 15 s passes, because 15,000 ≥ 12,000.
        lastDispatch = now
        val task = Intent(this, HuaweiLocationHeadlessService::class.java).apply {
            putExtra("latitude", location.latitude)
            putExtra("longitude", location.longitude)
            putExtra("accuracy", location.accuracy.toDouble())
            putExtra("timestamp", location.time.toDouble())
        }
        startService(task)
        // Takes the shared headless-task wake lock so the device stays awake until the JavaScript
        // task starts.
        HeadlessJsTaskService.acquireWakeLockNow(this)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onDestroy() {
        manager.removeUpdates(this)
        getSharedPreferences("cyrolor_location", MODE_PRIVATE).edit().putBoolean("running", false).apply()
        super.onDestroy()
    }
}
