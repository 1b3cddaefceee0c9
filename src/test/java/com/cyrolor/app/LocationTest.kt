/*
 * Drives the CyroLorLocation bridge from the JavaScript side and checks each effect against the
 * Robolectric location manager, service and process shadows. Every test starts with js.call, then
 * injects a fix, a provider state or a permission denial through a shadow, and then checks what
 * reached JavaScript as a result, an error code or a heard event. Calls that settle later are
 * pumped with JsSide.runUntil or JsSide.idle before anything is asserted. Background updates pass
 * through two services: the location service receives fixes, and it starts the headless service
 * that delivers them to the JS task.
 */
package com.cyrolor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess

class LocationTest : AppTest() {
  /**
   * A getter, so each use asks the current app for the service instead of holding one instance
   * across tests.
   */
  private val manager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Builds a fix at longitude 29.0 with accuracy 5. Tests tell fixes apart by time and latitude,
   * so only those vary.
   */
  private fun fix(provider: String, time: Long, latitude: Double = 41.0) = Location(provider).apply {
    this.latitude = latitude
    longitude = 29.0
    accuracy = 5f
    this.time = time
  }

  @Test
  fun currentPositionResolvesTheFirstFixAndStopsListening() {
    // waitMs = 0 returns the pending outcome before it settles, so the fix below arrives after the
    // request is already listening.
    val outcome = js.call("CyroLorLocation", "getCurrentPosition", 60_000.0, waitMs = 0)
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1_000))
    JsSide.runUntil { outcome.settled }
    val coords = (outcome.json as Map<*, *>)["coords"] as Map<*, *>
    assertEquals(41.0, coords["latitude"])
    assertEquals(5.0, coords["accuracy"])
    // The timestamp is the fix's time field, 1_000 ms, and it reaches JS as the double 1000.0.
    assertEquals(1_000.0, (outcome.json as Map<*, *>)["timestamp"])
    // Once the first fix resolves the request, no update listener may remain registered.
    assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty())
  }

  @Test
  fun currentPositionErrors() {
    // With providers on and no fix injected, the 50 ms limit runs out and the call rejects with
    // the timeout code.
    assertEquals("LOCATION_TIMEOUT", js.call("CyroLorLocation", "getCurrentPosition", 50.0).code)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    // With both providers off, the call fails at once with the general error code instead of
    // waiting out the 50 ms.
    assertEquals("LOCATION_ERROR", js.call("CyroLorLocation", "getCurrentPosition", 50.0).code)
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // Both providers are still off here, so a denial of both location permissions must be reported
    // ahead of the disabled-provider error.
    assertEquals("LOCATION_PERMISSION", js.call("CyroLorLocation", "getCurrentPosition", 50.0).code)
  }

  @Test
  fun lastKnownPositionIsTheNewestFix() {
    // With no cached fix from any provider, the call resolves to null and does not reject.
    assertNull(js.call("CyroLorLocation", "getLastKnownPosition").json)
    shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1_000, 40.0))
    // The network fix is newer (2_000 against 1_000), so it wins even though the other fix came
    // from GPS. Latitude 42.0 shows which one was picked.
    shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2_000, 42.0))
    val coords = (js.call("CyroLorLocation", "getLastKnownPosition").json as Map<*, *>)["coords"] as Map<*, *>
    assertEquals(42.0, coords["latitude"])
  }

  @Test
  fun watchEmitsUntilStoppedAndAReusedIdReplacesTheListener() {
    js.call("CyroLorLocation", "startWatch", 7.0, 100.0, 0.0)
    // The same watch id 7 is started twice. Only one event for the single fix below shows that the
    // second start replaced the first listener.
    js.call("CyroLorLocation", "startWatch", 7.0, 100.0, 0.0)
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1_000))
    JsSide.idle()
    assertEquals(1, js.heard.size)
    assertEquals("CyroLorLocationChanged", js.heard[0].name)
    // The watch id comes back to JS as the integer 7, although it was passed in as 7.0.
    assertEquals(7, (js.heard[0].payload as Map<*, *>)["watchId"])
    js.call("CyroLorLocation", "stopWatch", 7.0)
    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 2_000))
    JsSide.idle()
    // After stopWatch, a new fix adds nothing to what JS has heard.
    assertEquals(1, js.heard.size)
  }

  @Test
  fun backgroundUpdatesReachTheHeadlessTaskAtMostEvery12Seconds() {
    js.call("CyroLorLocation", "startBackgroundUpdates")
    val started = shadowOf(app).nextStartedService
    assertEquals(HuaweiLocationService::class.java.name, started.component!!.className)
    // The start intent is replayed into a real service instance so its foreground notification id
    // and channel can be checked.
    val service = Robolectric.buildService(HuaweiLocationService::class.java, started).create().startCommand(0, 1)
    assertEquals(4923, shadowOf(service.get()).lastForegroundNotificationId)
    assertEquals("cyrolor-huawei-location", shadowOf(service.get()).lastForegroundNotification.channelId)
    // Running is reported while the started service instance is alive.
    assertEquals(true, js.call("CyroLorLocation", "isBackgroundUpdatesRunning").value)

    shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1_000))
    JsSide.idle()
    // The first fix makes the location service start the headless service, which is then created
    // by hand to run the JS task.
    val task = shadowOf(app).nextStartedService
    Robolectric.buildService(HuaweiLocationHeadlessService::class.java, task).create().startCommand(0, 1)
    assertEquals("HuaweiNearbyLocation", js.heard.single { it.kind == "task" }.name)
    // The task event is the only thing heard so far, so index 0 is it, carrying the fix's
    // latitude.
    assertEquals(41.0, (js.heard[0].payload as Map<*, *>)["latitude"])
    // A wake lock is still held after the task starts.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 3_000))
    JsSide.idle()
    // A second fix only 2 000 ms later by fix time starts no second headless service.
    assertNull(shadowOf(app).nextStartedService)

    js.call("CyroLorLocation", "stopBackgroundUpdates")
    assertEquals(HuaweiLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // Stopping only requests the service stop. Running turns false once the instance is actually
    // destroyed.
    service.destroy()
    assertEquals(false, js.call("CyroLorLocation", "isBackgroundUpdatesRunning").value)
  }

  @Test
  fun verificationSmsIsSentWholeOrInParts() {
    js.call("CyroLorLocation", "sendVerificationSms", "+905551112233", "Kod 123456")
    // A 10-character text goes out as a single message.
    assertEquals("Kod 123456", shadowOf(app.getSystemService(android.telephony.SmsManager::class.java)).lastSentTextMessageParams.text)
    val long = "x".repeat(400)
    js.call("CyroLorLocation", "sendVerificationSms", "+905551112233", long)
    val parts = shadowOf(app.getSystemService(android.telephony.SmsManager::class.java)).lastSentMultipartTextMessageParams.parts
    // A 400-character text is split into parts that join back to exactly the original text.
    assertEquals(long, parts.joinToString(""))
    shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
    // Without SEND_SMS, the call rejects with its own code instead of attempting the send.
    assertEquals("SMS_PERMISSION", js.call("CyroLorLocation", "sendVerificationSms", "+90", "x").code)
  }

  @Test
  fun updateRestartGoesHomeRemovesTasksAndKillsTheProcess() {
    assertEquals("home-then-close-v4", js.call("CyroLorLocation", "getOtaRestartStrategy").value)
    // The module exports only the distribution constant.
    assertEquals(mapOf("distribution" to "google"), js.constants("CyroLorLocation"))
    // A null code means the promise resolved.
    assertNull(js.call("CyroLorLocation", "closeAppForUpdate").code)
    // The home intent is started from the live activity, and that activity is then finishing.
    assertTrue(shadowOf(screen.get()).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    assertTrue(screen.get().isFinishing)
    // The kill happens later, so the main looper is run for up to 5 000 ms until the process
    // shadow records it.
    JsSide.runUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) }
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }

  @Test
  fun exitToHomeFinishesAndNoActivityRejectsTheUpdateClose() {
    js.call("CyroLorLocation", "exitToHome")
    // exitToHome starts the home screen and finishes the activity, but it does not kill the
    // process.
    assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    assertTrue(screen.get().isFinishing)
    screen.pause().stop().destroy()
    assertEquals("OTA_CLOSE_ERROR", js.call("CyroLorLocation", "closeAppForUpdate").code)
    // With the activity destroyed, closeAppForUpdate rejects and the process is never killed.
    assertFalse(ShadowProcess.wasKilled(Process.myPid()))
  }
}
