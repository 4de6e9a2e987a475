/*
 * Checks returnNewCodepage, which turns a code-page index into a code-page number: 22 gives 858, 2
 * gives 852, 100 gives 949, 106 gives 932 and 0 gives 437.
 */
package com.bixolon.labelprinter.charset;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharsetInterfaceTest {
    @Test
    public void codePageIndexesMapToCodePages() {
        assertEquals(asList(858, 852, 949, 932, 437), asList(CharsetInterface.returnNewCodepage(22),
                CharsetInterface.returnNewCodepage(2), CharsetInterface.returnNewCodepage(100),
                CharsetInterface.returnNewCodepage(106), CharsetInterface.returnNewCodepage(0)));
    }
}
