/*
 * Checks the CyroLorSmsRetriever bridge, which registers one receiver for the SMS Retriever
 * broadcast and emits a code event to JS. Delivery only reaches that receiver when the sender
 * holds the retriever send permission, so the test grants it first and broadcasts with it. Any
 * result, whether a code, another message or a timeout, unregisters the receiver. Only a message
 * holding a lone six-digit run leads to an event.
 */
package com.cyrolor.app

import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmsRetrieverTest : AppTest() {
  /**
   * Only receivers filtering on the retriever action are counted.
   */
  private val receivers get() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

  @Before
  fun playServicesMaySend() = shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)

  /**
   * Broadcasts a status and an optional message under the send permission, then lets the JS side
   * run.
   */
  private fun deliver(status: Int, message: String? = null) {
    app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
      .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message), SmsRetriever.SEND_PERMISSION)
    JsSide.idle()
  }

  @Test
  fun aLoneSixDigitCodeIsEmittedOnce() {
    assertEquals(true, js.call("CyroLorSmsRetriever", "startListening").value)
    assertEquals(SmsRetriever.SEND_PERMISSION, receivers.single().broadcastPermission)
    deliver(CommonStatusCodes.SUCCESS, "Kod 123456.")
    assertEquals(listOf(JsSide.Heard("event", "CyroLorSmsCodeReceived", mapOf("code" to "123456"))), js.heard)
    // The receiver is gone once the code is emitted.
    assertTrue(receivers.isEmpty())
    assertEquals(mapOf("appHash" to "GWP3dAi1I5X"), js.constants("CyroLorSmsRetriever"))
  }

  @Test
  fun otherMessagesAndTimeoutsStopWithoutAnEvent() {
    js.call("CyroLorSmsRetriever", "startListening")
    js.call("CyroLorSmsRetriever", "startListening")
    // A second startListening does not add a second receiver.
    assertEquals(1, receivers.size)
    // A seven-digit run is not taken as a code, yet the receiver still stops.
    deliver(CommonStatusCodes.SUCCESS, "1234567")
    assertTrue(receivers.isEmpty())
    js.call("CyroLorSmsRetriever", "startListening")
    // A timeout also unregisters, and no event is sent.
    deliver(CommonStatusCodes.TIMEOUT)
    assertTrue(receivers.isEmpty())
    assertTrue(js.heard.isEmpty())
  }
}
