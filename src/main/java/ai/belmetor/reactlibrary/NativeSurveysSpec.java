/*
 * Declares the abstract Android module, registered as "LCQSurveys", that bridges survey control
 * and queries to JavaScript for a subclass to implement. hasRespondedToSurvey and
 * getAvailableSurveys return through a Promise, and show and dismiss handlers are toggled without
 * arguments.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Abstract TurboModule base for the Android backend of {@code LCQSurveys.*} methods. */
public abstract class NativeSurveysSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "LCQSurveys";

  public NativeSurveysSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void setAutoShowingEnabled(boolean isEnabled);

  /**
   * The Promise comes after surveyToken because React Native requires a Promise parameter to be
   * the last one.
   */
  @ReactMethod
  public abstract void hasRespondedToSurvey(String surveyToken, Promise promise);

  @ReactMethod
  public abstract void setAppStoreURL(String appStoreURL);

  @ReactMethod
  public abstract void getAvailableSurveys(Promise promise);

  @ReactMethod
  public abstract void showSurvey(String surveyToken);

  @ReactMethod
  public abstract void setShouldShowWelcomeScreen(boolean shouldShowWelcomeScreen);

  /**
   * Like the other handler toggles below it, this call takes no callback and only switches the
   * handler on or off.
   */
  @ReactMethod
  public abstract void setOnShowHandler();

  @ReactMethod
  public abstract void unsetOnShowHandler();

  @ReactMethod
  public abstract void setOnDismissHandler();

  @ReactMethod
  public abstract void unsetOnDismissHandler();

  @ReactMethod
  public abstract void showSurveysIfAvailable();

  /**
   * addListener and removeListeners let NativeEventEmitter subscribe and unsubscribe on the
   * JavaScript side.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
