package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the lines of UTF-8 text resources, and holds key=value tables: the .str config files
 * and the fee symbol store.
 */
public class StringTable {

    private final Hashtable values = new Hashtable();
    /** The keys in the order they were first put. */
    private final Vector keyOrder = new Vector();

    public StringTable() {
    }

    /** Loads a resource of key=value lines, each split at its first '='. */
    public StringTable(String path) throws IOException {
        String[] lines = loadLines(path);
        for (int i = 0; i < lines.length; i++) {
            put(lines[i]);
        }
    }

    /**
     * The non-empty lines of a UTF-8 resource, without their '\n' or "\r\n" endings.
     * A missing resource throws an IOException naming the path.
     */
    public static String[] loadLines(String path) throws IOException {
        InputStream in = StringTable.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(new StringBuffer("resource not found: ").append(path).toString());
        }
        String text = new String(StringUtil.readAll(in), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int stop = end;
            if (stop > start && text.charAt(stop - 1) == '\r') {
                stop--;
            }
            if (stop > start) {
                lines.addElement(text.substring(start, stop));
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Line number index (counting non-empty lines from 0) of a resource. */
    public static String getLine(String path, int index) throws IOException {
        return loadLines(path)[index];
    }

    /** The value of key, or null when absent. */
    public String get(String key) {
        return (String) values.get(key);
    }

    /** Adds or replaces an entry given as "key=value" (split at the first '='; no '=' gives ""). */
    public void put(String keyEqualsValue) {
        int split = keyEqualsValue.indexOf('=');
        String key = split < 0 ? keyEqualsValue : keyEqualsValue.substring(0, split);
        String value = split < 0 ? "" : keyEqualsValue.substring(split + 1);
        if (!values.containsKey(key)) {
            keyOrder.addElement(key);
        }
        values.put(key, value);
    }

    public String[] keys() {
        String[] result = new String[keyOrder.size()];
        keyOrder.copyInto(result);
        return result;
    }

    public long getValue(String key) {
        return Long.parseLong(get(key));
    }
}
