/*
 * Checks RunLengthEncoding.encode on a buffer that mixes single bytes with long runs of 0x00 and
 * 0xFF.
 */
package com.bixolon.labelprinter.print;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RunLengthEncodingTest {
    @Test
    public void runsOfZeroAndFfBecomeValueAndCountPairsOfAtMost255() {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        bits.write(0x41);
        for (int i = 0; i < 300; i++) bits.write(0x00);
        bits.write(0x7E);
        for (int i = 0; i < 256; i++) bits.write(0xFF);
        bits.write(0x00);
        // Other bytes pass through unchanged, and a run becomes a value and count pair with the
        // count capped at 255. So 300 zeros give (0,255),(0,45), 256 bytes of 0xFF give
        // (FF,255),(FF,1), and the lone final zero gives (0,1).
        assertArrayEquals(new byte[] {0x41, 0, (byte) 255, 0, 45, 0x7E, (byte) 0xFF, (byte) 255, (byte) 0xFF, 1, 0, 1},
                RunLengthEncoding.encode(bits.toByteArray(), 0, 0));
    }
}
