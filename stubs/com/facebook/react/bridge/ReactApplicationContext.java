// Stand-in for React Native's ReactApplicationContext: the app's context, and the JavaScript side the host attached.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** The host attaches the JavaScript side of a module; until it does, no instance is active. */
    public <T> void attachJSModule(Class<T> type, T jsModule) {
        jsModules.put(type, jsModule);
    }

    /**
     * Here a catalyst instance is active once any JavaScript module is attached; React Native
     * checks for a live React instance.
     */
    public boolean hasActiveCatalystInstance() {
        return !jsModules.isEmpty();
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }
}
