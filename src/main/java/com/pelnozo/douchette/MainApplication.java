package com.pelnozo.douchette;

import android.app.Application;

import com.altevia.AndroidAthesiPhysicalScannerPackage;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application; React Native asks it for the packages whose modules JavaScript can reach.
 */
public class MainApplication extends Application {

  /**
   * Modules from both packages become reachable from JavaScript; a module added to neither package
   * is not.
   */
  public List<ReactPackage> getPackages() {
    return Arrays.<ReactPackage>asList(
        new AndroidAthesiPhysicalScannerPackage(),
        new DouchettePackage()
    );
  }
}
