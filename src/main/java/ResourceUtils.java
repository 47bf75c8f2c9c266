/*
 * Offers static helpers for resources and byte buffers. They load images, raw bytes and data
 * streams from the resource root and read or write multi-byte integers in either byte order. They
 * also stamp a CRC-32 into a buffer and wrap text into packed line ranges measured with
 * BitmapFont. The CRC table is built on first use and kept in a static field.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ResourceUtils {
    private static int[] crcTable;

    /**
     * A positive count reads big-endian from offset. A negative count reads |count| bytes
     * little-endian, starting at offset + |count| - 1 and stepping back. For bytes {1, 2} at
     * offset 0, count 2 gives 258 and count -2 gives 513; a count of 0 still reads one byte.
     */
    static long readLongBytes(byte[] data, int offset, int count) {
        int step = 1;
        if (count < 0) {
            offset -= count + 1;
            step = -1;
            count = -count;
        }
        long result = 0L;
        do {
            result = result << 8 | (data[offset] & 255);
            offset += step;
            count--;
        } while (count > 0);
        return result;
    }

    /**
     * A positive count writes big-endian, filling from the last byte backwards low byte first; a
     * negative count writes little-endian forwards. Writing 258 with count 2 stores 1 then 2.
     */
    private static void writeLongBytes(byte[] data, int offset, int count, long value) {
        int step = 1;
        if (count > 0) {
            offset += count - 1;
            step = -1;
        } else {
            count = -count;
        }
        do {
            data[offset] = (byte) (255 & value);
            offset += step;
            value >>>= 8;
            count--;
        } while (count > 0);
    }

    /**
     * Names without a dot get ".png" appended, all are looked up from the resource root, and a
     * failed load returns null.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name.indexOf('.') < 0 ? new StringBuffer().append("/").append(name).append(".png").toString() : new StringBuffer().append("/").append(name).toString());
        } catch (Exception e) {
        }
        return image;
    }

    // CRC-32 over the bytes after the 4-byte header, stored in the last 4 bytes
    static void writeCrc32(byte[] data, int offset, int length) {
        // The lookup table uses the reflected polynomial 0xEDB88320 and is built only on the first
        // call.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                long crc = i;
                for (int j = 0; j < 8; j++) {
                    if ((1 & crc) != 0) {
                        crc = 0xedb88320L ^ (crc >>> 1);
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[i] = (int) crc;
            }
        }
        // length must exceed 8 for any byte to be summed; otherwise the loop never runs.
        int len = length - 8;
        int crc2 = -1;
        int ptr = offset + 4;
        while (--len >= 0) {
            crc2 = crcTable[(crc2 ^ data[ptr]) & 255] ^ (crc2 >>> 8);
            ptr++;
        }
        // The final complement is written big-endian, and only the low 32 bits of the long reach
        // the buffer.
        writeLongBytes(data, ((offset + length) - 4), 4, crc2 ^ 4294967295L);
    }

    /**
     * Reads the whole resource in 512-byte chunks; a missing resource or a read error returns null
     * instead of throwing.
     */
    public static byte[] readResourceBytes(String name) {
        byte[] copy;
        try {
            System.gc();
            InputStream input = ResourceUtils.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            byte[] buffer = new byte[512];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.close();
            input.close();
            copy = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            copy = null;
        }
        return copy;
    }

    public static DataInputStream openResourceStream(String name) {
        DataInputStream dataInputStream = null;
        try {
            System.gc();
            dataInputStream = new DataInputStream(ResourceUtils.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        } catch (Exception e) {
        }
        return dataInputStream;
    }

    // Splits text into pages of lines; each line is packed as (start << 16) | end
    public static final int[][] wrapText(String str, int maxWidth, int reserved, BitmapFont font) {
        int lineStart = 0, safeBreak = 0, safeEnd = 0, lineIdx = 0, wordIdx = 0;
        int[][] lines = new int[20][];
        for (int i = 0; i <= str.length(); i++) {
            // A 0 char marks the end of text, so the last line closes like any other break.
            char c = i == str.length() ? (char) 0 : str.charAt(i);
            // A period followed by a digit is a decimal point and never a break.
            boolean isDecimalPoint = c == '.' && i < str.length() - 1 && str.charAt(i + 1) >= '0' && str.charAt(i + 1) <= '9';
            boolean isOverflowChar = c >= 1984;
            if (c == ' ' || c == '\n' || c == '\f' || c == '-' || c == 0 || (c == '.' && !isDecimalPoint) || isOverflowChar) {
                boolean forceBreak = c == '\f' || c == '\n' || c == 0;
                boolean isSoftBreak = c == '-' || c == '.' || isOverflowChar;
                boolean fits = false;
                if (font.measureRange(str, (lineStart << 16) | (isSoftBreak ? i + 1 : i)) <= maxWidth) {
                    safeBreak = isSoftBreak ? i + 1 : i;
                    safeEnd = i + 1;
                    fits = true;
                } else {
                    forceBreak = true;
                }
                if (forceBreak) {
                    boolean addedLine = false;
                    if (lines[lineIdx] == null) {
                        lines[lineIdx] = new int[100];
                    }
                    // With no safe break yet, a single word wider than maxWidth gets a line of its
                    // own, ending at this candidate.
                    lines[lineIdx][wordIdx] = (lineStart << 16) | (safeBreak > 0 ? safeBreak : isSoftBreak ? i + 1 : i);
                    wordIdx++;
                    if (wordIdx >= 100) {
                        lineIdx++;
                        wordIdx = 0;
                        addedLine = true;
                    }
                    // Take "ab cd" where only "ab" fits. The space records break 2 and next start
                    // 3, then the end of text overflows. The code stores (0 << 16) | 2, restarts
                    // at 3, and the end of text then stores (3 << 16) | 5.
                    lineStart = safeEnd > 0 ? safeEnd : i + 1;
                    safeEnd = 0;
                    safeBreak = 0;
                    if (!fits) {
                        // resume scanning at the new line start (the loop increments i)
                        i = lineStart - 1;
                    } else if (c == '\f' && !addedLine) {
                        lineIdx++;
                        wordIdx = 0;
                    }
                }
            }
        }
        int rowCount = 0;
        // Pages are kept up to the first unused one; at most 20 pages of 100 lines are held.
        for (int r = 0; r < lines.length && lines[r] != null; r++) {
            rowCount++;
        }
        int[][] result = new int[rowCount][];
        for (int r = 0; r < rowCount; r++) {
            int colCount = 0;
            // only a first line that is empty at the text's start packs as 0
            for (int c = 0; c < lines[r].length && (lines[r][c] != 0 || c == 0); c++) {
                colCount++;
            }
            result[r] = new int[colCount];
            for (int c = 0; c < colCount; c++) {
                result[r][c] = lines[r][c];
            }
        }
        return result;
    }

    /**
     * An interrupt just ends the sleep early.
     */
    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the MIDlet instance is gone or the lookup throws.
     */
    public static final String getAppProperty(String key) {
        String value = null;
        try {
            value = MIDletBasic.instance.getAppProperty(key);
        } catch (Throwable e) {}
        return value;
    }
}
