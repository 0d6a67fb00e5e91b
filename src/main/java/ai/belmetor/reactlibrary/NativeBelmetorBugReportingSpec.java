/*
 * Declares the bug-reporting module that JavaScript reaches through React Native under the name in
 * NAME, and leaves each method to a concrete subclass. The methods are configuration setters,
 * handler set and unset pairs, event-listener bookkeeping and a show call. None of them takes a
 * Promise, so JavaScript gets no result back from any call.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeBelmetorBugReportingSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "LCQBugReporting";

    public NativeBelmetorBugReportingSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Handler setters take no callback argument, so each handler is switched on and off through
     * matching set and unset calls rather than passed in.
     */
    @ReactMethod
    public abstract void setDidSelectPromptOptionHandler();

    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void setOnSDKDismissedHandler();

    @ReactMethod
    public abstract void setOnInvokeHandler();

    @ReactMethod
    public abstract void setOptions(ReadableArray options);

    @ReactMethod
    public abstract void setEnabledAttachmentTypes(boolean screenshot, boolean extraScreenshot, boolean galleryImage, boolean screenRecording);

    @ReactMethod
    public abstract void setAutoScreenRecordingDuration(double maxDuration);

    @ReactMethod
    public abstract void setDisclaimerText(String text);

    @ReactMethod
    public abstract void addUserConsent(String key, String description, boolean mandatory, boolean checked, String actionType);

    @ReactMethod
    public abstract void unsetDidSelectPromptOptionHandler();

    @ReactMethod
    public abstract void setVideoRecordingFloatingButtonPosition(String position);

    /**
     * Numbers such as this limit arrive from JavaScript as double, so an implementation needing an
     * int must convert it.
     */
    @ReactMethod
    public abstract void setCommentMinimumCharacterCount(double limit, ReadableArray reportTypes);

    @ReactMethod
    public abstract void setInvocationEvents(ReadableArray events);

    @ReactMethod
    public abstract void setProactiveReportingConfigurations(boolean enabled, double gapBetweenModals, double modalDelayAfterDetection);

    @ReactMethod
    public abstract void setEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void setAutoScreenRecordingEnabled(boolean isEnabled);

    /**
     * Thresholds for iPad, iPhone and Android are declared here side by side, so this Android
     * module also receives the iPad and iPhone calls.
     */
    @ReactMethod
    public abstract void setShakingThresholdForiPad(double threshold);

    @ReactMethod
    public abstract void setReportTypes(ReadableArray types);

    @ReactMethod
    public abstract void setShakingThresholdForiPhone(double threshold);

    @ReactMethod
    public abstract void setExtendedBugReportMode(String mode);

    @ReactMethod
    public abstract void unsetOnSDKDismissedHandler();

    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    public abstract void setFloatingButtonEdge(String edge, double offset);

    @ReactMethod
    public abstract void setShakingThresholdForAndroid(double threshold);

    @ReactMethod
    public abstract void setViewHierarchyEnabled(boolean isEnabled);

    @ReactMethod
    public abstract void unsetOnInvokeHandler();

    /**
     * ReadableArray arguments such as these options hold untyped JavaScript values, which the
     * implementation reads element by element.
     */
    @ReactMethod
    public abstract void show(String reportType, ReadableArray options);
}
