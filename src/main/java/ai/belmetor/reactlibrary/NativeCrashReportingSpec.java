/*
 * Declares the crash-reporting module that JavaScript calls through React Native, registered under
 * NAME and implemented by a concrete subclass.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeCrashReportingSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "LCQCrashReporting";

    public NativeCrashReportingSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void setEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void setNDKCrashesEnabled(boolean isEnabled, Promise promise);

    /**
     * These listener bookkeeping methods are required by the React Native event-emitter
     * convention.
     */
    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void removeListeners(double count);

    /**
     * The Promise-taking methods report completion through the Promise, so JavaScript can await
     * the send. The handled variant also carries user attributes, a fingerprint and a level.
     */
    @ReactMethod
    public abstract void sendHandledJSCrash(ReadableMap exceptionObject, ReadableMap userAttributes, String fingerprint, String level, Promise promise);

    @ReactMethod
    public abstract void sendJSCrash(ReadableMap exceptionObject, Promise promise);
}
