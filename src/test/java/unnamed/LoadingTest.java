package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/** Archive parsing, FaceAnimation playback, inflate, PixelImage, StringTable and StringUtil. */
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
        a.setMode(mode);
        a.play();
        return a;
    }

    @Test
    public void playOnceStopsOnLastFrameLoopKeepsGoing() {
        int[] calls = new int[2];
        FaceAnimation a = play(1, calls, false);
        for (int i = 0; i < 6; i++) {
            a.update();
            assertEquals(i < 2 ? 0 : 1, calls[0]);
            assertEquals(Math.min(i + 1, 2), a.getFrameIndex());
        }
        assertTrue(a.isFinished());

        calls[0] = 0;
        a = play(-1, calls, false);
        for (int i = 0; i < 7; i++) {
            a.update();
        }
        assertEquals(2, calls[0]);
        assertEquals(1, a.getFrameIndex());
        assertFalse(a.isFinished());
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
        byte[] big = new byte[70000];
        new Random(1).nextBytes(big);
        StringBuffer text = new StringBuffer();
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
        table.put("fee2=9=x");
        assertEquals("9=x", table.get("fee2"));
        assertEquals(42L, table.getValue("fee1"));
        assertEquals(4, table.keys().length);
        try {
            StringTable.loadLines("/no_such.str");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().indexOf("/no_such.str") >= 0);
        }
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a||b|", "|"));
        assertArrayEquals(new String[] {"abc"}, StringUtil.split("abc", "|"));
    }

    @Test
    public void wrapTextHonoursWidthAndNewlines() throws Exception {
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        Object previous = device.get(null);
        device.set(null, fakeDevice());
        try {
            Font font = Font.getDefaultFont();
            assertArrayEquals(new String[] {"ab", "cdefg", "", "hi"},
                StringUtil.wrapText("ab cdefg\n\nhi", 30, font));
            assertArrayEquals(new String[] {"abcde", "fgh"}, StringUtil.wrapText("abcdefgh", 30, font));
            assertArrayEquals(new String[] {"\u4e00\u4e8c", "\u4e09", "abc"},
                StringUtil.wrapText("\u4e00\u4e8c\u4e09 abc", 30, font));
            assertArrayEquals(new String[] {"\u4e00", "\u4e8c"}, StringUtil.wrapText("\u4e00\u4e8c", 5, font));
        } finally {
            device.set(null, previous);
        }
    }

    /** One proxy is both the device and its font manager: Latin characters 6 pixels, others 12. */
    private static Object fakeDevice() {
        return Proxy.newProxyInstance(LoadingTest.class.getClassLoader(),
            new Class[] {Device.class, FontManager.class}, new InvocationHandler() {
                public Object invoke(Object self, Method method, Object[] args) {
                    if (method.getName().equals("getFontManager")) {
                        return self;
                    }
                    String s = args[1] instanceof char[]
                        ? new String((char[]) args[1], (Integer) args[2], (Integer) args[3]) : "" + args[1];
                    int width = 0;
                    for (int i = 0; i < s.length(); i++) {
                        width += s.charAt(i) < 0x80 ? 6 : 12;
                    }
                    return width;
                }
            });
    }
}
