interface Renderable {
    /** y of the page counter at the bottom of a screen. */
    static int bottomY = 114;
    /** Left edge of text blocks that are 112 pixels wide. */
    static int LEFT_MARGIN = 8;
}
