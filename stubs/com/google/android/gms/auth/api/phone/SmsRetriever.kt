/*
 * Stand-in for Google Play services' SMS Retriever (the device app that reads incoming SMS, which
 * cannot run here): its broadcast action, extras and sender permission, and a client whose start
 * returns a completed real Task. The device's part broadcasts SMS_RETRIEVED_ACTION.
 */
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
  const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

  @JvmStatic
  fun getClient(context: Context) = SmsRetrieverClient(context)
}

class SmsRetrieverClient(@Suppress("UNUSED_PARAMETER") context: Context) {
  fun startSmsRetriever(): Task<Void?> = Tasks.forResult(null)
}
