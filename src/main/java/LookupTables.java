/**
 * Holds fixed numeric tables in package-private static arrays and has no methods. Seven short
 * arrays have eight entries each, and two byte arrays have five each.
 */
final class LookupTables {

    static final short indexes[] = new short[] {
        1,      0,     5,      8,      8,      7,      7,      7
    };

    static final short counts[] = new short[] {
        0,      0,     10,      12,     0,     16,     0,      58
    };

    static final short offsets[] = new short[] {
        0,      0,     147,    43,     0,     0,      53,     50
    };

    static final short widths[] = new short[] {
        132,    132,    106,    25,     25,     42,     16,     21
    };

    static final short heights[] = new short[] {
        39,     32,     12,     17,     17,     62,     9,      12
    };

    /**
     * Only the final entry is nonzero, written in hex as 0x10, which equals 16.
     */
    static final short flags[] = new short[] {
        0,      0,      0,      0,      0,      0,      0,      0x10
    };

    static final short gaps[] = new short[] {
        0,      0,      0,      0,      17,     0,      62,     62
    };

    /**
     * Has five entries, unlike the eight-entry short arrays above, so indexes 5 to 7 valid there
     * fall outside this array.
     */
    static final byte modes[] = new byte[] {
        5, 1, 1, 4, 0
    };

    static final byte levels[] = new byte[] {
        39, 0, 0, 22, 0 
    };

}
