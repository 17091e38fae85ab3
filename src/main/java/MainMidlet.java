/*
 * Runs the MIDlet lifecycle through static fields of the game classes. The first startApp call
 * loads the text table and shows a RaceCanvas, and later calls only flag a background redraw.
 * destroyApp clears shared singletons before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet for the Race game.
 * Handles application lifecycle and screen management.
 */
public class MainMidlet extends MIDlet {

    public boolean started = true;

    public MainMidlet() {
    }


    public void startApp() {
        // started is true only before the first call, so later calls, such as a resume after
        // pauseApp, just request a redraw.
        if( started ) {
            started = false;

            // This canvas stays current if loading the texts or building the race canvas throws.
            Display.getDisplay(this).setCurrent(new ScoreSubmitCanvas());

            try {
                TextTable.loadTexts("/0");

                RaceCanvas canvas = new RaceCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            GameScreen.needsBgRedraw = true;
        }
    }

    public void pauseApp() {
        RaceCanvas.paused = true;
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        RaceCanvas.running = false;
        RaceCanvas.instance = null;
        GameScreen.instance = null;
        MenuScreen.current = null;

        Sprite.scene = null;
        notifyDestroyed();
    }
}
