/**
 * Groups constant arrays of short and byte values. Seven arrays have eight entries each, indexed 0
 * to 7, and stateCountA/B have five. As with any static final array, only the references are
 * fixed, not the elements.
 */
final class Tables {
    static final short[] stateSteps = {1, 0, 5, 8, 8, 7, 7, 7};
    static final short[] stateFlags = {0, 0, 10, 12, 0, 16, 0, 58};
    static final short[] stateCodesA = {0, 0, 144, 43, 0, 0, 53, 50};
    static final short[] stateCodesB = {128, 128, 106, 25, 25, 42, 16, 21};
    static final short[] stateArgs = {39, 32, 12, 17, 17, 62, 9, 12};
    static final short[] stateMasksA = {0, 0, 0, 0, 0, 0, 0, 16};
    static final short[] stateMasksB = {0, 0, 0, 0, 17, 0, 62, 62};
    static final byte[] stateCountA = {5, 1, 1, 4, 0};
    static final byte[] stateCountB = {39, 0, 0, 22, 0};
}
