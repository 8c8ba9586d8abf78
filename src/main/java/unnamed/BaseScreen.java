package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by GameContext: loaded step by step while its progress paints, then ticked and
 * painted by the game loop, with keys arriving as the codes GameContext maps them to.
 */
public abstract class BaseScreen {

    /** Runs before the loading steps, on every load. */
    public void loadImages() {
    }

    public abstract int getLoadCount();

    /** One loading step; false when the step failed. */
    public abstract boolean loadResource(int index);

    /** Runs once the last loading step is done. */
    public abstract void beginPlay();

    /** Paints the loading progress. */
    public abstract void paintBackground(Graphics g, int loaded, int total);

    public abstract void paint(Graphics g);

    public abstract void pointerPressed(int x, int y);

    public void handleDrag(int x, int y) {
    }

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public void onKeyHold(int keyCode) {
    }

    /** One tick of the game loop; the screen repaints itself. */
    public abstract void update();

    public abstract void pause();

    public abstract void resume();

    /** The canvas was hidden: show the continue hint. */
    public abstract void showHint();

    public void onPurchaseDone(int code) {
    }

    public void onPurchaseFailed(int code) {
    }
}
