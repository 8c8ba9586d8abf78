package unnamed;

/**
 * A named blob of bytes read from the resources, e.g. one image file out of poker.bin.
 */
public class RawFile {

    public String name;
    public byte[] data;

    public RawFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
