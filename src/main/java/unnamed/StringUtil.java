/*
 * Text helpers split on a separator and wrap text to a pixel width with a Font; the stream helpers
 * read byte ranges and whole streams. inflate builds one Inflater per call, which reads blocks bit
 * by bit from the given byte range and appends to an output buffer that grows as needed, returning
 * a copy trimmed to what was written. Malformed or truncated input ends in an IOException. The
 * helpers keep no state between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String, stream and geometry helpers, plus a raw DEFLATE (RFC 1951) decoder since CLDC has no
 * java.util.zip.
 */
public class StringUtil {

    /** The pieces between the separators; empty pieces are kept, no separator gives one piece. */
    public static String[] split(String text, String separator) {
        Vector pieces = new Vector();
        int start = 0;
        int found;
        // An empty separator skips the loop and returns the whole text, as indexOf("") would match
        // at every position without moving on. split("a,,b", ",") gives "a", "", "b"; split(",a,",
        // ",") gives "", "a", "".
        while (separator.length() > 0 && (found = text.indexOf(separator, start)) >= 0) {
            pieces.addElement(text.substring(start, found));
            start = found + separator.length();
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than width with that font. '\n' ends a line. Chinese text
     * may break between any two characters; a Latin word is moved whole to the next line when
     * the line has a space to break at. Every line takes at least one character.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        // Null text gives no lines; a trailing '\n' adds no empty line after it.
        int length = text == null ? 0 : text.length();
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            // A '\n' at the start or right after another keeps the blank line: "a\n\nb" gives "a",
            // "", "b".
            if (end == start) {
                lines.addElement("");
            }
            int i = start;
            while (i < end) {
                // The first character is taken even when wider than width, so each pass moves
                // forward; then characters are added while the sum still fits.
                int stop = i + 1;
                int lineWidth = font.charWidth(text.charAt(i));
                while (stop < end && lineWidth + font.charWidth(text.charAt(stop)) <= width) {
                    lineWidth += font.charWidth(text.charAt(stop));
                    stop++;
                }
                int next = stop;
                if (stop < end) {
                    // A break on a space drops that space, so the next line does not start with
                    // it.
                    if (text.charAt(stop) == ' ') {
                        next = stop + 1;
                    } else if (isLatin(text.charAt(stop)) && isLatin(text.charAt(stop - 1))) {
                        // With "hello world" and room for 8 characters, stop is 8 at 'r', the last
                        // space is at 5, so the line is "hello" and the next starts at 6; a word
                        // with no space before it on the line is cut mid-word instead.
                        int space = text.lastIndexOf(' ', stop - 1);
                        if (space > i) {
                            stop = space;
                            next = space + 1;
                        }
                    }
                }
                lines.addElement(text.substring(i, stop));
                i = next;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean isLatin(char c) {
        // Printable ASCII other than space; characters from 0x80 on, such as Chinese, may break
        // anywhere.
        return c > ' ' && c < 0x80;
    }

    /** True when rx <= x < rx + rw and ry <= y < ry + rh. */
    public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Half-open on both axes: with rx 10 and rw 5, x from 10 to 14 is inside.
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    public static DataInputStream openStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        // Such as a null from getResourceAsStream for a resource that does not exist.
        if (in == null) {
            throw new IOException("no stream to read");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Ends at the first read that returns no bytes, including -1 at end of stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Number of decimal digits of n >= 0; digitCount(0) is 1. */
    public static int digitCount(int n) {
        int count = 1;
        // 999 gives 3 and 1000 gives 4; any negative n gives 1.
        while (n >= 10) {
            n /= 10;
            count++;
        }
        return count;
    }

    /** Decompresses raw DEFLATE data (no zlib or gzip header). */
    public static byte[] inflate(byte[] data, int offset, int length) throws IOException {
        return new Inflater(data, offset, length).run();
    }

    /**
     * Decoder state. A Huffman table is an int[]: entries 1..15 count the codes of each length,
     * entries from 16 on list the symbols in canonical code order.
     */
    private static class Inflater {

        /**
         * Indexed by length symbol minus 257: symbol 266 is index 9, base 13 plus 1 extra bit, so
         * 13 or 14.
         */
        private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19,
            23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
        private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2,
            2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
        /**
         * Indexed by distance symbol: symbol 4 is base 5 plus 1 extra bit, so 5 or 6.
         */
        private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97,
            129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385,
            24577};
        private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
        /** The order in which the code length code lengths are stored. */
        private static final int[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3,
            13, 2, 14, 1, 15};

        private final byte[] data;
        private int pos;
        private final int end;
        /**
         * Holds bitCount not yet used bits, the next one in bit 0.
         */
        private int bitBuffer;
        private int bitCount;
        private byte[] out;
        private int outLength;

        Inflater(byte[] data, int offset, int length) {
            this.data = data;
            this.pos = offset;
            this.end = offset + length;
            // A first guess of four times the input, at least 1024 bytes; ensure grows it.
            this.out = new byte[Math.max(1024, length * 4)];
        }

        byte[] run() throws IOException {
            int last;
            do {
                // Each block header is a last-block bit, then a 2-bit block type.
                last = bits(1);
                int type = bits(2);
                if (type == 0) {
                    stored();
                } else if (type == 1) {
                    // The fixed code: 288 literal and length code lengths, then 30 distance code
                    // lengths of 5 bits.
                    int[] lengths = new int[288 + 30];
                    for (int i = 0; i < 288; i++) {
                        lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                    }
                    for (int i = 288; i < lengths.length; i++) {
                        lengths[i] = 5;
                    }
                    codes(table(lengths, 0, 288), table(lengths, 288, 30));
                } else if (type == 2) {
                    dynamic();
                } else {
                    throw new IOException("inflate: bad block type");
                }
            } while (last == 0);
            // Trimmed copy, since out usually has unused room at the end.
            byte[] result = new byte[outLength];
            System.arraycopy(out, 0, result, 0, outLength);
            return result;
        }

        /** The next n bits, least significant first. */
        private int bits(int n) throws IOException {
            int value = bitBuffer;
            while (bitCount < n) {
                if (pos >= end) {
                    throw new IOException("inflate: unexpected end of data");
                }
                // Whole bytes are added above the bits already held: with 3 bits held and n of 5,
                // one byte is shifted left by 3, the low 5 bits are returned and 6 remain.
                value |= (data[pos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            bitBuffer = value >>> n;
            bitCount -= n;
            return value & ((1 << n) - 1);
        }

        private void stored() throws IOException {
            // After bits, fewer than 8 bits are ever held, all from the current byte, so dropping
            // them moves to the next byte boundary as a stored block needs.
            bitBuffer = 0;
            bitCount = 0;
            if (pos + 4 > end) {
                throw new IOException("inflate: unexpected end of data");
            }
            int length = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
            int check = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
            pos += 4;
            // The second 16-bit value must be the ones' complement of the length: length 5 needs
            // 0xFFFA.
            if (length != (~check & 0xffff) || pos + length > end) {
                throw new IOException("inflate: bad stored block");
            }
            ensure(length);
            System.arraycopy(data, pos, out, outLength, length);
            pos += length;
            outLength += length;
        }

        private void dynamic() throws IOException {
            // Counts of literal and length codes, distance codes, and code length codes, each with
            // its fixed offset added.
            int literals = bits(5) + 257;
            int distances = bits(5) + 1;
            int codeCount = bits(4) + 4;
            int[] codeLengths = new int[19];
            // Code lengths not listed stay 0, meaning unused.
            for (int i = 0; i < codeCount; i++) {
                codeLengths[CODE_ORDER[i]] = bits(3);
            }
            int[] codeTable = table(codeLengths, 0, 19);
            int[] lengths = new int[literals + distances];
            int i = 0;
            while (i < lengths.length) {
                int symbol = decode(codeTable);
                // Symbols 0 to 15 are lengths; 16 repeats the previous length 3 to 6 times, 17
                // writes 3 to 10 zeros, 18 writes 11 to 138 zeros.
                if (symbol < 16) {
                    lengths[i++] = symbol;
                    continue;
                }
                int repeated = 0;
                int count;
                if (symbol == 16) {
                    if (i == 0) {
                        throw new IOException("inflate: repeat with no previous length");
                    }
                    repeated = lengths[i - 1];
                    count = 3 + bits(2);
                } else if (symbol == 17) {
                    count = 3 + bits(3);
                } else {
                    count = 11 + bits(7);
                }
                // A run may not reach past the literal and distance lengths together.
                if (i + count > lengths.length) {
                    throw new IOException("inflate: too many lengths");
                }
                while (count-- > 0) {
                    lengths[i++] = repeated;
                }
            }
            // The one list holds literal lengths first, then distance lengths.
            codes(table(lengths, 0, literals), table(lengths, literals, distances));
        }

        /** Decodes literals and length/distance pairs up to the end-of-block code. */
        private void codes(int[] literalTable, int[] distanceTable) throws IOException {
            while (true) {
                int symbol = decode(literalTable);
                // Below 256 a literal byte, 256 ends the block, above it a length followed by a
                // distance.
                if (symbol < 256) {
                    ensure(1);
                    out[outLength++] = (byte) symbol;
                } else if (symbol == 256) {
                    return;
                } else {
                    symbol -= 257;
                    if (symbol >= LENGTH_BASE.length) {
                        throw new IOException("inflate: bad length code");
                    }
                    int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                    symbol = decode(distanceTable);
                    if (symbol >= DIST_BASE.length) {
                        throw new IOException("inflate: bad distance code");
                    }
                    int distance = DIST_BASE[symbol] + bits(DIST_EXTRA[symbol]);
                    // Only bytes already written by this call can be copied; there is no preset
                    // dictionary.
                    if (distance > outLength) {
                        throw new IOException("inflate: distance too far back");
                    }
                    ensure(length);
                    // Byte by byte: the copy may overlap the bytes it produces.
                    for (int k = 0; k < length; k++) {
                        // With distance 1 after an 'a', a length of 4 writes "aaaa", each byte
                        // copied from the one just written.
                        out[outLength] = out[outLength - distance];
                        outLength++;
                    }
                }
            }
        }

        /** Builds a canonical Huffman table from count code lengths starting at offset. */
        private static int[] table(int[] lengths, int offset, int count) {
            int[] table = new int[16 + count];
            for (int i = 0; i < count; i++) {
                // Zero lengths are counted in entry 0, which decode never reads.
                table[lengths[offset + i]]++;
            }
            int[] next = new int[16];
            for (int len = 1; len < 15; len++) {
                // next[len] becomes the position of the first symbol of that length: lengths 2, 1,
                // 3, 3 for symbols 0 to 3 give next 0, 1, 2 for lengths 1, 2, 3.
                next[len + 1] = next[len] + table[len];
            }
            for (int i = 0; i < count; i++) {
                int len = lengths[offset + i];
                if (len != 0) {
                    // In that example the symbols are listed as 1, 0, 2, 3, the order of the codes
                    // 0, 10, 110, 111.
                    table[16 + next[len]++] = i;
                }
            }
            return table;
        }

        /** Reads one code bit by bit and returns its symbol. */
        private int decode(int[] table) throws IOException {
            int code = 0;
            int first = 0;
            int index = 0;
            // code holds the bits read so far, first the first code of this length and index its
            // symbol's place in the list; reading 1, 1, 0 with the table above gives code 6 at
            // length 3, first 6 and index 2, so symbol 2.
            for (int len = 1; len <= 15; len++) {
                code |= bits(1);
                int count = table[len];
                if (code - first < count) {
                    return table[16 + index + code - first];
                }
                index += count;
                first = (first + count) << 1;
                code <<= 1;
            }
            // No code up to 15 bits matched.
            throw new IOException("inflate: bad code");
        }

        private void ensure(int more) {
            if (outLength + more > out.length) {
                // Doubles the buffer, or grows it straight to the needed size when doubling is not
                // enough.
                byte[] bigger = new byte[Math.max(out.length * 2, outLength + more)];
                System.arraycopy(out, 0, bigger, 0, outLength);
                out = bigger;
            }
        }
    }
}
