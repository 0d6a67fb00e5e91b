/*
 * Declares the abstract Android module, registered as "LCQReplies", that bridges the in-app
 * replies and notification settings to JavaScript. A subclass supplies every @ReactMethod body.
 * Setters return nothing, while hasChats and getUnreadRepliesCount answer through a Promise.
 * Handler toggles pair with addListener and removeListeners for event delivery.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/** Abstract TurboModule base for the Android backend of {@code LCQReplies.*} methods. */
public abstract class NativeRepliesSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "LCQReplies";

  public NativeRepliesSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void showNotification(ReadableMap notification);

  @ReactMethod
  public abstract void setInAppNotificationEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void setInAppNotificationSound(boolean isEnabled);

  @ReactMethod
  public abstract void setPushNotificationsEnabled(boolean isEnabled);

  /**
   * The answer returns through the Promise, which must be settled exactly once for the JavaScript
   * call to finish.
   */
  @ReactMethod
  public abstract void hasChats(Promise promise);

  @ReactMethod
  public abstract void show();

  @ReactMethod
  public abstract void setPushNotificationRegistrationToken(String token);

  @ReactMethod
  public abstract void setPushNotificationChannelId(String channelId);

  @ReactMethod
  public abstract void getUnreadRepliesCount(Promise promise);

  /**
   * A whole number sent from JavaScript still arrives as a double, so an implementation that needs
   * an int must narrow it.
   */
  @ReactMethod
  public abstract void setNotificationIcon(double icon);

  /**
   * No callback parameter is taken here, so this call and unsetOnNewReplyReceivedHandler only
   * switch the handler on or off.
   */
  @ReactMethod
  public abstract void setOnNewReplyReceivedHandler();

  @ReactMethod
  public abstract void unsetOnNewReplyReceivedHandler();

  @ReactMethod
  public abstract void setSystemReplyNotificationSoundEnabled(boolean isEnabled);

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);
}
