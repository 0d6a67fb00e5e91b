/*
 * Lets JavaScript listen for screenshots. The first start call creates a ShotWatch listener on the
 * content resolver and registers it, and each detected screenshot is emitted as a device event
 * carrying its file name. A flag makes later start calls no-ops, and the watcher is unregistered
 * when the bridge instance is destroyed. The screen-capture start method does nothing.
 */
package com.obvovio;

import com.abangfadli.shotwatch.ScreenshotData;
import com.abangfadli.shotwatch.ShotWatch;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ScreenshotDetectorModule extends ReactContextBaseJavaModule {
    private String USER_DID_TAKE_SCREENSHOT = "userDidTakeScreenshot";
    private String SCREEN_IS_CAPTURED_DID_CHANGE = "screenIsCapturedDidChange";
    private boolean hasStartedObservingUserDidTakeScreenshot = false;
    private boolean hasStartedObservingScreenIsCaptured = false;
    private ShotWatch shotWatch;

    public ScreenshotDetectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void startObservingScreenIsCaptured() {}

    @ReactMethod
    public void startObservingUserDidTakeScreenshot() {
        // Setting the flag first means repeated calls from JavaScript never register a second
        // listener.
        if (!hasStartedObservingUserDidTakeScreenshot) {
            hasStartedObservingUserDidTakeScreenshot = true;
            // Kept in a field so that onCatalystInstanceDestroy can unregister it.
            shotWatch = new ShotWatch(getReactApplicationContext().getContentResolver(),
            new ShotWatch.Listener() 
            {
                @Override
                public void onScreenShotTaken(ScreenshotData screenshotData) {
                    String filename = screenshotData.getFileName();
                    getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(USER_DID_TAKE_SCREENSHOT, filename);
                }
            });
            
            shotWatch.register();
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // The null check covers teardown when JavaScript never started observing.
        if (shotWatch != null) shotWatch.unregister();
    }

    @Override
    public String getName() {
        return "ScreenshotDetector";
    }
}
