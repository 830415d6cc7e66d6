/**
 * Each table holds twelve entries, so a level or tip index above 11 is out of range.
 */
interface TextTable {
    /** Text ids of the names of levels 0 to 11. */
    static int[] levelNameIds = {101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112};
    /** Text ids of the loading-screen hints of levels 0 to 11. */
    static int[] levelHints = {113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124};
    /** Text ids of the loading tips. */
    static int[] tips = {168, 169, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179};
}
