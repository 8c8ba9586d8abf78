package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing overlay, which is not rebuilt here. Nothing in the game opens a
 * purchase, so this overlay is never visible: it takes no keys and paints nothing.
 */
public final class Overlay {

    private static Overlay instance;

    public boolean visible;

    public static Overlay getInstance() {
        if (instance == null) {
            instance = new Overlay();
        }
        return instance;
    }

    public void keyPressed(int keyCode) {
    }

    public void paint(Graphics g) {
    }
}
