// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() { return new WritableMap(); }

    public static WritableArray createArray() { return new WritableArray(); }
}
