package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playing card. The id is the card image index: rank * 4 + suit for the 52 suited cards,
 * 52 for the small joker and 53 for the big joker. Ranks run 0..12 for 3, 4, ..., K, A, 2, then
 * 13 for the small joker and 14 for the big joker.
 */
public final class Card {
    public int id;
    public int rank;
    public boolean selected;

    public Card(int id) {
        this.id = id;
        this.rank = id < 52 ? id >> 2 : id - 39;
    }

    /** A new card with the same id and the same selected flag. */
    public Card copy() {
        Card card = new Card(id);
        card.selected = selected;
        return card;
    }

    /**
     * Draws the card with its bottom-left corner at (x, y), a quarter of its height higher when
     * selected.
     */
    public void draw(Graphics g, CardImage[] cardImages, Image[] images, int x, int y) {
        CardImage img = cardImages[id];
        if (selected) {
            y -= img.height >> 2;
        }
        img.draw(g, images, x, y, img.offsetX + x, y + img.offsetY, img.width, img.height, null, null);
    }

    /** Draws the card with (x, y) at the given Graphics anchor point instead of its bottom-left. */
    public void drawAnchored(Graphics g, CardImage[] cardImages, Image[] images, int x, int y, int anchor) {
        CardImage img = cardImages[id];
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= img.width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= img.width >> 1;
        }
        if ((anchor & Graphics.TOP) != 0) {
            y += img.height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += img.height >> 1;
        }
        draw(g, cardImages, images, x, y);
    }
}
