/*
 * Extends the Expo Firebase messaging service so that some data messages become native
 * notifications without waiting for JavaScript. onMessageReceived routes on the type field.
 * safety-fullscreen goes to showSafetyAlarm, voice-call-missed and voice-call build call
 * notifications inline, and every other type goes to the parent. Ids from the payload must parse
 * as UUIDs before they reach a deep link or a notification. Notifications for one call share the
 * id callId.hashCode(), so a missed-call notification replaces the ringing one for the same call.
 */
package com.cyrolor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.util.UUID

class IncomingCallMessagingService : ExpoFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Safety alarms are checked first and never reach the parent handling.
        if (message.data["type"] == "safety-fullscreen") {
            showSafetyAlarm(message.data)
            return
        }

        if (message.data["type"] == "voice-call-missed") {
            val callId = message.data["callId"] ?: return
            try {
                // A malformed callId drops the message silently before any link is built from it.
                UUID.fromString(callId)
            } catch (e: IllegalArgumentException) {
                return
            }
            // Only the exact string 0 hides the caller. A missing field or any other value shows
            // the name on the lock screen.
            val hideCallerOnLockScreen = message.data["showCallerOnLockScreen"] == "0"
            val lockScreenVisibility = if (hideCallerOnLockScreen) {
                NotificationCompat.VISIBILITY_PRIVATE
            } else {
                NotificationCompat.VISIBILITY_PUBLIC
            }
            val conversationId = message.data["conversationId"] ?: return
            // The suffix is computed only after conversationId parses as a UUID, so an invalid id
            // returns before any channel is created.
            val privacySuffix = try {
                UUID.fromString(conversationId)
                if (hideCallerOnLockScreen) "private" else "named"
            } catch (e: IllegalArgumentException) {
                return
            }
            // Example: a hidden caller yields incoming-calls-missed-v1-private. This channel has
            // low importance with sound and vibration off, so a missed call never rings.
            val channelId = "incoming-calls-missed-v1-$privacySuffix"
            val notificationManager = getSystemService(NotificationManager::class.java)
            val deepLink = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("cyrolor://voice-call/$callId?conversationId=$conversationId"),
                this,
                MainActivity::class.java,
            ).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // The request code callId.hashCode() keeps one pending intent per call, and
            // FLAG_UPDATE_CURRENT refreshes its contents when the same call is notified again.
            val pending = PendingIntent.getActivity(
                this,
                callId.hashCode(),
                deepLink,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        "Cevapsız SesApp aramaları",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        setSound(null, null)
                        enableVibration(false)
                        lockscreenVisibility = lockScreenVisibility
                    },
                )
            }
            // When the caller is hidden, the generic text is used even on an unlocked device.
            // Otherwise the caller name is cut to 80 characters.
            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_brand_icon))
                .setContentTitle("Cevapsız sesli arama")
                .setContentText(
                    if (hideCallerOnLockScreen) {
                        "Biri seni aradı"
                    } else {
                        "${(message.data["callerName"] ?: "Biri").take(80)} seni aradı"
                    },
                )
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(lockScreenVisibility)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // Below Android 13 no runtime permission is checked. From Android 13 on, the
            // notification is dropped without the grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Posting under callId.hashCode() replaces any incoming-call notification already
                // shown for the same call.
                notificationManager.notify(callId.hashCode(), notification)
            }
            return
        }
        // Types other than the three handled here are passed unchanged to the parent
        // implementation.
        if (message.data["type"] != "voice-call") {
            super.onMessageReceived(message)
            return
        }

        val callId = message.data["callId"] ?: return
        val conversationId = message.data["conversationId"] ?: return
        // Both ids must parse as UUIDs. If either one fails, the whole message is dropped.
        try {
            UUID.fromString(callId)
            UUID.fromString(conversationId)
        } catch (e: IllegalArgumentException) {
            return
        }

        val notificationManager = getSystemService(NotificationManager::class.java)
        val quietCall = message.data["quiet"] == "1"
        val isVideoCall = message.data["callType"] == "VIDEO"
        // quiet=1 turns off both ring and vibrate. Otherwise each stays on unless its own field is
        // exactly 0.
        val ringEnabled = !quietCall && message.data["ring"] != "0"
        val vibrateEnabled = !quietCall && message.data["vibrate"] != "0"
        val hideCallerOnLockScreen = message.data["showCallerOnLockScreen"] == "0"
        val lockScreenVisibility = if (hideCallerOnLockScreen) {
            NotificationCompat.VISIBILITY_PRIVATE
        } else {
            NotificationCompat.VISIBILITY_PUBLIC
        }
        // Each incoming call overwrites this stored flag with its own lock-screen choice.
        getSharedPreferences("sesapp-call-privacy", MODE_PRIVATE)
            .edit()
            .putBoolean("hide-caller-on-lockscreen", hideCallerOnLockScreen)
            .apply()
        // Example: ring on, vibrate off and caller shown give incoming-calls-v2-ring-still-named.
        // A quiet call with a hidden caller gives incoming-calls-quiet-v1-private.
        val privacySuffix = if (hideCallerOnLockScreen) "private" else "named"
        // Channel settings are fixed once created, so each sound/vibration/privacy combination gets its own channel.
        val channelId = if (quietCall) {
            "incoming-calls-quiet-v1-$privacySuffix"
        } else {
            "incoming-calls-v2-${if (ringEnabled) "ring" else "silent"}-${if (vibrateEnabled) "vibrate" else "still"}-$privacySuffix"
        }
        // Quiet calls get low importance, so they appear without sound or heads-up. Other calls
        // get high importance so they can pop up and ring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    if (quietCall) "Sessiz saat aramaları" else "Gelen aramalar",
                    if (quietCall) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "SesApp gelen arama ekranı"
                    this.lockscreenVisibility = lockScreenVisibility
                    // The default ringtone plays with ringtone usage only when ringing is enabled.
                    // A null sound leaves the channel silent.
                    setSound(
                        if (ringEnabled) android.provider.Settings.System.DEFAULT_RINGTONE_URI else null,
                        if (ringEnabled) {
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                        } else {
                            null
                        },
                    )
                    enableVibration(vibrateEnabled)
                },
            )
        }

        val deepLink = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("cyrolor://voice-call/$callId?conversationId=$conversationId"),
            this,
            MainActivity::class.java,
        ).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pending = PendingIntent.getActivity(
            this,
            callId.hashCode(),
            deepLink,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A missing name falls back to the default text, and long names are cut to 80 characters.
        val caller = (message.data["callerName"] ?: "Biri").take(80)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_brand_icon))
            .setContentTitle(if (quietCall) "Sessiz ${if (isVideoCall) "görüntülü" else "sesli"} arama" else "Gelen ${if (isVideoCall) "görüntülü" else "sesli"} arama")
            .setContentText(if (hideCallerOnLockScreen) "Biri seni arıyor" else "$caller seni arıyor")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(if (quietCall) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX)
            .setVisibility(lockScreenVisibility)
            .setContentIntent(pending)
            .setOngoing(!quietCall)
            .setAutoCancel(quietCall)
        // Ringing calls launch the call screen full-screen and are withdrawn after 35 seconds.
        // Quiet calls stay an ordinary entry that clears when tapped.
        if (!quietCall) {
            builder.setFullScreenIntent(pending, true).setTimeoutAfter(35_000)
        }
        // Before Android 8 there are no channels, so sound and vibration are set on the
        // notification itself. The pattern waits 0 ms, vibrates 300, pauses 300 and vibrates 300.
        // The lone 0 gives no vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder
                .setSound(if (ringEnabled) android.provider.Settings.System.DEFAULT_RINGTONE_URI else null)
                .setVibrate(if (vibrateEnabled) longArrayOf(0, 300, 300, 300) else longArrayOf(0))
        }
        val notification = builder.build()
        // When posting is refused here, the privacy flag and the channel have already been written
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationManager.notify(callId.hashCode(), notification)
    }

    /**
     * Posts or withdraws a full-screen alarm for one safety timer. The alarm is keyed by timerId
     * so that a later resolved message finds the same notification.
     */
    private fun showSafetyAlarm(data: Map<String, String>) {
        val timerId = data["timerId"] ?: return
        try {
            UUID.fromString(timerId)
        } catch (e: IllegalArgumentException) {
            return
        }
        // A missing originalType is treated as an alert, never as a resolution.
        val type = data["originalType"] ?: "safety-alert"
        val notificationManager = getSystemService(NotificationManager::class.java)
        val channelId = "safety-emergency-fullscreen-v1"
        // Posting and cancelling both derive the id from the same string, so a safety-resolved
        // message for the timer removes the alarm posted earlier.
        val notificationId = "safety-fullscreen-$timerId".hashCode()
        if (type == "safety-resolved") {
            notificationManager.cancel(notificationId)
            return
        }

        // Falls back to the default ringtone when the device reports no default alarm sound.
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "Güvendeyim acil alarmı",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Güvendeyim zamanlayıcısının tam ekran acil uyarıları"
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    setSound(
                        alarmUri,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build(),
                    )
                    enableVibration(true)
                    // Pattern: start at once, vibrate 700 ms, pause 250, vibrate 700, pause 250,
                    // then vibrate 1100.
                    vibrationPattern = longArrayOf(0, 700, 250, 700, 250, 1100)
                    // Asks for this channel to sound through Do Not Disturb.
                    setBypassDnd(true)
                },
            )
        }

        // appendQueryParameter encodes each value. Missing fields become empty strings, so the
        // link always carries every key.
        val route = Uri.Builder()
            .scheme("cyrolor")
            .authority("safety-alert")
            .appendPath(timerId)
            .appendQueryParameter("type", type)
            .appendQueryParameter("ownerName", data["senderName"] ?: "Bir yakınınız")
            .appendQueryParameter("ownerUserId", data["senderId"].orEmpty())
            .appendQueryParameter("conversationId", data["conversationId"].orEmpty())
            .appendQueryParameter("noticeId", data["noticeId"].orEmpty())
            .appendQueryParameter("graceDeadline", data["graceDeadline"].orEmpty())
            .build()
        val deepLink = Intent(Intent.ACTION_VIEW, route, this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Using notificationId as the request code gives each timer its own pending intent.
        val pending = PendingIntent.getActivity(
            this,
            notificationId,
            deepLink,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Title and body are capped at 100 and 220 characters, and the body also fills the
        // expanded big-text view.
        val title = (data["title"] ?: "Acil güvenlik uyarısı").take(100)
        val body = (data["body"] ?: "Güvendeyim kontrolü için hemen yanıt verin.").take(220)
        // The alarm is ongoing and is not cleared by a tap. It goes away on a resolved message or
        // after 10 × 60,000 = 600,000 ms, which is ten minutes.
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification_brand_icon))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(10 * 60_000L)
            .build()

        // From Android 13 on, the alarm is not shown without the notification permission. Earlier
        // versions post without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationManager.notify(notificationId, notification)
    }
}
