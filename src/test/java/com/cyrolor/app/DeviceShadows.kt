package com.cyrolor.app

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** The host's part: a device whose SMS service has a default subscription. */
@Implements(SmsManager::class)
class DeviceSmsManager : ShadowSmsManager() {
  @Implementation
  protected fun getSubscriptionId(): Int = 1
}
