/*
 * Exercises the loading and playback helpers against two test resources and against generated
 * data. An archive resource is parsed into animations, and a three-frame FaceAnimation is stepped
 * update by update while listener callbacks are counted. Raw deflate streams of each block type
 * are inflated back, and one of them is parsed as a pixel image. A string table resource is read,
 * and string splitting is checked. Each test builds its own inputs, so the tests share no state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/** Archive parsing, FaceAnimation playback, inflate, PixelImage, StringTable and split. */
public class LoadingTest {

    @Test
    public void archiveParsesAnimations() throws IOException {
        Archive archive = Archive.load("/loading_test.ant");
        FaceAnimation menu = archive.getAnimation("\u83dc\u5355");
        assertSame(menu, archive.getAnimation("\u83dc\u5355"));
        assertNull(archive.getAnimation("none"));
        assertEquals(2, menu.frames.length);
        CardImage c = menu.frames[0].getImage();
        assertArrayEquals(new int[] {4, 1, 2, 30, 40, 5, -6},
            new int[] {c.image, c.x, c.y, c.width, c.height, c.offsetX, c.offsetY});
        assertEquals("10,20 wide text", menu.frames[0].extra);
        assertNull(menu.frames[1].extra);
        assertTrue(archive.usesImage(2) && archive.usesImage(4) && !archive.usesImage(3));
    }

    /**
     * Builds three empty frames for playback tests. calls[0] counts finish callbacks and calls[1]
     * counts stop callbacks. With restart set, the finish callback rewinds to frame 1 and plays
     * again, which shows whether a restart made inside the callback survives the update that
     * raised it.
     */
    private static FaceAnimation play(int mode, final int[] calls, final boolean restart) {
        FaceAnimation a = new FaceAnimation();
        a.frames = new Frame[] {new Frame(null, null), new Frame(null, null), new Frame(null, null)};
        a.listener = new MenuListener() {
            public void onFaceFinished(FaceAnimation f) {
                calls[0]++;
                if (restart) {
                    f.setFrame(1);
                    f.play();
                }
            }

            public void onFaceStopped(FaceAnimation f) {
                calls[1]++;
            }
        };
        a.setLoopCount(mode);
        a.play();
        return a;
    }

    @Test
    public void playOnceStopsOnLastFrameLoopKeepsGoing() {
        int[] calls = new int[2];
        FaceAnimation a = play(1, calls, false);
        for (int i = 0; i < 6; i++) {
            a.update();
            // Trace for play-once: the first two updates move the animation from frame 0 to frame
            // 2. The third update, already on the last frame, raises finish once. Later updates
            // keep frame 2 and raise nothing more.
            assertEquals(i < 2 ? 0 : 1, calls[0]);
            assertEquals(Math.min(i + 1, 2), a.getFrameIndex());
        }
        assertTrue(a.isFinished());

        calls[0] = 0;
        a = play(-1, calls, false);
        for (int i = 0; i < 7; i++) {
            a.update();
        }
        // Looping trace over seven updates: frames 1, 2, then wrap to 0 with a finish callback,
        // then 1, 2, wrap again with a second finish callback, then 1.
        assertEquals(2, calls[0]);
        assertEquals(1, a.getFrameIndex());
        assertFalse(a.isFinished());
        // Stopping a looping animation marks it finished and raises the stop callback exactly
        // once.
        a.stop();
        assertTrue(a.isFinished());
        assertEquals(1, calls[1]);

        a = play(1, calls, true);
        for (int i = 0; i < 3; i++) {
            a.update();
        }
        assertFalse("a restart from the callback must win", a.isFinished());
        assertEquals(1, a.getFrameIndex());
    }

    /**
     * Writes a raw deflate stream (nowrap) after three unused bytes, so inflate is tested at a
     * nonzero offset. Bits 1 and 2 of the first header byte hold the block type: 0 stored, 1
     * fixed, 2 dynamic.
     */
    private static byte[] deflate(byte[] input, int level, int type) {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(input);
        deflater.finish();
        byte[] out = new byte[input.length + 1024];
        int length = 3 + deflater.deflate(out, 3, out.length - 3);
        assertEquals(type, (out[3] >> 1) & 3);
        return Arrays.copyOf(out, length);
    }

    @Test
    public void inflateStoredFixedDynamicAndPix() throws IOException {
        // 70000 bytes at level 0 exceed the 65535-byte limit of one stored block, so inflate must
        // join several blocks.
        byte[] big = new byte[70000];
        new Random(1).nextBytes(big);
        StringBuffer text = new StringBuffer();
        // The short repeated string in the inputs below compresses with fixed codes. This long
        // mixed ASCII and UTF-8 text makes level 9 pick dynamic Huffman tables, and the assert in
        // deflate confirms both.
        for (int i = 0; i < 3000; i++) {
            text.append(new String[] {"landlord ", "\u738b\u70b8 ", "pass\n"}[(i * i + i / 7) % 3]);
        }
        byte[][] inputs = {big, "hi hi hi!".getBytes(), text.toString().getBytes("UTF-8")};
        for (int type = 0; type < 3; type++) {
            byte[] packed = deflate(inputs[type], type == 0 ? 0 : 9, type);
            assertArrayEquals(inputs[type], StringUtil.inflate(packed, 3, packed.length - 3));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width 2 and height 3 come first, followed by the 2×3 = 6 ARGB pixels that parse must
        // return.
        int[] pixels = {2, 3, 0x80ff0000, 0, -1, 0x12345678, 7, 0x7f0000ff};
        for (int i = 0; i < 8; i++) {
            out.writeInt(pixels[i]);
        }
        byte[] packed = deflate(bytes.toByteArray(), 9, 1);
        PixelImage image = PixelImage.parse(StringUtil.inflate(packed, 3, packed.length - 3));
        assertEquals(2, image.width);
        assertEquals(3, image.height);
        assertArrayEquals(Arrays.copyOfRange(pixels, 2, 8), image.pixels);
    }

    @Test
    public void stringTableAndSplit() throws IOException {
        StringTable table = new StringTable("/loading_test.str");
        assertEquals("\u5267\u60c5", table.get("mode"));
        assertEquals("a=b", table.get("url"));
        // Only the first '=' splits key from value, so the value keeps "9=x".
        table.put("fee2=9=x");
        assertEquals("9=x", table.get("fee2"));
        assertEquals(42L, table.getValue("fee1"));
        assertEquals(4, table.keys().length);
        try {
            StringTable.loadLines("/no_such.str");
            fail();
        } catch (IOException expected) {
            // A missing resource raises IOException whose message names the path.
            assertTrue(expected.getMessage().indexOf("/no_such.str") >= 0);
        }
        // Empty fields between adjacent separators and after a trailing separator are kept.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a||b|", "|"));
        assertArrayEquals(new String[] {"abc"}, StringUtil.split("abc", "|"));
    }
}
