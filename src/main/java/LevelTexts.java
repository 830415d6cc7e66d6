interface LevelTexts {
    /** Text ids of the chapter titles and descriptions, one per row of the level table. */
    static int[] titleIds = {101, 102, 103, 104, 105, 106, 107, 108, 109};
    /**
     * Row i of both tables is the same chapter, so row 0 pairs 101 with 113.
     */
    static int[] descriptionIds = {113, 114, 115, 116, 117, 118, 119, 120, 121};
}
