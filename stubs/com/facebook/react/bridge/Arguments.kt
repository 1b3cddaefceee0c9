/*
 * Stand-in for React Native's bridge values: ReadableMap, WritableMap and ReadableArray backed by
 * plain maps and lists, and Arguments.createMap.
 */
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?

  fun toArrayList(): ArrayList<Any?>
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getArray(name: String): ReadableArray?

  fun getMap(name: String): ReadableMap?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putBoolean(key: String, value: Boolean)

  fun putMap(key: String, value: ReadableMap?)
}

class JavaOnlyArray(private val values: List<Any?> = emptyList()) : ReadableArray {
  override fun size(): Int = values.size

  override fun getMap(index: Int): ReadableMap? = values[index] as ReadableMap?

  override fun toArrayList(): ArrayList<Any?> =
    ArrayList(values.map { (it as? ReadableMap)?.toHashMap() ?: (it as? ReadableArray)?.toArrayList() ?: it })
}

class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
  override fun hasKey(name: String): Boolean = values.containsKey(name)

  override fun isNull(name: String): Boolean = values[name] == null

  override fun getString(name: String): String? = values[name] as String?

  override fun getDouble(name: String): Double = (values[name] as Number).toDouble()

  override fun getArray(name: String): ReadableArray? = values[name] as ReadableArray?

  override fun getMap(name: String): ReadableMap? = values[name] as ReadableMap?

  override fun toHashMap(): HashMap<String, Any?> =
    LinkedHashMap(values.mapValues { (_, it) -> (it as? ReadableMap)?.toHashMap() ?: (it as? ReadableArray)?.toArrayList() ?: it })

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putMap(key: String, value: ReadableMap?) {
    values[key] = value
  }
}

object Arguments {
  /**
   * This gives a plain JavaOnlyMap, where React Native's Arguments.createMap gives a native-backed
   * WritableNativeMap.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
