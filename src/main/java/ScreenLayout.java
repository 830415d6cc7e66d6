interface ScreenLayout {
    /** y of the blinking prompt on the title screen. */
    static int promptY = 112;
}
