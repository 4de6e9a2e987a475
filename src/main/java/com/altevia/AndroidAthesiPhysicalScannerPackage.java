/*
 * Registers AlteVia as the single native module of this React Native package, with no view
 * managers, so adding the package to the app makes a new AlteVia for each React context.
 */
package com.altevia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AndroidAthesiPhysicalScannerPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
     return Arrays.asList(new NativeModule[] {
        new AlteVia(reactContext) // Register native module
     });
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
     return Collections.emptyList();
  }
}
