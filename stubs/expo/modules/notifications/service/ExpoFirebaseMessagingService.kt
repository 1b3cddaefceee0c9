/*
 * Stand-in for Expo's ExpoFirebaseMessagingService over the real FirebaseMessagingService: a
 * message it is given goes to the JS side as a notification event.
 */
package expo.modules.notifications.service

import com.facebook.react.ReactApplication
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    (application as ReactApplication).reactHost.send("event", "onDidReceiveNotification", message.data)
  }
}
