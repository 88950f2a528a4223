/*
 * Static helpers: a bounded random number, a signed 16-bit value from two bytes, a three-way
 * compare, a scaling formula, whole-degree arctangent and sine/cosine lookups, and an image
 * loader. loadImage rebuilds a PNG in memory: it reads the stored chunk bytes, has writeHeader
 * fill the fixed chunks around them through writeInt, and checksums the IHDR chunk with buildIhdr
 * and crc32. Both arctangent methods compare a ratio scaled by 1024 against angleTable, whose
 * index is the angle in degrees, and cosDegrees and sinDegrees read sineTable the same way.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class MathUtil {
    private static Random random = new Random();
    private static int pngSignatureHead = -1991225785;
    private static int pngSignatureTail = 218765834;
    private static int ihdrType = 1229472850;
    public static DataInputStream input = null;
    /**
     * Filled on the first crc32 call; crcTableReady records that it is done.
     */
    private static long[] crcTable = new long[256];
    private static int crcTableReady = 0;
    /**
     * Indexed by degree 0 to 45; the atan methods return the index of the first entry above the
     * scaled ratio, and the last entry, 1024, matches a ratio of 1.
     */
    public static final short[] angleTable = {0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1024};
    /**
     * Indexed by degree 0 to 90 with 90 giving 1024; the sin and cos methods fold the other
     * quadrants onto it.
     */
    public static final int[] sineTable = {0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};

    /**
     * Inclusive at both ends: randomRange(3, 5) takes a value modulo 3 and adds 3, giving 3, 4 or
     * 5.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    private static short unsignedByte(byte value) {
        return (short) (value & 0xFF);
    }

    /**
     * The short cast sign-extends the high byte while the low byte stays unsigned, so hi 0xFF and
     * lo 0x01 give -256 | 1 = -255.
     */
    public static int toInt16(byte hi, byte lo) {
        return (short) (unsignedByte(hi) << 8) | unsignedByte(lo);
    }

    // Loads a ".p" resource whose PNG header was stripped, falling back to a plain ".png"
    public static Image loadImage(String name) {
        byte[] lengthBytes = new byte[4];
        try {
            // The stream holds a 4-byte length, width and height as shorts, an unsigned
            // palette-entry count, then the bytes that belong from offset 41 on.
            input = new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append(name).append(".p").toString()));
            input.readFully(lengthBytes);
            int size = readInt(lengthBytes, 0);
            short width = input.readShort();
            short height = input.readShort();
            int paletteEntries = input.readByte() & 0xFF;
            // The buffer is the stored length plus 48; the read fills everything between the 41
            // leading bytes and the 12 trailing bytes that writeHeader writes.
            size += 48;
            byte[] png = new byte[size];
            input.readFully(png, 41, size - 41 - 12);
            writeHeader(png, size, width, height, paletteEntries);
            Image image = Image.createImage(png, 0, size);
            input.close();
            input = null;
            return image;
        } catch (Exception e) {
            try {
                return Image.createImage(new StringBuffer().append(name).append(".png").toString());
            } catch (IOException ioe) {
                return null;
            }
        }
    }

    // Writes the PNG signature, IHDR chunk, PLTE chunk header and trailing IEND chunk
    private static void writeHeader(byte[] buf, int size, int width, int height, int entries) throws IOException {
        writeInt(buf, 0, pngSignatureHead);
        writeInt(buf, 4, pngSignatureTail);
        // Bytes 8 to 32 are the IHDR chunk: length 13, type, width, height, bit depth 8 at offset
        // 24, four fixed bytes and the CRC at 29.
        writeInt(buf, 8, 13);
        writeInt(buf, 12, ihdrType);
        writeInt(buf, 16, width);
        writeInt(buf, 20, height);
        buf[24] = 8;
        writeInt(buf, 25, 50331648);
        byte[] ihdr;
        // PNG chunk CRCs cover the type plus the data, so buildIhdr lays those 17 bytes out in a
        // separate array for crc32.
        writeInt(buf, 29, (int) crc32(ihdr = buildIhdr(width, height), ihdr.length));
        // The PLTE length is three bytes per palette entry, and with its type at 37 the palette
        // data from the stream starts at 41.
        writeInt(buf, 33, entries * 3);
        writeInt(buf, 37, 1347179589);
        // The last 12 bytes are a zero-length chunk with a fixed type and CRC.
        writeInt(buf, size - 12, 0);
        writeInt(buf, size - 8, 1229278788);
        writeInt(buf, size - 4, -1371381630);
    }

    private static byte[] buildIhdr(int width, int height) {
        byte[] buf = new byte[17];
        try {
            writeInt(buf, 0, ihdrType);
            writeInt(buf, 4, width);
            writeInt(buf, 8, height);
            buf[12] = 8;
            writeInt(buf, 13, 50331648);
        } catch (IOException e) {
        }
        return buf;
    }

    private static int readInt(byte[] buf, int offset) {
        // Big-endian: each byte is shifted into place and masked so sign extension from a negative
        // byte cannot spill into higher bits.
        return buf[offset + 0] << 24 & -16777216 | (buf[offset + 1] << 16) & 16711680 | (buf[offset + 2] << 8) & 65280 | buf[offset + 3] & 255;
    }

    private static void writeInt(byte[] buf, int offset, int value) throws IOException {
        buf[offset] = (byte) (value >>> 24 & 255);
        buf[offset + 1] = (byte) (value >>> 16 & 255);
        buf[offset + 2] = (byte) (value >>> 8 & 255);
        buf[offset + 3] = (byte) (value >>> 0 & 255);
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones and
     * inverted at the end as PNG requires; the & 0xFF keeps the low byte even though buf[k] is
     * sign-extended.
     */
    private static long crc32(byte[] buf, int length) {
        if (crcTableReady == 0) {
            for (int n = 0; n < 256; n++) {
                long crc = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((int) (crc & 1L) != 0) {
                        crc = 0xEDB88320L ^ crc >> 1;
                    } else {
                        crc >>= 1;
                    }
                }

                crcTable[n] = crc;
            }

            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int k = 0; k < length; k++) {
            crc = crcTable[(int) (crc ^ buf[k]) & 0xFF] ^ crc >> 8;
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Returns -1, 0 or 1 by comparison alone, so no subtraction can overflow.
     */
    public static int compare(int left, int right) {
        if (left < right) {
            return -1;
        }
        if (left > right) {
            return 1;
        }
        return 0;
    }

    /**
     * Example: value 10 and margin 1 give (1 + 9) * 10 = 100.
     */
    public static int scaleByLevel(int value, int margin) {
        return (margin + 9) * value;
    }

    /**
     * Measures whole degrees from the positive x axis toward positive y. The smaller magnitude
     * over the larger, scaled by 1024, is searched in 4-degree steps, so within an octant results
     * are multiples of 4 or 45. Example (100, 50): ratio 512 reaches block 24, and 512 <
     * angleTable[28] gives 28. Equal magnitudes, including (0, 0), give 45.
     */
    public static final int atan2Fine(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int angle;
        if (absX < absY) {
            // Here y dominates, so the table angle is taken from the y axis and turned into 90
            // minus it.
            angle = (absX << 10) / absY;
            // Picks the highest block start of 36, 24, 12 or 0 that the ratio reaches, then steps
            // up from there.
            for (byte octant = 3; octant >= 0; octant--) {
                if (angle >= angleTable[octant * 12]) {
                    for (int idx = octant * 12; idx < 46; idx += 4) {
                        if (angle < angleTable[idx]) {
                            angle = 90 - idx;
                            break;
                        }
                        // Past index 41 only 44 remains, so a ratio at or above angleTable[44]
                        // ends as 45.
                        if (idx > 41) {
                            angle = 45;
                        }
                    }

                    break;
                }
            }
        } else if (absX > absY) {
            angle = (absY << 10) / absX;
            for (byte octant = 3; octant >= 0; octant--) {
                if (angle >= angleTable[octant * 12]) {
                    for(int idx = octant * 12; idx < 46; idx += 4) {
                        if(angle < angleTable[idx]) {
                            angle = idx;
                            break;
                        }
                        if(idx > 41) {
                            angle = 45;
                        }
                    }

                    break;
                }
            }
        } else {
            angle = 45;
        }
        // Quadrant fix-up: negative y alone gives 360 - angle, negative x alone gives 180 - angle,
        // both negative add 180.
        if (x >= 0) {
            if(y < 0) {
                angle = 360 - angle;
            }
        } else {
            if(y >= 0) {
                angle = 180 - angle;
            } else {
                angle += 180;
            }
        }
        return angle;
    }

    /**
     * Same scheme as atan2Fine with block starts every 6 degrees and single-degree steps; when the
     * magnitudes differ the ratio stays below 1024, so the search always stops by index 45.
     * Example (10, 0): ratio 0, and the first larger entry is index 1, so it returns 1.
     */
    public static final int atan2Coarse(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int angle;
        if(absX < absY) {
            angle = (absX << 10) / absY;
            for(byte octant = 6; octant >= 0; octant--) {
                if(angle >= angleTable[octant * 6]) {
                    for(int idx = octant * 6; idx < 46; idx++) {
                        if(angle < angleTable[idx]) {
                            angle = 90 - idx;
                            break;
                        }
                    }

                    break;
                }
            }
        } else if(absX > absY) {
            angle = (absY << 10) / absX;
            for(byte octant = 6; octant >= 0; octant--) {
                if(angle >= angleTable[octant * 6]) {
                    for(int idx = octant * 6; idx < 46; idx++) {
                        if(angle < angleTable[idx]) {
                            angle = idx;
                            break;
                        }
                    }

                    break;
                }
            }
        } else {
            angle = 45;
        }
        if(x >= 0) {
            if(y < 0) {
                angle = 360 - angle;
            }
        } else {
            if(y >= 0) {
                angle = 180 - angle;
            } else {
                angle += 180;
            }
        }
        return angle;
    }

    /**
     * Expects 0 to 360 degrees and returns cosine scaled by 1024; example 120 gives -sineTable[30]
     * = -511.
     */
    public static final int cosDegrees(int angle) {
        if(angle <= 90) {
            return sineTable[90 - angle];
        }
        if(angle <= 180) {
            return -sineTable[angle - 90];
        }
        if(angle <= 270) {
            return -sineTable[270 - angle];
        }
        return sineTable[angle - 270];
    }

    /**
     * Example 200 lands in the third branch: -sineTable[20] = -350.
     */
    public static final int sinDegrees(int angle) {
        if(angle <= 90) {
            return sineTable[angle];
        }
        if(angle <= 180) {
            return sineTable[180 - angle];
        }
        if(angle <= 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }
}
