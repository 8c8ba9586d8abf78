package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One rectangular region of one of the loaded images, drawn shifted by (offsetX, offsetY).
 */
public class CardImage {

    /** Index into the Image[] passed to draw. */
    public int image;
    /** The region inside that image. */
    public int x;
    public int y;
    public int width;
    public int height;
    /** Where the region's top-left corner goes relative to the point passed to draw. */
    public int offsetX;
    public int offsetY;

    public void draw(Graphics g, Image[] images, int x, int y, int clipX, int clipY, int clipW,
            int clipH, Object unusedA, Object unusedB) {
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawRegion(images[image], this.x, this.y, width, height, Sprite.TRANS_NONE,
                x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
