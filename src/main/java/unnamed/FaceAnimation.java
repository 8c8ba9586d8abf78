package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One named animation of an Archive: a sequence of frames played one step per update(), either
 * a fixed number of times or for ever, reporting each finished pass to its listener.
 */
public class FaceAnimation {

    public String name;
    public Frame[] frames;
    public MenuListener listener;

    private int frameIndex;
    private int loops = -1;
    private int plays;
    private boolean playing;

    public Frame getFrame() {
        return frames[frameIndex];
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrame(int index) {
        frameIndex = index;
    }

    /**
     * Moves to the next frame while playing. On the last frame it instead counts a pass and
     * either stops there (the loop count is reached) or goes back to frame 0; the listener is
     * told last, so it may freely stop, restart or replace this animation.
     */
    public void update() {
        if (!playing) {
            return;
        }
        if (frameIndex < frames.length - 1) {
            frameIndex++;
            return;
        }
        plays++;
        if (loops > 0 && plays >= loops) {
            playing = false;
        } else {
            frameIndex = 0;
        }
        if (listener != null) {
            listener.onFaceFinished(this);
        }
    }

    /** Starts playing from the current frame. */
    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
        if (listener != null) {
            listener.onFaceStopped(this);
        }
    }

    /** Goes back to frame 0 and forgets the passes played so far. */
    public void reset() {
        frameIndex = 0;
        plays = 0;
    }

    /** True when not playing: stopped, played out or never started. */
    public boolean isFinished() {
        return !playing;
    }

    /** Number of passes to play: 1 plays the frames once, -1 (the default) loops for ever. */
    public void setLoopCount(int loops) {
        this.loops = loops;
    }

    public boolean usesImage(int image) {
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getImage().image == image) {
                return true;
            }
        }
        return false;
    }

    public void draw(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW,
            int clipH, Object unused) {
        getFrame().getImage().draw(g, images, x, y, clipX, clipY, clipW, clipH, null, null);
    }
}
