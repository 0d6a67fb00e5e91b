/*
 * Declares the abstract Android module, registered as "LCQNetworkLogger", through which JavaScript
 * passes network log data and controls network logging. A subclass implements every bridged
 * method. hasAPMNetworkPlugin answers through a Promise, and isNativeInterceptionEnabled returns
 * its boolean synchronously.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Abstract TurboModule base for the Android backend of {@code LCQNetworkLogger.*} methods. */
public abstract class NativeNetworkLoggerSpec extends ReactContextBaseJavaModule
    implements TurboModule {
  public static final String NAME = "LCQNetworkLogger";

  public NativeNetworkLoggerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * status is a double, and the headers are ReadableMap, because these are the bridge's forms of a
   * JavaScript number and object.
   */
  @ReactMethod
  public abstract void updateNetworkLogSnapshot(
      String requestUrl,
      String method,
      String errorMessage,
      String responseBody,
      double status,
      ReadableMap requestHeaders,
      ReadableMap responseHeaders);

  @ReactMethod
  public abstract void forceStartNetworkLoggingIOS();

  @ReactMethod
  public abstract void forceStopNetworkLoggingIOS();

  @ReactMethod
  public abstract void hasAPMNetworkPlugin(Promise promise);

  /**
   * This call runs on the JavaScript thread and returns its boolean directly, so JavaScript blocks
   * until the implementation returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isNativeInterceptionEnabled();

  @ReactMethod
  public abstract void setNetworkLoggingRequestFilterPredicateIOS(
      String host, boolean ignoreRequest);

  @ReactMethod
  public abstract void registerNetworkLogsListener(String callbackName);

  @ReactMethod
  public abstract void resetNetworkLogsListener();

  /**
   * This pair is required by React Native's NativeEventEmitter so JavaScript can subscribe to the
   * module's events.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
