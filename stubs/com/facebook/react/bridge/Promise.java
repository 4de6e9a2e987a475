// Stand-in for React Native's Promise: the host hands one to a method and passes its value to JavaScript.
package com.facebook.react.bridge;

/**
 * This stub has only resolve, unlike React Native's Promise, which also has reject.
 */
public interface Promise {
    void resolve(Object value);
}
