// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
// JS arrays as a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
    protected final List<Object> list = new ArrayList<>();

    public int size() { return list.size(); }

    public String getString(int index) { return (String) list.get(index); }

    public ReadableMap getMap(int index) { return (ReadableMap) list.get(index); }
}
