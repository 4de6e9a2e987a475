/*
 * Compresses a byte array with a run-length scheme. Runs of 0x00 or 0xFF are written as that byte
 * followed by a one-byte count, and every other byte is copied unchanged. encode runs compress
 * over the whole input into a fixed-size ByteBuffer and returns only the bytes that were written.
 */
package com.bixolon.labelprinter.print;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RunLengthEncoding {
    public static final boolean D = true;
    private static final String TAG = "RunLengthEncoding";

    static int BUFFER_CAPACITY = 1024 * 168;//172KB
    private static int FIRST_HEIGHT = 600;
    private static int HEIGHT = 200;

    public static byte[] encode(byte[] bits, int width, int height) {

    	// The encoded output must fit in BUFFER_CAPACITY bytes, or ByteBuffer.put throws
    	// BufferOverflowException.
    	ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);
    	
        compress(bits, buffer, bits.length, 0, bits.length);
        
        byte[] resultArray = Arrays.copyOfRange(buffer.array(), 0, buffer.position());
        
        Log.i(TAG, "New array lenght: "+resultArray.length);
        return resultArray;
    }
    
    private static int compress(byte[] bits, ByteBuffer mEncodingBuffer, int changed, int fp, int fp_end) {
        int count = 0;
    	for (count = 0; count < changed; count++) {
            // Step 1. zero processing
            byte b;
            int zeroCount;
            
            if (bits[count + fp] == 0) {
                b = 0;
                zeroCount = getCodeCount(bits, b, count + fp, fp_end);
                mEncodingBuffer.put(b);
                mEncodingBuffer.put((byte) (zeroCount));
                // Together with the loop's own increment, this moves count to the first byte after
                // the run. Example: 00 00 00 41 FF encodes to 00 03 41 FF 01.
                count += (zeroCount - 1);
            } else if ((bits[count + fp] & 0xff) == 0xff) {// compare as unsigned
                // Step 2. 0xff processing */
                b = (byte) 0xff;
                zeroCount = getCodeCount(bits, b, count + fp, fp_end);
                mEncodingBuffer.put(b);
                mEncodingBuffer.put((byte) (zeroCount));
                count += (zeroCount - 1);
            } else {
                // Step 3. other processing
                mEncodingBuffer.put(bits[count + fp]);
            }
        }
        
        return count;
    } // end of compress

    private static int getCodeCount(byte[] bits, byte code, int fp, int fp_end) {
        int count = 0;
        
        while (fp < fp_end && code == bits[fp]) {
            fp++;
            count++;
            // Caps a run at 255 so its count fits in one byte; 300 zeros become 00 FF 00 2D.
            if (count == 255) return count;
        }
        
        return count;
    } //end of getCodeCount
    
}
