/*
 * Defines integer code-page identifiers and turns a small legacy code-page index into one of them.
 * The constants are plain values. returnNewCodepage holds the only logic: a switch that picks a
 * constant for each listed index and falls back to CP437 for any other. Several constants are
 * never returned by that switch, among them the UTF, Thai, TCVN3, VISCII, Farsi and Katakana ones.
 */
package com.bixolon.labelprinter.charset;

public class CharsetInterface {
    public static final int CODEPAGE_CP437 = 437; // The USA, Netherlands,
    // Switzerland,
    public static final int CODEPAGE_KSC5601 = 949;
    /**
     * Value 1 is also a legacy index accepted by returnNewCodepage, where it maps to CP850 and not
     * to this constant, so the two numberings must not be mixed.
     */
    public static final int CODEPAGE_KATAKANA = 1;
    public static final int CODEPAGE_CP850 = 850; // English, Basic text
    public static final int CODEPAGE_CP852 = 852; // Central Europe
    public static final int CODEPAGE_CP855 = 855; // Cyrillic(Russian)
    public static final int CODEPAGE_CP857 = 857; // Turkey
    public static final int CODEPAGE_CP858 = 858;

    public static final int CODEPAGE_CP860 = 860; // Portugal
    public static final int CODEPAGE_CP862 = 862; // israel
    // Hebrew
    public static final int CODEPAGE_CP863 = 863; // Canada,France
    public static final int CODEPAGE_CP864 = 864; // arabic
    public static final int CODEPAGE_CP865 = 865; // Denmark,Norway


    public static final int CODEPAGE_CP866 = 866; // Cyrillic(Russian)
    public static final int CODEPAGE_CP874 = 874; // Thailand
    public static final int CODEPAGE_CP928 = 928; // greek
    public static final int CODEPAGE_CP737 = 737; // greek
    public static final int CODEPAGE_CP775 = 775; // Lithuania
    public static final int CODEPAGE_CP865_1252 = 8651252; // unknown
    // country
    public static final int CODEPAGE_GB2312 = 936;
    public static final int CODEPAGE_BIG5 = 950;
    public static final int CODEPAGE_FARSI = 27;

    public static final int CODEPAGE_SHIFTJIS = 932; // JIS X 0208
    public static final int CODEPAGE_UTF8 = 65001;
    public static final int CODEPAGE_UTF16 = 997;
    public static final int CODEPAGE_UTF32 = 12000;
    public static final int CODEPAGE_VISCII = 51; // Vietnam

    public static final int CODEPAGE_WPC1250 = 1250;
    public static final int CODEPAGE_WPC1251 = 1251; // Cyrillic(Russian)
    public static final int CODEPAGE_WPC1252 = 1252; // Windows-1252 Western
    public static final int CODEPAGE_WPC1253 = 1253;
    public static final int CODEPAGE_WPC1254 = 1254;
    public static final int CODEPAGE_WPC1255 = 1255; // Hebrew
    public static final int CODEPAGE_WPC1256 = 1256; // Arabic
    public static final int CODEPAGE_WPC1257 = 1257; // Lithuania
    public static final int CODEPAGE_WPC1258 = 1258; // Vietnam
    public static final int CODEPAGE_THAI11 = 34;
    public static final int CODEPAGE_THAI16 = 39;
    public static final int CODEPAGE_THAI18 = 35;
    public static final int CODEPAGE_THAI42 = 23;
    public static final int CODEPAGE_THAI14 = 31;
    public static final int CODEPAGE_LATIN9 = 48;
    public static final int CODEPAGE_KHMER = 42;
    public static final int CODEPAGE_HEBREW_OLD = 32;     // Israel old
    public static final int CODEPAGE_TCVN3 = 49;
    public static final int CODEPAGE_TCVN3_CAPITAL = 50;



    /**
     * Returns a code-page constant for a legacy index, never the index itself except for 42.
     * Example: index 6 returns 1252, and index 0 returns 437.
     */
    public static int returnNewCodepage(int oldCodepage) {
        // Every branch, including default, overwrites this value, so it only mirrors the fallback.
        int newCodepage = CODEPAGE_CP437;

        switch (oldCodepage) {
            // Indices 1 to 22 each map to a different single-byte code page in no arithmetic
            // order, so each new index needs its own case.
            case 1:
            	newCodepage = CODEPAGE_CP850;
                break;

            case 2:
            	newCodepage = CODEPAGE_CP852;
                break;

            case 3:
            	newCodepage = CODEPAGE_CP860;
                break;

            case 4:
            	newCodepage = CODEPAGE_CP863;
                break;

            case 5:
            	newCodepage = CODEPAGE_CP865;
                break;

            case 6:
            	newCodepage = CODEPAGE_WPC1252;
                break;

            case 7:
            	newCodepage = CODEPAGE_CP865_1252;
                break;

            case 8:
            	newCodepage = CODEPAGE_CP857;
                break;

            case 9:
            	newCodepage = CODEPAGE_CP737;
                break;

            case 10:
            	newCodepage = CODEPAGE_WPC1250;
                break;

            case 11:
            	newCodepage = CODEPAGE_WPC1253;
                break;

            case 12:
            	newCodepage = CODEPAGE_WPC1254;
                break;

            case 13:
            	newCodepage = CODEPAGE_CP855;
                break;

            case 14:
            	newCodepage = CODEPAGE_CP862;
                break;

            case 15:
            	newCodepage = CODEPAGE_CP866;
                break;

            case 16:
            	newCodepage = CODEPAGE_WPC1251;
                break;

            case 17:
            	newCodepage = CODEPAGE_WPC1255;
                break;

            case 18:
            	newCodepage = CODEPAGE_CP928;
                break;

            case 19:
            	newCodepage = CODEPAGE_CP864;
                break;
            case 20:
            	newCodepage = CODEPAGE_CP775;
                break;
            case 21:
            	newCodepage = CODEPAGE_WPC1257;
                break;
            case 22:
            	newCodepage = CODEPAGE_CP858;
                break;
            // 42 returns 42 because the Khmer constant has that same value.
            case 42:
            	newCodepage = CODEPAGE_KHMER;
                break;
            // Two indices give Big5 (66 and 110) and two give GB2312 (71 and 109), so a result
            // cannot be traced back to a single index.
            case 66:
            	newCodepage = CODEPAGE_BIG5;
                break;
            case 71:
            	newCodepage = CODEPAGE_GB2312;
                break;
            // Indices 97 to 102 fall through to one assignment and, together with 75, all yield
            // 949.
            case 97: 
            case 98: 
            case 99: 
            case 100: 
            case 101: 
            case 102:
            	newCodepage = CODEPAGE_KSC5601;
                break;

            // Both 74 and 106 yield 932.
            case 74: 
            case 106: 
            	newCodepage = CODEPAGE_SHIFTJIS;
                break;

            case 109:
            	newCodepage = CODEPAGE_GB2312;
                break;

            case 110:
            	newCodepage = CODEPAGE_BIG5;
                break;
            case 75:
            	newCodepage = CODEPAGE_KSC5601;
                break;
            
            // Any unlisted index yields 437, including 0, negatives and 23 to 41.
            default:
            	newCodepage = CODEPAGE_CP437;
                break;
        }
		return newCodepage;
	}
}
