/*
 * Key and pointer callbacks on the UI thread become int[] events {type, a, b} in a queue, which
 * the one loop thread, started by the first setScreen, drains into the current screen before
 * ticking it. setScreen only records the next screen and raises the loading flag; the loop thread
 * then runs that screen's loading steps and beginPlay, while paint draws either the progress or
 * the screen, depending on the same flag. The screen, loading, paused and running fields are read
 * and written from both threads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The one full-screen canvas. It loads the current screen step by step while the screen paints
 * its progress, then runs the game loop: key and pointer events, turned into the screens' codes,
 * are handed on from the loop's thread, and the screen is ticked every TICK milliseconds.
 */
public final class GameContext extends Canvas implements Runnable {

    /**
     * Each loop pass sleeps what is left of TICK after its work, but at least 10 ms: a pass of 20
     * ms sleeps 40, one of 55 ms sleeps 10.
     */
    private static final long TICK = 60L;
    /**
     * Event types, stored as the first int of a queued event; DRAG is what the default branch of
     * dispatchEvents handles.
     */
    private static final int PRESS = 0;
    private static final int RELEASE = 1;
    private static final int HOLD = 2;
    private static final int POINTER = 3;
    private static final int DRAG = 4;

    public static final Font font = Font.getDefaultFont();
    public static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Set by the constructor so that static code such as SoundPlayer can report errors; the last
     * canvas built wins.
     */
    private static GameContext instance;

    public final MIDlet midlet;
    public final int screenWidth;
    public final int screenHeight;
    public final int centerX;
    public final int centerY;
    /** 1 turns on the debug keys and logs of the screens. */
    public int debugMode;
    /** 1 makes the menu ignore the '#' key. */
    public int inputMode;

    /**
     * Read by GameMIDlet too; the loop copies it once per pass and compares against that copy to
     * notice a change made mid-pass.
     */
    BaseScreen screen;
    private volatile boolean loading;
    private int loaded;
    /**
     * Kept at least 1 here and in load, so paintBackground never gets a total of 0.
     */
    private int total = 1;
    private volatile boolean paused;
    private volatile boolean running;
    /**
     * Guarded by synchronizing on itself, since the UI thread adds events while the loop thread
     * removes them.
     */
    private final Vector events = new Vector();

    public GameContext(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public static GameContext getInstance() {
        return instance;
    }

    /**
     * Makes screen the current one. The game loop loads it (loadImages, then every loadResource
     * step while paintBackground shows the progress), calls its beginPlay and then ticks it.
     */
    public final void setScreen(BaseScreen next) {
        loaded = 0;
        total = 1;
        // The flag is raised before the screen is swapped, so a loop pass that still sees the old
        // screen loads it again rather than ticking the new one unloaded.
        loading = true;
        screen = next;
        // Only the first call, or the first after stop, starts a loop thread; later calls are
        // picked up by the running loop.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * While paused, the loop still loads a newly set screen, but queued events wait and the screen
     * is not ticked.
     */
    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /** Ends the game loop. */
    final void stop() {
        running = false;
    }

    public final void reportError(Throwable ex, String place, int level) {
        System.err.println(new StringBuffer("Error (").append(level).append(") in ").append(place).toString());
        ex.printStackTrace();
    }

    /**
     * The screens' code for a key: 1 fire, 2 up, 4 down, 8 left, 16 right, 32 hint, 32768 '*',
     * 65536 '#', 131072 left soft key, 262144 right soft key; a code answers itself, any other
     * key 0.
     */
    public int getGameAction(int key) {
        switch (key) {
        case 1:
        case 2:
        case 4:
        case 8:
        case 16:
        case 32:
        case 32768:
        case 65536:
        case 131072:
        case 262144:
            return key;
        case KEY_NUM5:
            return 1;
        case KEY_NUM2:
            return 2;
        case KEY_NUM8:
            return 4;
        case KEY_NUM4:
            return 8;
        case KEY_NUM6:
            return 16;
        case KEY_NUM0:
            return 32;
        case KEY_STAR:
            return 32768;
        case KEY_POUND:
            return 65536;
        case -6:
            return 131072;
        case -7:
            return 262144;
        default:
            break;
        }
        // Keys not listed above fall back to the platform's game actions, so an arrow key mapped
        // to UP gives 2; the number keys are matched first and win over the platform mapping. A
        // code the platform rejects gives 0, like an unmapped key.
        try {
            switch (super.getGameAction(key)) {
            case FIRE:
                return 1;
            case UP:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case RIGHT:
                return 16;
            default:
                return 0;
            }
        }
        catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            BaseScreen current = screen;
            try {
                if (loading) {
                    load(current);
                }
                else if (!paused) {
                    dispatchEvents(current);
                    // Skipped when an event handler switched screens, so a new screen is never
                    // ticked before it is loaded.
                    if (current == screen && !loading) {
                        current.update();
                    }
                }
            }
            catch (Throwable ex) {
                // Any failure of the screen is only reported, and the loop goes on with the next
                // pass.
                reportError(ex, "GameContext.run()", 1);
            }
            try {
                Thread.sleep(Math.max(10L, TICK - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Runs on the loop thread and blocks it for the whole load. Each repaint is serviced before
     * its step, so with 3 steps paintBackground sees 0, 1 and 2, then 3 after the loop; a failing
     * step is reported and loading goes on.
     */
    private void load(BaseScreen next) {
        next.loadImages();
        total = Math.max(1, next.getLoadCount());
        for (loaded = 0; loaded < total; loaded++) {
            repaint();
            serviceRepaints();
            if (!next.loadResource(loaded)) {
                reportError(new Exception("a loading step failed"), new StringBuffer("GameContext.setScreen() step ").append(loaded).toString(), 1);
            }
        }
        repaint();
        serviceRepaints();
        next.beginPlay();
        // Only cleared when no other screen was set during the load; otherwise the next pass loads
        // the newer one.
        if (next == screen) {
            loading = false;
        }
    }

    /** Hands the waiting events to the screen, up to one that brings in another screen. */
    private void dispatchEvents(BaseScreen current) {
        // Later events stay queued and reach the new screen once it has loaded.
        while (current == screen && !loading) {
            int[] event;
            synchronized (events) {
                // The event is taken out under the lock but handled outside it, so the UI thread
                // can queue events while a handler runs.
                if (events.isEmpty()) {
                    return;
                }
                event = (int[])events.elementAt(0);
                events.removeElementAt(0);
            }
            switch (event[0]) {
            case PRESS:
                current.keyPressed(event[1]);
                break;
            case RELEASE:
                current.keyReleased(event[1]);
                break;
            case HOLD:
                current.onKeyHold(event[1]);
                break;
            case POINTER:
                current.pointerPressed(event[1], event[2]);
                break;
            default:
                current.handleDrag(event[1], event[2]);
                break;
            }
        }
    }

    private void queue(int type, int a, int b) {
        synchronized (events) {
            events.addElement(new int[] {type, a, b});
        }
    }

    private void queueKey(int type, int keyCode) {
        // Keys with no screen code are dropped here and never queued.
        int code = getGameAction(keyCode);
        if (code != 0) {
            queue(type, code, 0);
        }
    }

    protected void paint(Graphics g) {
        BaseScreen current = screen;
        if (current == null) {
            return;
        }
        try {
            if (loading) {
                // loaded and total are written by the loop thread while load runs.
                current.paintBackground(g, loaded, total);
            }
            else {
                current.paint(g);
            }
        }
        catch (Throwable ex) {
            reportError(ex, "GameContext.paint()", 1);
        }
    }

    protected void keyPressed(int keyCode) {
        queueKey(PRESS, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueKey(RELEASE, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        queueKey(HOLD, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        queue(POINTER, x, y);
    }

    protected void pointerDragged(int x, int y) {
        queue(DRAG, x, y);
    }

    protected void hideNotify() {
        // No hint is shown while a screen is still loading.
        if (screen != null && !loading) {
            screen.showHint();
        }
    }
}
