/*
 * Checks that a new Host registers exactly these six modules under their JavaScript names, so
 * adding or dropping a package changes this set.
 */
package com.pelnozo.douchette;

import static org.junit.Assert.assertEquals;

import com.pelnozo.douchette.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void packagesRegisterEveryModuleUnderItsJavaScriptName() {
        assertEquals(new HashSet<>(Arrays.asList("AndroidAthesiPhysicalScanner", "AndroidBixolonLabelPrinter",
                "AndroidBluebirdPhysicalScanner", "AndroidHoneywellPhysicalScanner", "AndroidBrotherPrinter",
                "OldHTTPModule")), new Host().modules.keySet());
    }
}
