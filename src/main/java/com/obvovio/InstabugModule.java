package com.obvovio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import ai.belmetor.library.Belmetor;
import ai.belmetor.library.logging.BelmetorLog;

/**
 * React Native bridge exposing the SDK's reporting and logging to JavaScript under the name
 * returned by getName.
 */
public class InstabugModule extends ReactContextBaseJavaModule {
    public InstabugModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show() {
        Belmetor.show();
    }

    @ReactMethod
    public void logInfo(String message) {
        // Message is handed to BelmetorLog unchanged; each level method maps to one SDK log
        // level.
        BelmetorLog.i(message);
    }

    @ReactMethod
    public void logDebug(String message) {
        BelmetorLog.d(message);
    }

    @ReactMethod
    public void logError(String message) {
        BelmetorLog.e(message);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks callers.
        return "InstabugModule";
    }
}
