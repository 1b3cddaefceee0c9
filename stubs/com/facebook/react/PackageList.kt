/* Stand-in for React Native's autolinked PackageList: no autolinked packages are linked here. */
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}
