package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas with the main menu as the first screen, and hands a pause of
 * the application and the start after it to the current screen.
 */
public final class GameMIDlet extends MIDlet {

    private GameContext canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameContext(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setScreen(new MainMenu());
        }
        else {
            canvas.screen.resume();
        }
    }

    protected void pauseApp() {
        canvas.screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
        SoundPlayer.stop();
        SoundPlayer.load(null);
    }
}
