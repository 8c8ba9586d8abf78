package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The animations of one .ant file, by name. A line "@name" starts an animation; every other
 * line (except '#' comments) is one frame of it: "image x y w h offsetX offsetY [text]".
 */
public class Archive {

    private final Hashtable animations = new Hashtable();
    /** Image numbers used by some frame, as Integer keys. */
    private final Hashtable usedImages = new Hashtable();

    private Archive() {
    }

    public static Archive load(String path) throws IOException {
        Archive archive = new Archive();
        String[] lines = StringTable.loadLines(path);
        FaceAnimation current = null;
        Vector frames = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@")) {
                archive.finish(current, frames);
                current = new FaceAnimation();
                current.name = line.substring(1);
                continue;
            }
            String[] fields = StringUtil.split(line, " ");
            CardImage image = new CardImage();
            image.image = Integer.parseInt(fields[0]);
            image.x = Integer.parseInt(fields[1]);
            image.y = Integer.parseInt(fields[2]);
            image.width = Integer.parseInt(fields[3]);
            image.height = Integer.parseInt(fields[4]);
            image.offsetX = Integer.parseInt(fields[5]);
            image.offsetY = Integer.parseInt(fields[6]);
            // The text is the rest of the line after the seventh field's separator.
            String extra = null;
            if (fields.length > 7) {
                int start = 0;
                for (int f = 0; f < 7; f++) {
                    start = line.indexOf(' ', start) + 1;
                }
                extra = line.substring(start);
            }
            frames.addElement(new Frame(image, extra));
            archive.usedImages.put(new Integer(image.image), Boolean.TRUE);
        }
        archive.finish(current, frames);
        return archive;
    }

    /** The animation with that name (the same object on every call), or null. */
    public FaceAnimation getAnimation(String name) {
        return (FaceAnimation) animations.get(name);
    }

    /** True when some frame of some animation here uses image number image. */
    public boolean usesImage(int image) {
        return usedImages.containsKey(new Integer(image));
    }

    private void finish(FaceAnimation animation, Vector frames) {
        if (animation == null) {
            return;
        }
        animation.frames = new Frame[frames.size()];
        frames.copyInto(animation.frames);
        frames.removeAllElements();
        animations.put(animation.name, animation);
    }
}
