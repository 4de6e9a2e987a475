/*
 * Checks that DatabaseManager keeps a single row per options table. A second insert of connection
 * or image options replaces the stored values instead of adding a row, and text containing
 * apostrophes comes back unchanged. getInterfaceType returns -1 while nothing is stored.
 */
package com.bixolon.labelprinter.LocalDatabase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    @Test
    public void optionsAreStoredThenUpdatedInTheirOneRow() {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        assertEquals("nothing stored", -1, db.getInterfaceType());
        assertTrue(db.insertConnectionInfo(1, 2, "192.168.0.10", 9100));
        assertEquals(asList(1, 2, 9100), asList(db.getInterfaceType(), db.getPrinterType(), db.getPrinterPort()));
        assertTrue(db.insertConnectionInfo(3, 4, "O'Neil's printer", 9101));
        // getColumnCount on the table still gives 1 after two inserts.
        assertEquals(1, db.getColumnCount("ConnectOption"));
        assertEquals(asList(3, 4, 9101), asList(db.getInterfaceType(), db.getPrinterType(), db.getPrinterPort()));
        assertEquals("O'Neil's printer", db.getPrinterAddress());

        assertTrue(db.insertImageInfo(1, "/sdcard/logo.png", 0, 384, 1, 0, 50, 1, 128));
        assertEquals("/sdcard/logo.png", db.getImagePath());
        assertTrue(db.insertImageInfo(2, "/sdcard/l'image.png", 1, 576, 0, 90, 60, 2, 100));
        assertEquals(1, db.getColumnCount("ImageOption"));
        assertEquals("/sdcard/l'image.png", db.getImagePath());
        // Each getter returns its argument from the latest insertImageInfo, in the argument order
        // after the path.
        assertEquals(asList(2, 1, 576, 0, 90, 60, 2, 100), asList(db.getImageCommand(), db.getImageAlignment(),
                db.getImageWidth(), db.getImageDither(), db.getImageRotate(), db.getImageBrightness(),
                db.getImageSplitCount(), db.getImageThreshold()));
    }
}
