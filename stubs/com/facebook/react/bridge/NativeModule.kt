/* Stand-in for React Native's NativeModule and ReactContextBaseJavaModule. */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() {}
}
