/* Stand-in for React Native's DeviceEventManagerModule: the emitter whose events reach the JS side. */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
