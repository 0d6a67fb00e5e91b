// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
    public void pushString(String value) { list.add(value); }

    public void pushMap(ReadableMap value) { list.add(value); }
}
