// Stand-in for React Native's Callback: the host hands one to a method and passes its arguments to JavaScript.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
