package com.obvovio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.instabug.library.Instabug;
import com.instabug.library.logging.InstabugLog;

/**
 * React Native bridge exposing Instabug reporting and logging to JavaScript under the name
 * returned by getName.
 */
public class InstabugModule extends ReactContextBaseJavaModule {
    public InstabugModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show() {
        Instabug.show();
    }

    @ReactMethod
    public void logInfo(String message) {
        // Message is handed to InstabugLog unchanged; each level method maps to one Instabug log
        // level.
        InstabugLog.i(message);
    }

    @ReactMethod
    public void logDebug(String message) {
        InstabugLog.d(message);
    }

    @ReactMethod
    public void logError(String message) {
        InstabugLog.e(message);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks callers.
        return "InstabugModule";
    }
}
