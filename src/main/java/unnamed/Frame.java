package unnamed;

/**
 * One frame of a FaceAnimation: the image region to draw and the optional text of its .ant line.
 */
public class Frame {

    /** The text after the seventh field of the .ant line, null when the line has none. */
    public String extra;
    private final CardImage image;

    public Frame(CardImage image, String extra) {
        this.image = image;
        this.extra = extra;
    }

    public CardImage getImage() {
        return image;
    }
}
