/* Stand-in for Expo's ReactActivityDelegateWrapper: forwards to the delegate it wraps. */
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * Forwards the four lifecycle calls to the wrapped delegate and ignores the architecture flag.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}
