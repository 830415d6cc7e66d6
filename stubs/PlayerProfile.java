import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the "more games" promotion portal, an ad service that is not rebuilt here. It
 * offers one entry, shows its title on a plain screen and leaves on select or back.
 */
public class PlayerProfile {
    private static String title = "";
    private static int width = 128;
    private static int height = 128;

    /** The label variant of the menu entry: 0 (text 44); -1 would remove the entry. */
    static int getChoice() {
        return 0;
    }

    static boolean isUnlocked() {
        return getChoice() != -1;
    }

    static boolean hasChanged() {
        return false;
    }

    static boolean isEnabled() {
        return true;
    }

    static void init(Object midlet, Object canvas, int w, int h) {
        width = w;
        height = h;
    }

    static void open(String name, int mode) {
        title = name;
    }

    /** Portal key 25 is select and 26 is back; both leave. */
    static boolean handleKey(int key) {
        return key == 25 || key == 26;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
