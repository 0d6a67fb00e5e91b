// Stand-in for the React Native host bridge (not shipped): only the members this project calls.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
