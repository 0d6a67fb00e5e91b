/*
 * Adds helpers to ReadableMap and ReadableArray that give null for an absent key or array and copy
 * bridge arrays into Kotlin arrays, so both modules can read optional options.
 */
package com.obvovio.modules

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

fun ReadableMap.getNullableInt(key: String) = if (hasKey(key)) getInt(key) else null

fun ReadableMap.getNullableDouble(key: String) = if (hasKey(key)) getDouble(key) else null

fun ReadableMap.getStringArray(key: String) = getArray(key)?.toStringArray()

fun ReadableMap.getMapArray(key: String) = getArray(key)?.toMapArray()

fun ReadableArray.toStringArray() = Array(size()) { getString(it) }

fun ReadableArray.toMapArray() = Array(size()) { getMap(it) }
