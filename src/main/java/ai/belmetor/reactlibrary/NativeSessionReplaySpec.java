/*
 * Declares the abstract Android module, registered as "LCQSessionReplay", that bridges session
 * replay settings to JavaScript for a subclass to implement. The setters return nothing, while
 * getSessionReplayLink and setSyncCallback hand their results back through a Promise.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Abstract TurboModule base for the Android backend of {@code LCQSessionReplay.*} methods. */
public abstract class NativeSessionReplaySpec extends ReactContextBaseJavaModule
    implements TurboModule {
  public static final String NAME = "LCQSessionReplay";

  public NativeSessionReplaySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void setNetworkLogsEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void setBelmetorLogsEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void setUserStepsEnabled(boolean isEnabled);

  /**
   * The interval arrives as a double because the bridge passes every JavaScript number that way.
   */
  @ReactMethod
  public abstract void setScreenshotCaptureInterval(double interval);

  @ReactMethod
  public abstract void setScreenshotQuality(String quality);

  @ReactMethod
  public abstract void getSessionReplayLink(Promise promise);

  @ReactMethod
  public abstract void setCapturingMode(String capturingMode);

  /**
   * The JavaScript call stays pending until the implementation resolves or rejects this Promise,
   * and a Promise can be settled only once.
   */
  @ReactMethod
  public abstract void setSyncCallback(Promise promise);

  @ReactMethod
  public abstract void evaluateSync(boolean isSessionReplayEnabled);

  /**
   * These listener methods are needed by NativeEventEmitter on the JavaScript side.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
