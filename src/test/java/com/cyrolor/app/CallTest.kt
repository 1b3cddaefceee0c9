package com.cyrolor.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class CallTest : AppTest() {
  private val callId = UUID.randomUUID().toString()
  private val conversationId = UUID.randomUUID().toString()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /** A data message as FCM hands it to the service. */
  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(IncomingCallMessagingService::class.java).create().get()
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
  }

  private fun call(vararg extra: Pair<String, String>) =
    push("type" to "voice-call", "callId" to callId, "conversationId" to conversationId, "callerName" to "A".repeat(100), *extra)

  private fun link(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

  @Test
  fun ringingCallIsReplacedByTheMissedCall() {
    call()
    val ringing = notifications.getNotification(callId.hashCode())
    assertEquals("incoming-calls-v2-ring-vibrate-named", ringing.channelId)
    assertEquals("Gelen sesli arama", ringing.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("A".repeat(80) + " seni arıyor", ringing.extras.getString(Notification.EXTRA_TEXT))
    assertNotNull(ringing.fullScreenIntent)
    assertEquals(35_000, ringing.timeoutAfter)
    assertEquals(Uri.parse("cyrolor://voice-call/$callId?conversationId=$conversationId"), link(ringing).data)
    assertEquals(MainActivity::class.java.name, link(ringing).component!!.className)
    assertEquals(false, js.call("CyroLorCallUi", "isCallerHiddenOnLockScreen").value)

    push("type" to "voice-call-missed", "callId" to callId, "conversationId" to conversationId, "callerName" to "Ada")
    val missed = notifications.getNotification(callId.hashCode())
    assertEquals("incoming-calls-missed-v1-named", missed.channelId)
    assertEquals("Ada seni aradı", missed.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(1, notifications.size())
    js.call("CyroLorCallUi", "dismissCallNotification", callId)
    assertEquals(0, notifications.size())
  }

  @Test
  fun channelsFollowRingVibrateQuietAndPrivacy() {
    call("ring" to "0", "vibrate" to "0", "showCallerOnLockScreen" to "0")
    val silent = notifications.getNotification(callId.hashCode())
    assertEquals("incoming-calls-v2-silent-still-private", silent.channelId)
    assertEquals("Biri seni arıyor", silent.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(true, js.call("CyroLorCallUi", "isCallerHiddenOnLockScreen").value)
    call("quiet" to "1", "callType" to "VIDEO")
    val quiet = notifications.getNotification(callId.hashCode())
    assertEquals("incoming-calls-quiet-v1-named", quiet.channelId)
    assertEquals("Sessiz görüntülü arama", quiet.extras.getString(Notification.EXTRA_TITLE))
    assertNull(quiet.fullScreenIntent)
  }

  @Test
  fun invalidIdsAndMissingPermissionPostNothing() {
    push("type" to "voice-call", "callId" to "123", "conversationId" to conversationId)
    push("type" to "voice-call-missed", "callId" to callId, "conversationId" to "x")
    push("type" to "safety-fullscreen", "timerId" to "x")
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    call()
    assertEquals(0, notifications.size())
  }

  @Test
  fun safetyAlarmIsPostedAndResolved() {
    val timerId = UUID.randomUUID().toString()
    push("type" to "safety-fullscreen", "timerId" to timerId, "senderName" to "Ayşe Kaya")
    val alarm = notifications.getNotification("safety-fullscreen-$timerId".hashCode())
    assertEquals("safety-emergency-fullscreen-v1", alarm.channelId)
    assertNotNull(alarm.fullScreenIntent)
    val route = link(alarm).data!!
    assertEquals("cyrolor://safety-alert/$timerId", route.buildUpon().clearQuery().build().toString())
    assertEquals("safety-alert", route.getQueryParameter("type"))
    assertEquals("Ayşe Kaya", route.getQueryParameter("ownerName"))
    push("type" to "safety-fullscreen", "timerId" to timerId, "originalType" to "safety-resolved")
    assertEquals(0, notifications.size())
  }

  @Test
  fun otherTypesGoToExpo() {
    push("type" to "chat-message", "body" to "selam")
    assertEquals(listOf(JsSide.Heard("event", "onDidReceiveNotification", mapOf("type" to "chat-message", "body" to "selam"))), js.heard)
    assertEquals(0, notifications.size())
  }

  @Test
  fun callAndSafetyLinksShowOverTheLockScreenUntilCleared() {
    val safety = Robolectric.buildActivity(MainActivity::class.java,
      Intent(Intent.ACTION_VIEW, Uri.parse("cyrolor://safety-alert/$callId?type=safety-alert"))).setup().get()
    assertTrue(shadowOf(safety).showWhenLocked)
    screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cyrolor://voice-call/$callId")))
    screen.resume()
    assertTrue(shadowOf(screen.get()).turnScreenOn)
    js.call("CyroLorCallUi", "clearIncomingCallPresentation")
    assertFalse(shadowOf(screen.get()).showWhenLocked)
    assertFalse(shadowOf(screen.get()).turnScreenOn)
    assertEquals(0, screen.get().window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
