/**
 * Interface constant holding eight sound ids, read by index elsewhere.
 */
interface IndexTable {
    static int[] bootSoundIds = new int[]{0, 1, 4, 5, 6, 7, 11, 20};
}
