/*
 * Bridges the Play services SMS Retriever to JavaScript. startListening registers a broadcast
 * receiver, then starts the retriever and resolves true once that start succeeds. Only one
 * receiver reference is kept, and it is replaced on each call. A delivered message, a timeout, a
 * start failure and module invalidation all release it through stopReceiver.
 */
package com.cyrolor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Waits for one SMS Retriever broadcast and emits the first standalone six-digit code as
 * "CyroLorSmsCodeReceived".
 */
class CyroLorSmsRetrieverModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
    /**
     * The receiver currently registered, or null. stopReceiver is the only place that unregisters
     * and clears it.
     */
    private var receiver: BroadcastReceiver? = null

    override fun getName(): String = "CyroLorSmsRetriever"

    /**
     * Exposed to JavaScript once as a module constant; the value is passed through unchanged.
     */
    override fun getConstants(): MutableMap<String, Any> =
        mutableMapOf("appHash" to "GWP3dAi1I5X")

    @ReactMethod
    fun startListening(promise: Promise) {
        // Drops any receiver left from an earlier call, so repeated calls never stack receivers.
        stopReceiver()
        val newReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context?, intent: Intent?) {
                    if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) {
                        return
                    }
                    // A missing or non-Status extra makes statusCode null. That matches no branch,
                    // so the receiver stays registered.
                    val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
                    when (status?.statusCode) {
                        CommonStatusCodes.SUCCESS -> {
                            val message = intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                            // Matches six digits not bordered by other digits. In "Code 482913
                            // expires" it finds 482913, while "1234567" gives no match and nothing
                            // is emitted.
                            Regex("(?<!\\d)\\d{6}(?!\\d)").find(message)?.value?.let { code ->
                                val map = Arguments.createMap().apply { putString("code", code) }
                                context
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                    .emit("CyroLorSmsCodeReceived", map)
                            }
                            // Runs after any successful delivery, even when no code was found.
                            stopReceiver()
                        }
                        CommonStatusCodes.TIMEOUT -> stopReceiver()
                    }
                }
            }
        // Stored before registering, so a failure below can still unregister it through
        // stopReceiver.
        receiver = newReceiver
        runCatching {
            // Only senders holding SmsRetriever.SEND_PERMISSION can deliver. The receiver is
            // exported so Play services can reach it.
            ContextCompat.registerReceiver(
                context,
                newReceiver,
                IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED,
            )
            // The promise settles later from the task listeners. runCatching only covers
            // exceptions thrown synchronously by registration or by starting the retriever.
            SmsRetriever.getClient(context).startSmsRetriever()
                .addOnSuccessListener { promise.resolve(true) }
                .addOnFailureListener { error ->
                    stopReceiver()
                    promise.reject("SMS_RETRIEVER_START", "SMS kodu otomatik dinlenemedi.", error)
                }
        }.onFailure { error ->
            stopReceiver()
            promise.reject("SMS_RETRIEVER_START", "SMS kodu otomatik dinlenemedi.", error)
        }
    }

    private fun stopReceiver() {
        receiver?.let { activeReceiver ->
            try {
                context.unregisterReceiver(activeReceiver)
            } catch (e: IllegalArgumentException) {
                // The receiver was not registered.
            }
        }
        receiver = null
    }

    /**
     * Runs when the module is torn down, so no receiver stays registered past the React instance.
     */
    override fun invalidate() {
        stopReceiver()
        super.invalidate()
    }

    /**
     * No-op hooks that React Native's NativeEventEmitter calls as JavaScript subscribes and
     * unsubscribes. Events are emitted regardless.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Double) = Unit
}
