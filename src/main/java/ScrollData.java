interface ScrollData {
    /** Wrap width of the about text. */
    static int lineWidth = 120;
    /** First line of each about page; the last value ends the last page. */
    static int[] pageBreaks = {0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 9999};
    /** Two triangles: the down arrow shown while pages follow, then the up arrow. */
    static int[] arrowPoints = {104, 110, 114, 110, 109, 117, 14, 117, 24, 117, 19, 110};
}
