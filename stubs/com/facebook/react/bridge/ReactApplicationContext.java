// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
// The host registers the JS modules it serves and the activity in the foreground.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context context) { super(context.getApplicationContext()); }

    public <T> void registerJSModule(Class<T> type, T module) { jsModules.put(type, module); }

    public <T> T getJSModule(Class<T> type) { return type.cast(jsModules.get(type)); }

    public void onHostResume(Activity activity) { currentActivity = activity; }

    public Activity getCurrentActivity() { return currentActivity; }
}
