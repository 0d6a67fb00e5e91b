/*
 * Declares the abstract Android module that exposes the core Belmetor SDK calls to JavaScript under
 * the name "Belmetor", leaving every bridged method body to a concrete subclass. Each method marked
 * @ReactMethod is exported to JavaScript. Most calls return nothing and run as fire-and-forget
 * from JavaScript. Queries hand their result back through a trailing Promise, and getAllConstants
 * is the only method that returns a value directly. The addListener and removeListeners pair lets
 * JavaScript subscribe to events the module emits.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Abstract TurboModule base for the Android backend of {@code Belmetor.*} methods. */
public abstract class NativeBelmetorSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript finds the module by this exact string through getName, so renaming it breaks the
   * lookup from the JavaScript side.
   */
  public static final String NAME = "Belmetor";

  /**
   * The base class keeps this context, and subclasses can later reach it through
   * getReactApplicationContext.
   */
  public NativeBelmetorSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * A blocking synchronous method runs on the JavaScript thread and returns its map straight to
   * the caller instead of through a Promise. JavaScript waits until the implementation returns, so
   * this body must stay fast.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getAllConstants();

  /**
   * The whole startup configuration arrives in one call. JavaScript arrays come in as
   * ReadableArray and objects as ReadableMap, which are the bridge's read-only forms.
   */
  @ReactMethod
  public abstract void init(
      String token,
      ReadableArray invocationEvents,
      String debugLogsLevel,
      boolean useNativeNetworkInterception,
      String codePushVersion,
      String appVariant,
      ReadableMap options,
      ReadableMap overAirVersion);

  @ReactMethod
  public abstract void setEnabled(boolean isEnabled);

  /**
   * The result goes back through the Promise, and the JavaScript caller's promise stays pending
   * until the implementation calls resolve or reject on it.
   */
  @ReactMethod
  public abstract void isBuilt(Promise promise);

  @ReactMethod
  public abstract void show();

  @ReactMethod
  public abstract void setReproStepsConfig(
      String bugMode, String crashMode, String sessionReplayMode);

  @ReactMethod
  public abstract void setLocale(String locale);

  @ReactMethod
  public abstract void identifyUser(String email, String name, String id);

  @ReactMethod
  public abstract void logOut();

  @ReactMethod
  public abstract void logUserEvent(String name, ReadableArray properties);

  @ReactMethod
  public abstract void setUserAttribute(String key, String value);

  @ReactMethod
  public abstract void getUserAttribute(String key, Promise promise);

  @ReactMethod
  public abstract void getAllUserAttributes(Promise promise);

  @ReactMethod
  public abstract void removeUserAttribute(String key);

  @ReactMethod
  public abstract void clearAllUserAttributes();

  @ReactMethod
  public abstract void setUserData(String data);

  @ReactMethod
  public abstract void setTrackUserSteps(boolean state);

  /**
   * The parameter is a boxed Double rather than double, so a null sent from JavaScript can arrive
   * as null instead of failing conversion.
   */
  @ReactMethod
  public abstract void setPrimaryColor(Double color);

  @ReactMethod
  public abstract void setTheme(ReadableMap theme);

  @ReactMethod
  public abstract void setColorTheme(String theme);

  @ReactMethod
  public abstract void setOverAirVersion(ReadableMap metadata);

  @ReactMethod
  public abstract void setCodePushVersion(String codePushVersion);

  @ReactMethod
  public abstract void setAppVariant(String appVariant);

  @ReactMethod
  public abstract void setString(String key, String value);

  @ReactMethod
  public abstract void setFullscreen(boolean fullscreen);

  @ReactMethod
  public abstract void setFileAttachment(String postPath, String filename);

  @ReactMethod
  public abstract void logVerbose(String message);

  @ReactMethod
  public abstract void logDebug(String message);

  @ReactMethod
  public abstract void logInfo(String message);

  @ReactMethod
  public abstract void logWarn(String message);

  @ReactMethod
  public abstract void logError(String message);

  @ReactMethod
  public abstract void clearLogs();

  @ReactMethod
  public abstract void logVerboseToReport(String message);

  @ReactMethod
  public abstract void logDebugToReport(String message);

  @ReactMethod
  public abstract void logInfoToReport(String message);

  @ReactMethod
  public abstract void logWarnToReport(String message);

  @ReactMethod
  public abstract void logErrorToReport(String message);

  @ReactMethod
  public abstract void appendTagToReport(String tag);

  @ReactMethod
  public abstract void appendConsoleLogToReport(String value);

  @ReactMethod
  public abstract void setUserAttributeToReport(String key, String value);

  @ReactMethod
  public abstract void addFileAttachmentWithURLToReport(String location, String filename);

  @ReactMethod
  public abstract void addFileAttachmentWithDataToReport(String data, String filename);

  @ReactMethod
  public abstract void setNetworkLogBodyEnabled(boolean networkLogBodyEnabled);

  @ReactMethod
  public abstract void setNetworkLoggingEnabled(boolean networkLogsEnabled);

  /**
   * status and contentLength are double because the bridge delivers every JavaScript number as a
   * double. Headers arrive here as already-serialized strings, unlike networkLogIOS, which takes
   * them as ReadableMap.
   */
  @ReactMethod
  public abstract void networkLogAndroid(
      String url,
      String method,
      String requestBody,
      String responseBody,
      double status,
      String requestHeaders,
      String responseHeaders,
      double contentLength);

  /**
   * This iOS-shaped method is abstract too, so the Android subclass must still give it a body. Its
   * sizes, durations and dates come in as doubles, and its headers and request body dictionary
   * come in as ReadableMap.
   */
  @ReactMethod
  public abstract void networkLogIOS(
      String url,
      String method,
      String requestBody,
      double status,
      String responseBody,
      double dateSent,
      double totalDuration,
      ReadableMap requestHeaders,
      ReadableMap responseHeaders,
      String responseContentType,
      String responseBodySize,
      double requestBodySize,
      double totalDurationOfRedirects,
      double requestBodySizeOfRedirects,
      String gqlQueryName,
      String serverErrorMessage,
      ReadableMap requestBodyDictionary);

  /**
   * Like the other Promise queries that follow, the implementation must settle the Promise exactly
   * once, or the JavaScript await never completes.
   */
  @ReactMethod
  public abstract void getNetworkBodyMaxSize(Promise promise);

  @ReactMethod
  public abstract void isW3CaughtHeaderEnabled(Promise promise);

  @ReactMethod
  public abstract void isW3ExternalGeneratedHeaderEnabled(Promise promise);

  @ReactMethod
  public abstract void isW3ExternalTraceIDEnabled(Promise promise);

  @ReactMethod
  public abstract void willRedirectToStore();

  @ReactMethod
  public abstract void setSessionProfilerEnabled(boolean state);

  @ReactMethod
  public abstract void showWelcomeMessageWithMode(String mode);

  @ReactMethod
  public abstract void setWelcomeMessageMode(String mode);

  /**
   * addPrivateView and removePrivateView take a boxed Double for the same reason as
   * setPrimaryColor: a JavaScript number comes in as a double and can also be null.
   */
  @ReactMethod
  public abstract void addPrivateView(Double tag);

  @ReactMethod
  public abstract void removePrivateView(Double tag);

  @ReactMethod
  public abstract void addFeatureFlags(ReadableMap featureFlags);

  @ReactMethod
  public abstract void removeFeatureFlags(ReadableArray featureFlags);

  @ReactMethod
  public abstract void removeAllFeatureFlags();

  /**
   * These handler and listener setters take no callback argument, so JavaScript only switches them
   * on or off here and gets nothing back from the call itself.
   */
  @ReactMethod
  public abstract void setOnFeaturesUpdatedListener();

  @ReactMethod
  public abstract void setPreSendingHandler();

  @ReactMethod
  public abstract void unsetPreSendingHandler();

  @ReactMethod
  public abstract void registerFeatureFlagsChangeListener();

  @ReactMethod
  public abstract void appendTags(ReadableArray tags);

  @ReactMethod
  public abstract void resetTags();

  @ReactMethod
  public abstract void getTags(Promise promise);

  @ReactMethod
  public abstract void enableAutoMasking(ReadableArray autoMaskingTypes);

  @ReactMethod
  public abstract void setWebViewMonitoringEnabled(boolean enabled);

  @ReactMethod
  public abstract void setWebViewNetworkTrackingEnabled(boolean enabled);

  @ReactMethod
  public abstract void setWebViewUserInteractionsTrackingEnabled(boolean enabled);

  @ReactMethod
  public abstract void setLCQLogPrintsToConsole(boolean enabled);

  @ReactMethod
  public abstract void reportScreenChange(String screenName, String title);

  @ReactMethod
  public abstract void reportCurrentViewChange(String title);

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners when JavaScript
   * subscribes and unsubscribes. count is a double because it is a bridged JavaScript number.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
