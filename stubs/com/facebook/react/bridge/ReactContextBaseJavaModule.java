// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the app's React context.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** Constants JavaScript reads on the module; none unless the module gives some. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
