/**
 * Holds only constant lookup arrays, as package-visible static final fields with no methods, so
 * other classes do all reads by index, and an index past an array's end throws
 * ArrayIndexOutOfBoundsException. The references are final, but the elements can still be written.
 * Several arrays share a length: rowSpansA/B have 12 entries, widthsA/B and heightsA/B 22, gridA
 * to gridD 20, the rowCodes arrays with rowOffsets and rowFlags 14, and deltasA/B 18.
 */
public final class SpriteTables {

    /**
     * The two rows differ in length, with 33 and 36 entries, so indices 33 to 35 exist only in row
     * 1. Each row is strictly increasing; for example, row 0 rises by 4 between its first two
     * entries.
     */
    static final short[][] columnOffsets = {
        {0, 4, 8, 12, 15, 19, 23, 28, 32, 36, 40, 44, 48, 53, 57, 61, 65, 69, 73, 76, 80, 85, 89, 93, 97, 102, 107, 112, 118, 122, 126, 132, 136},
        {0, 4, 5, 9, 13, 17, 21, 25, 28, 32, 36, 39, 40, 41, 42, 43, 44, 47, 50, 54, 59, 62, 64, 66, 68, 70, 71, 74, 79, 84, 89, 94, 99, 104, 109, 112}
    };

    static final byte[] rowSpansA = {
        0, 30, -65, 0, 0, 1, 15, 16, 0, 2, 15, 9
    };

   
    static final byte[] rowSpansB = {
        9, 0, 1, 0, 16, 1, 9, 0, 0, 0, 8, 8
    };

   
    static final short[] extraDeltas = {-1, -1, -9};
   
    static final byte[] codesA = {0, 8, 8};
   
    static final byte[] codesB = {-9, 32, 31};
   
    static final byte[] codesC = {8, 8, 8};

    static final byte[] widthsA = {
        0, 5, 11, 16, 0, 0, 5, 10, 15, 15, 0, 5, 10, 0, 5, 10, 0, 0, 0, 10, 14, 14
    };

   
    static final byte[] widthsB = {
        0, 0, 5, 0, 5, 7, 5, 0, 5, 5, 10, 10, 10, 15, 15, 15, 0, 0, 15, 15, 0, 2
    };

   
    static final byte[] heightsA = {
        5, 5, 5, 4, 5, 5, 6, 5, 3, 5, 5, 5, 5, 5, 5, 5, 0, 0, 4, 5, 5, 5
    };

    static final byte[] heightsB = {
        5, 5, 5, 4, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 5, 5, 3, 3
    };

   
    /**
     * lengthsA and lengthsB have 18 entries but lengthsC and lengthsD only 16, so indices 16 and
     * 17 exist only in the first two.
     */
    static final short[] lengthsA = {
        3, 3, 2, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59, 84
    };

   
    static final byte[] lengthsB = {
        12, 19, 26, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1, 18
    };

   
    static final byte[] lengthsC = {
        10, 10, 10, 0, 0, 0, 31, 31, 0, 0, 0, 0, 0, 0, 0, 0
    };

   
    /**
     * Each non-zero entry is one less than lengthsB at the same index, e.g. 11 against 12 at index
     * 0.
     */
    static final byte[] lengthsD = {
        11, 18, 25, 0, 0, 0, 11, 18, 0, 0, 0, 0, 0, 0, 0, 0
    };

   
    static final short[] valuesA = {73, 73, 86, 86};

   
    static final byte[] valuesB = {11, 29, 11, 29};

   
    /**
     * Equals lengthsA at indices 3 to 16 and is zero at 0 to 2. limitsB relates to lengthsB the
     * same way, e.g. index 11 holds 69 and 36 in both pairs.
     */
    static final short[] limitsA = {
        0, 0, 0, 0, 0, 0, 23, 24, 0, 0, 56, 69, 82, 0, 0, 0, 59
    };

   
    static final byte[] limitsB = {
        0, 0, 0, 0, 0, 0, 12, 19, 0, 0, 36, 36, 36, 0, 0, 0, 1
    };

   
    static final short[] valuesC = {88, 88};

   
    static final byte[] valuesD = {11, 29};

   
    static final short[] gridA = {
        1, 21, 24, 54, 20, 50, 0, 24, 54, 51, 81, 51, 98, 36, 8, 8, 8, 8, 51, 51
    };

   
    static final short[] gridB = {
        9, 9, 1, 35, 8, 8, 8, 0, 42, 9, 9, 9, 35, 22, 8, 8, 8, 8, 9, 9
    };

   
    static final short[] gridC = {
        19, 74, 71, 41, 75, 45, 80, 94, 94, 28, 13, 43, 1, 5, 54, 62, 70, 78, 43, 28
    };

   
    static final short[] gridD = {
        25, 25, 7, 7, 26, 26, 26, 0, 42, 24, 24, 24, 1, 7, 25, 25, 25, 25, 24, 24
    };

    /**
     * These arrays, together with rowOffsets and rowFlags, are zero from index 8 through 13.
     */
    static final byte[] rowCodesA = {
        15, 15, 15, 15, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

   
    static final byte[] rowCodesB = {
        10, 18, 18, 18, 18, 20, 20, 20, 0, 0, 0, 0, 0, 0
    };

   
    static final byte[] rowCodesC = {
        4, 4, 4, 4, 4, 15, 15, 15, 0, 0, 0, 0, 0, 0
    };

   
    static final byte[] rowCodesD = {
        8, 8, 8, 8, 8, 7, 7, 7, 0, 0, 0, 0, 0, 0
    };

   
    static final short[] rowOffsets = {
        20, 50, 63, 76, 89, 51, 64, 77, 0, 0, 0, 0, 0, 0
    };

   
    static final byte[] rowFlags = {
        0, 35, 35, 35, 35, 35, 35, 35, 0, 0, 0, 0, 0, 0
    };

   
    static final byte[] tailA = {74, 81, 84, 89};

   
    static final byte[] tailB = {22, 22, 22, 24};

   
    /**
     * Indices 7 and 17 are negative in both arrays, holding -12/-5 and -12/-3.
     */
    static final byte[] deltasA = {
        0, 0, 26, 20, 0, 25, 10, -12, 0, 0, 0, 0, 0, 0, 0, 0, 0, -12
    };

   
    static final byte[] deltasB = {
        0, 2, 15, 0, 0, 10, 8, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, -3
    };

}
