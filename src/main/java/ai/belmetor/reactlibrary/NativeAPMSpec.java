/*
 * Declares the native side of the APM module that React Native JavaScript calls, and leaves every
 * method to a concrete subclass. Each @ReactMethod is exposed to JavaScript under the module name
 * returned by getName. Methods that take a Promise report their result by resolving or rejecting
 * it rather than returning a value, and the rest return nothing to JavaScript. Numeric arguments
 * are typed double because JavaScript numbers cross the bridge that way, even for values such as
 * counts and IDs.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

abstract public class NativeAPMSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * JavaScript looks the module up by this exact string, so changing it breaks the binding on
     * that side.
     */
    public static final String NAME = "LCQAPM";

    public NativeAPMSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void setEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void isEndScreenLoadingEnabled(Promise promise);

    @ReactMethod
    public abstract void isCustomSpanEnabled(Promise promise);

    @ReactMethod
    public abstract void isScreenLoadingEnabled(Promise promise);

    @ReactMethod
    public abstract void initScreenFrameTracking(Promise promise);

    @ReactMethod
    public abstract void getScreenTimeToDisplay(String screenName, Promise promise);

    @ReactMethod
    public abstract void isAPMEnabled(Promise promise);

    /**
     * addListener and removeListeners follow the React Native event-emitter convention for
     * tracking subscriptions, and removeListeners receives the number of listeners removed.
     */
    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void setScreenRenderingEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void setScreenLoadingEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void endAppLaunch();

    @ReactMethod
    public abstract void setAutoUITraceEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void setAppLaunchEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    public abstract void syncCustomSpan(String name, double startTime, double endTime, Promise promise);

    @ReactMethod
    public abstract void endFlow(String name);

    @ReactMethod
    public abstract void setFlowAttribute(String name, String key, String value);

    /**
     * Every request and response field arrives as a separate argument: headers come as strings and
     * extra attributes come in a ReadableMap.
     */
    @ReactMethod
    public abstract void networkLogAndroid(double requestTime, double duration, String requestHeaders, String requestBody, double requestBodySize, String method, String url, String requestContentType, String responseHeaders, String responseBody, double responseBodySize, double statusCode, String responseContentType, String errorDomain, ReadableMap attributes, String queryName, String errorMessage);

    @ReactMethod
    public abstract void lcqSleep();

    @ReactMethod
    public abstract void startFlow(String name);

    @ReactMethod
    public abstract void setActiveScreenSpanId(String spanId);

    @ReactMethod
    public abstract void endScreenLoading(double timeStamp, double uiTraceId);

    @ReactMethod
    public abstract void syncScreenLoading(double spanId, String screenName, double startTime, double duration, ReadableMap stages);

    @ReactMethod
    public abstract void syncManualScreenLoading(String screenName, double startTime, double duration, ReadableMap stages);

    @ReactMethod
    public abstract void endUITrace();

    @ReactMethod
    public abstract void startUITrace(String name);
}
