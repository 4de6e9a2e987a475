// Stand-in for React Native's ViewManager: this app registers none, packages only list them.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
