interface Updatable {
    /** Camera follow rates for Unit.moveTowards: the camera covers 1/rate of the way a step. */
    static int CAMERA_FAST = 2;
    /**
     * A rate of 4 covers a quarter of the remaining gap each step.
     */
    static int CAMERA_SMOOTH = 4;
}
