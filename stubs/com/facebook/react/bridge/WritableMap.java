// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {
    public void putNull(String key) { map.put(key, null); }

    public void putBoolean(String key, boolean value) { map.put(key, value); }

    public void putInt(String key, int value) { map.put(key, value); }

    public void putDouble(String key, double value) { map.put(key, value); }

    public void putString(String key, String value) { map.put(key, value); }

    public void putArray(String key, ReadableArray value) { map.put(key, value); }

    public void putMap(String key, ReadableMap value) { map.put(key, value); }
}
