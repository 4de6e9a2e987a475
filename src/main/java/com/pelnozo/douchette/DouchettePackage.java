/*
 * Hands React Native the five bridge modules it exposes to JavaScript: Bixolon label printing,
 * Bluebird and Honeywell scanning, Brother printing and the HTTP module. Each module is built on
 * the same application context passed in here.
 */
package com.pelnozo.douchette;

import com.android.bixolon.label.printing.BixolonLabelPrinterModule;
import com.android.bluebirdphysicalscanner.BluebirdScannerModule;
import com.android.brotherprinter.BrotherPrinterModule;
import com.android.honeywellphysicalscanner.HoneywellScannerModule;
import com.android.oldhttp.OldHTTPModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the printer, scanner and HTTP bridge modules with React Native.
 */
public class DouchettePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
     // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add modules to
     // it or remove them.
     return Arrays.asList(new NativeModule[] {
        new BixolonLabelPrinterModule(reactContext),
        new BluebirdScannerModule(reactContext),
        new HoneywellScannerModule(reactContext),
        new BrotherPrinterModule(reactContext),
        new OldHTTPModule(reactContext)
     });
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
     // The package exposes no native UI views, only the bridge modules.
     return Collections.emptyList();
  }
}
