package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A decoded .pix image: its inflated layout is a big-endian int width, int height, then
 * width*height ARGB ints, row by row.
 */
public class PixelImage {

    public int[] pixels;
    public int width;
    public int height;

    public static PixelImage parse(byte[] data) throws IOException {
        DataInputStream in = StringUtil.openStream(data, 0, data.length);
        try {
            PixelImage image = new PixelImage();
            image.width = in.readInt();
            image.height = in.readInt();
            image.pixels = new int[image.width * image.height];
            for (int i = 0; i < image.pixels.length; i++) {
                image.pixels[i] = in.readInt();
            }
            return image;
        } finally {
            in.close();
        }
    }
}
