import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start creates the game canvas, shows it and runs its frame loop; a later
 * start resumes it.
 */
public class GloftFAR2 extends MIDlet {
    static GloftFAR2 instance;
    private GameScreen screen;

    public GloftFAR2() {
        instance = this;
    }

    protected void startApp() {
        // startApp also runs after every pauseApp; only the first call creates the canvas and
        // starts its frame thread.
        if (screen == null) {
            Display display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            // A later start undoes pauseApp: the loop and both sound channels continue, and the
            // next frame redraws everything.
            MathUtil.suspend(false);
            Sprite.resumeChannel(0);
            Sprite.resumeChannel(1);
            screen.onResume();
        }
    }

    protected void pauseApp() {
        MathUtil.suspend(true);
        Sprite.pauseChannel(0);
        Sprite.pauseChannel(1);
    }

    protected void destroyApp(boolean unconditional) {
        MathUtil.quit();
    }
}
