// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
// JS objects as a plain Java map; JS numbers may arrive as any Number.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public boolean hasKey(String key) { return map.containsKey(key); }

    public String getString(String key) { return (String) map.get(key); }

    public int getInt(String key) { return ((Number) map.get(key)).intValue(); }

    public double getDouble(String key) { return ((Number) map.get(key)).doubleValue(); }

    public ReadableArray getArray(String key) { return (ReadableArray) map.get(key); }

    public ReadableMap getMap(String key) { return (ReadableMap) map.get(key); }

    public KeySetIterator keySetIterator() {
        Iterator<String> keys = map.keySet().iterator();
        return new KeySetIterator() {
            public boolean hasNextKey() { return keys.hasNext(); }

            public String nextKey() { return keys.next(); }
        };
    }

    public interface KeySetIterator {
        boolean hasNextKey();

        String nextKey();
    }
}
