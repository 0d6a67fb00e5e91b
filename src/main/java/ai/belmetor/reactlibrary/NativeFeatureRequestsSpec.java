/*
 * Declares the feature-requests module exposed to JavaScript under NAME. It offers enabling, an
 * email-requirement setting and a show call, all implemented by a subclass.
 */
package ai.belmetor.reactlibrary;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeFeatureRequestsSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "LCQFeatureRequests";

    public NativeFeatureRequestsSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void setEnabled(boolean isEnabled);

    /**
     * The types arrive as an untyped ReadableArray, so the implementation reads each element
     * itself.
     */
    @ReactMethod
    public abstract void setEmailFieldRequiredForFeatureRequests(boolean isEmailRequired, ReadableArray types);

    @ReactMethod
    public abstract void show();
}
