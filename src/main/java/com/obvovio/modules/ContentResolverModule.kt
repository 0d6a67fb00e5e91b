/*
 * Exposes Android's ContentResolver query to JavaScript as a React Native module. query parses the
 * URI, converts the projection with the toStringArray extension, and turns the query-args map into
 * a Bundle through createQueryArgs. It then walks the returned cursor and pushes one map per row,
 * built by createRecord, into an array that resolves the promise. Any exception on this path,
 * including an unsupported argument key or column type, rejects the promise instead.
 */
package com.obvovio.modules

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class ContentResolverModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript finds this module under this name in NativeModules.
   */
  override fun getName(): String {
    return "ContentResolver"
  }

  @ReactMethod
  fun query(
    uri: String,
    projection: ReadableArray,
    queryArgs: ReadableMap,
    promise: Promise
  ) {
    try {
      val result = Arguments.createArray()
      // This is the overload that takes a Bundle of query arguments, and null is its cancellation
      // signal; a null cursor skips the loop, so the promise resolves with an empty array.
      reactContext.contentResolver.query(
        Uri.parse(uri),
        projection.toStringArray(),
        createQueryArgs(queryArgs),
        null
      )?.use {
        // use closes the cursor even when createRecord throws, and moveToNext starts before the
        // first row, so every row is visited once.
        while (it.moveToNext()) {
          result.pushMap(createRecord(it))
        }
      }
      promise.resolve(result)
    } catch (e: Exception) {
      // The rejection code is the exception's class name, such as
      // java.lang.IllegalArgumentException.
      promise.reject(e::class.java.name, e.message, e)
    }
  }

  /**
   * Copies only allowlisted keys, each with the Bundle type the resolver expects: a string, a
   * string array or an int. An empty map gives an empty Bundle, and one unknown key fails the
   * whole query.
   */
  private fun createQueryArgs(queryArgs: ReadableMap): Bundle {
    val result = Bundle()
    with(queryArgs.keySetIterator()) {
      while (hasNextKey()) {
        val key = nextKey()
        // Keys are spelled as the values of ContentResolver's QUERY_ARG_* constants; for example,
        // {"android:query-arg-limit": 10} becomes putInt with 10.
        when (key) {
          "android:query-arg-sql-selection" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sql-selection-args" -> result.putStringArray(key, queryArgs.getStringArray(key))
          "android:query-arg-sql-sort-order" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sql-limit" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sql-group-by" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sql-having" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sort-columns" -> result.putStringArray(key, queryArgs.getStringArray(key))
          "android:query-arg-sort-direction" -> result.putInt(key, queryArgs.getInt(key))
          "android:query-arg-sort-collation" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-sort-locale" -> result.putString(key, queryArgs.getString(key))
          "android:query-arg-limit" -> result.putInt(key, queryArgs.getInt(key))
          "android:query-arg-offset" -> result.putInt(key, queryArgs.getInt(key))
          "android:query-arg-group-columns" -> result.putStringArray(key, queryArgs.getStringArray(key))
          else -> throw IllegalArgumentException("Unsupported query argument: $key")
        }
      }
    }
    return result
  }

  /**
   * Builds a map of the cursor's current row, keyed by column name and typed by getType, so two
   * columns with the same name leave only the later value.
   */
  private fun createRecord(cursor: Cursor): WritableMap {
    val result = Arguments.createMap()
    (0 until cursor.columnCount).forEach {
      val columnName = cursor.getColumnName(it)
      when (val type = cursor.getType(it)) {
        // SQL NULL stays null in JavaScript rather than becoming zero or an empty string.
        Cursor.FIELD_TYPE_NULL -> result.putNull(columnName)
        // Read as a Long and sent as a JavaScript number, so millisecond timestamps and large sizes
        // keep their high bits.
        Cursor.FIELD_TYPE_INTEGER -> result.putDouble(columnName, cursor.getLong(it).toDouble())
        Cursor.FIELD_TYPE_FLOAT -> result.putDouble(columnName, cursor.getDouble(it))
        Cursor.FIELD_TYPE_STRING -> result.putString(columnName, cursor.getString(it))
        // Blob bytes go to JavaScript as a Base64 string, so non-text blobs arrive intact.
        Cursor.FIELD_TYPE_BLOB ->
          result.putString(columnName, Base64.encodeToString(cursor.getBlob(it), Base64.NO_WRAP))
        else -> throw IllegalArgumentException("Unsupported column type: $type")
      }
    }
    return result
  }
}
