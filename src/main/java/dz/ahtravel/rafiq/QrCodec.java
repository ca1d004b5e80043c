/*
 * Builds QR Code symbols in byte mode at error-correction level L, draws them as Android bitmaps,
 * and prepares and reads the intent for an external scanner app. matrix picks the smallest version
 * whose level-L data capacity holds the UTF-8 bytes. codewords then turns those bytes into
 * interleaved data and Reed-Solomon codewords, and Encoder lays them into a module grid, keeping
 * the mask with the lowest penalty. bitmap scales that grid inside a quiet zone. The GF(256)
 * tables filled by the static block are shared by reedSolomon and multiply.
 */
package dz.ahtravel.rafiq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** QR encode/scan helper. */
public final class QrCodec {
    /**
     * QUIET is the blank border, in modules, that bitmap leaves on each side of the symbol.
     */
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN"; private static final int QUIET = 4;
    private QrCodec() {}

    /**
     * Returns rows of modules, with true meaning dark. It throws on null or empty text, or when
     * even version 40 cannot hold the bytes.
     */
    public static boolean[][] matrix(String text) {
        if (text == null || text.length() == 0) throw new IllegalArgumentException("QR content is empty");
        byte[] data = text.getBytes(StandardCharsets.UTF_8); int version = 1;
        // Non-ASCII content is prefixed with an ECI header selecting UTF-8.
        boolean utf8 = false; for (byte value : data) if ((value & 0x80) != 0) { utf8 = true; break; }
        while (version <= 40) {
            // For example, 17 ASCII characters at version 1 need 4+8+136=148 bits, which fits in
            // 19*8=152, while 18 characters need 156 bits and move to version 2. The terminator is
            // not counted here because codewords writes only as much of it as fits.
            int dataBits = (utf8 ? 12 : 0) + 4 + (version < 10 ? 8 : 16) + data.length * 8;
            if (dataBits <= dataCapacity(version) * 8) return new Encoder(version, codewords(data, utf8, version)).encode();
            version++;
        }
        throw new IllegalArgumentException("QR content exceeds version 40 byte capacity");
    }

    /**
     * A request smaller than the symbol plus its quiet zone is raised to that size. For version 1
     * at 300 pixels, modules=29, so scale=10 and offset=(300-210)/2=45, which leaves 45 white
     * pixels around the 210-pixel symbol.
     */
    public static Bitmap bitmap(String text, int pixels) {
        if (pixels < 1 || pixels > 2048) throw new IllegalArgumentException("QR bitmap size must be 1..2048");
        boolean[][] matrix = matrix(text); int modules = matrix.length + QUIET * 2; int actual = Math.max(pixels, modules); int scale = actual / modules;
        int[] pixelsArray = new int[actual * actual]; Arrays.fill(pixelsArray, 0xFFFFFFFF);
        int offset = (actual - matrix.length * scale) / 2;
        for (int y = 0; y < matrix.length; y++) for (int x = 0; x < matrix.length; x++) if (matrix[y][x])
            for (int yy = 0; yy < scale; yy++) { int row = (y * scale + offset + yy) * actual + offset + x * scale; Arrays.fill(pixelsArray, row, row + scale, 0xFF000000); }
        return Bitmap.createBitmap(pixelsArray, actual, actual, Bitmap.Config.ARGB_8888);
    }

    public static Intent scanIntent() {
        Intent intent = new Intent(SCAN_ACTION); intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE"); intent.putExtra("SCAN_FORMATS", "QR_CODE"); intent.putExtra("SAVE_HISTORY", false); return intent;
    }

    /**
     * Returns false for a null context, when no activity resolves the scan intent, or when the
     * package manager throws a RuntimeException.
     */
    public static boolean canScan(Context context) {
        try { return context != null && context.getPackageManager().resolveActivity(scanIntent(), 0) != null; }
        catch (RuntimeException ignored) { return false; }
    }
    /**
     * Returns the trimmed SCAN_RESULT extra only when QrScanPolicy.validToken accepts it, and null
     * otherwise.
     */
    public static String result(Intent data) {
        if (data == null) return null; String raw = data.getStringExtra("SCAN_RESULT");
        if (raw == null) return null; raw = raw.trim(); return QrScanPolicy.validToken(raw) ? raw : null;
    }

    /**
     * In cells, -1 marks a cell not yet assigned, 0 a light cell and 1 a dark cell. Each build
     * call replaces the whole grid.
     */
    private static final class Encoder {
        final int version, size; final int[] data; int[][] cells;
        Encoder(int version, int[] data) { this.version = version; this.size = version * 4 + 17; this.data = data; }
        /**
         * The trial builds write zeros for the format bits, version bits and dark module, so the
         * masks are compared with those cells blank. The strict < keeps the lowest-numbered mask
         * on ties, and the final build then writes the real format bits.
         */
        boolean[][] encode() {
            int bestMask = 0; double bestPenalty = Double.MAX_VALUE;
            for (int mask = 0; mask < 8; mask++) { build(mask, true); double penalty = penalty(); if (penalty < bestPenalty) { bestPenalty = penalty; bestMask = mask; } }
            build(bestMask, false); boolean[][] matrix = new boolean[size][size];
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) matrix[y][x] = cells[y][x] == 1;
            return matrix;
        }
        void build(int mask, boolean all) {
            cells = new int[size][size]; for (int[] row : cells) Arrays.fill(row, -1);
            // The finders are drawn first so that the alignment check below finds the corners
            // already occupied.
            finder(0, 0); finder(size - 7, 0); finder(0, size - 7); int[] positions = ALIGNMENT[version - 1];
            // Only the center cell is tested. In version 2 ({6,18}), the centers (6,6), (6,18) and
            // (18,6) fall inside finder areas and are skipped, so only (18,18) is drawn.
            for (int y : positions) for (int x : positions) if (cells[y][x] == -1) for (int yy = -2; yy <= 2; yy++) for (int xx = -2; xx <= 2; xx++) cells[y + yy][x + xx] = Math.abs(yy) == 2 || Math.abs(xx) == 2 || yy == 0 && xx == 0 ? 1 : 0;
            // Timing cells are written only where still -1, so alignment modules that cross row or
            // column 6 stay as drawn.
            for (int i = 8; i < size - 8; i++) { if (cells[i][6] == -1) cells[i][6] = i % 2 == 0 ? 1 : 0; if (cells[6][i] == -1) cells[6][i] = i % 2 == 0 ? 1 : 0; }
            // (1<<3)|mask is the level-L bits 01 followed by the 3-bit mask. For mask 0, bch gives
            // 0x23D6, and XOR 0x5412 gives 0x77C4.
            cells[size - 8][8] = all ? 0 : 1; int format = bch((1 << 3) | mask, 0x537, 10) ^ 0x5412;
            for (int i = 0; i < 15; i++) { int bit = all ? 0 : format >>> i & 1;
                // The first copy runs down column 8 and steps over timing row 6. The second runs
                // along row 8 from the right edge and steps over timing column 6.
                if (i < 6) cells[i][8] = bit; else if (i < 8) cells[i + 1][8] = bit; else cells[size - 15 + i][8] = bit;
                if (i < 8) cells[8][size - i - 1] = bit; else if (i < 9) cells[8][15 - i] = bit; else cells[8][14 - i] = bit;
            }
            // The 18 version bits fill a 6x3 block beside the top-right finder and a mirrored 3x6
            // block beside the bottom-left finder.
            if (version >= 7) { int versionBits = bch(version, 0x1f25, 12); for (int i = 0; i < 18; i++) { int bit = all ? 0 : versionBits >>> i & 1; cells[i / 3][size - 11 + i % 3] = bit; cells[size - 11 + i % 3][i / 3] = bit; } }
            // Data fills two-column strips from the bottom-right corner, moving up and then down
            // in turn. Column 6 is skipped so that strips stay aligned after the vertical timing
            // line.
            int bit = 0, direction = -1, x = size - 1, y = size - 1;
            while (x > 0) { if (x == 6) x--; while (true) { for (int pair = 0; pair < 2; pair++) if (cells[y][x - pair] == -1) {
                // Cells left over after the last data bit become 0 before masking.
                int value = bit < data.length * 8 && (data[bit >>> 3] >>> (7 - (bit & 7)) & 1) != 0 ? 1 : 0;
                if (mask(mask, y, x - pair)) value ^= 1; cells[y][x - pair] = value; bit++; }
                // On leaving the grid, the step is undone, the direction flips and the strip moves
                // two columns left.
                y += direction; if (y < 0 || y >= size) { y -= direction; direction = -direction; x -= 2; break; }
            } }
        }
        /**
         * Each finder is 7x7 with a dark ring, a light ring and a dark 3x3 center, plus a
         * one-module light border that is clipped at the grid edge.
         */
        void finder(int top, int left) { for (int y = -1; y <= 7; y++) for (int x = -1; x <= 7; x++) { int yy = top + y, xx = left + x; if (yy < 0 || yy >= size || xx < 0 || xx >= size) continue; cells[yy][xx] = y >= 0 && y <= 6 && (x == 0 || x == 6) || x >= 0 && x <= 6 && (y == 0 || y == 6) || y >= 2 && y <= 4 && x >= 2 && x <= 4 ? 1 : 0; } }
        double penalty() {
            double result = 0; int dark = 0;
            // Cells with more than 5 same-colored neighbors among their 8 add same-2. Each
            // same-colored 2x2 square adds 3, and each dark-light-dark-dark-dark-light-dark run
            // across or down adds 40.
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) { int color = cells[y][x]; dark += color == 1 ? 1 : 0; int same = 0;
                for (int yy = -1; yy <= 1; yy++) for (int xx = -1; xx <= 1; xx++) if ((yy != 0 || xx != 0) && y + yy >= 0 && y + yy < size && x + xx >= 0 && x + xx < size && cells[y + yy][x + xx] == color) same++;
                if (same > 5) result += same - 2;
                if (y + 1 < size && x + 1 < size) { int block = color + cells[y][x + 1] + cells[y + 1][x] + cells[y + 1][x + 1]; if (block == 0 || block == 4) result += 3; }
                if (x + 6 < size && color == 1 && cells[y][x + 1] == 0 && cells[y][x + 2] == 1 && cells[y][x + 3] == 1 && cells[y][x + 4] == 1 && cells[y][x + 5] == 0 && cells[y][x + 6] == 1) result += 40;
                if (y + 6 < size && color == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1 && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y + 6][x] == 1) result += 40; }
            // The balance term is proportional and not stepped, so 45% dark cells add
            // |45-50|/5*10=10.
            return result + Math.abs(dark * 100.0 / size / size - 50) / 5 * 10;
        }
    }
    /**
     * Each group in BLOCKS_L is a triple of block count, codewords per block and data codewords
     * per block. Version 10 gives 2*68+2*69=274.
     */
    private static int dataCapacity(int version) { int[] groups = BLOCKS_L[version - 1]; int total = 0; for (int i = 0; i < groups.length; i += 3) total += groups[i] * groups[i + 2]; return total; }
    private static int[] codewords(byte[] data, boolean utf8, int version) {
        int capacity = dataCapacity(version); Bits bits = new Bits(capacity); if (utf8) { bits.put(0x7, 4); bits.put(26, 8); } bits.put(0x4, 4); bits.put(data.length, version < 10 ? 8 : 16); for (byte value : data) bits.put(value & 255, 8);
        // The terminator is cut short when fewer than 4 bits remain. Because max is a multiple of
        // 8, the byte alignment that follows cannot overflow.
        int max = capacity * 8; bits.put(0, Math.min(4, max - bits.length)); while ((bits.length & 7) != 0) bits.put(0, 1);
        for (int pad = 0; bits.length < max; pad ^= 1) bits.put(pad == 0 ? 0xec : 0x11, 8);
        List<int[]> blocks = new ArrayList<>(), ecc = new ArrayList<>(); int[] groups = BLOCKS_L[version - 1], bytes = bits.bytes; int offset = 0, maxData = 0, maxEcc = 0, totalWords = 0;
        // The bytes are cut in order into blocks, and each block gets total minus data codewords
        // of error correction.
        for (int i = 0; i < groups.length; i += 3) for (int count = 0; count < groups[i]; count++) { int[] block = Arrays.copyOfRange(bytes, offset, offset + groups[i + 2]); offset += block.length; blocks.add(block); ecc.add(reedSolomon(block, groups[i + 1] - block.length)); maxData = Math.max(maxData, block.length); maxEcc = Math.max(maxEcc, groups[i + 1] - block.length); totalWords += groups[i + 1]; }
        // The data bytes are taken column by column across all blocks. In version 10 the blocks
        // are 68, 68, 69 and 69 long, so the last pass takes one byte from each of the two longer
        // blocks only.
        int[] out = new int[totalWords]; int index = 0; for (int pass = 0; pass < maxData; pass++) for (int[] block : blocks) if (pass < block.length) out[index++] = block[pass];
        for (int pass = 0; pass < maxEcc; pass++) for (int[] block : ecc) if (pass < block.length) out[index++] = block[pass]; return out;
    }
    /**
     * put appends the low count bits of value, highest bit first, into big-endian bytes. For
     * example, put(0x4,4) on an empty buffer sets bytes[0] to 0x40.
     */
    private static final class Bits { final int[] bytes; int length; Bits(int capacity) { bytes = new int[capacity]; } void put(int value, int count) { for (int bit = count - 1; bit >= 0; bit--) { if ((value >>> bit & 1) != 0) bytes[length >>> 3] |= 128 >>> (length & 7); length++; } } }
    /**
     * The generator is the product of (x - EXP[i]) for i below eccLength, stored highest
     * coefficient first with a leading 1.
     */
    private static int[] reedSolomon(int[] data, int eccLength) {
        int[] generator = {1};
        for (int i = 0; i < eccLength; i++) { int[] next = new int[generator.length + 1]; for (int j = 0; j < generator.length; j++) { next[j] ^= generator[j]; next[j + 1] ^= multiply(generator[j], EXP[i]); } generator = next; }
        int[] remainder = Arrays.copyOf(data, data.length + eccLength);
        // This is polynomial long division of data shifted up by eccLength. Because generator[0]
        // is 1, each step clears remainder[i], and the last eccLength entries hold the remainder.
        for (int i = 0; i < data.length; i++) { int factor = remainder[i]; if (factor != 0) for (int j = 0; j < generator.length; j++) remainder[i + j] ^= multiply(generator[j], factor); }
        return Arrays.copyOfRange(remainder, data.length, remainder.length);
    }
    /**
     * The log sum is at most 254+254, which stays within the doubled EXP table. Zero has no
     * logarithm, so it is handled first.
     */
    private static int multiply(int left, int right) { return left == 0 || right == 0 ? 0 : EXP[LOG[left] + LOG[right]]; }
    /**
     * XORs the polynomial in at the top bit of word until word is shorter than the polynomial,
     * then appends the remainder to the shifted value. For bch(8,0x537,10), 0x2000 becomes 0x9B8
     * and then 0x3D6, giving 0x23D6.
     */
    private static int bch(int value, int polynomial, int degree) { int word = value << degree, bits = 32 - Integer.numberOfLeadingZeros(polynomial); while (word != 0 && 32 - Integer.numberOfLeadingZeros(word) >= bits) word ^= polynomial << 32 - Integer.numberOfLeadingZeros(word) - bits; return value << degree | word; }
    /**
     * A true result flips the data bit at that cell.
     */
    private static boolean mask(int mask, int y, int x) { switch (mask) { case 0: return (x + y) % 2 == 0; case 1: return y % 2 == 0; case 2: return x % 3 == 0; case 3: return (x + y) % 3 == 0; case 4: return (x / 3 + y / 2) % 2 == 0; case 5: return (x * y) % 2 + (x * y) % 3 == 0; case 6: return (x * y % 2 + x * y % 3) % 2 == 0; case 7: return ((x + y) % 2 + x * y % 3) % 2 == 0; default: throw new IllegalArgumentException("Unknown QR mask"); } }
    private static final int[] EXP = new int[512], LOG = new int[256];
    // GF(256) exponent and log tables over the primitive polynomial 0x11d; EXP is doubled to skip the modulo.
    static {
        int value = 1;
        for (int i = 0; i < 255; i++) { EXP[i] = value; LOG[value] = i; value <<= 1; if ((value & 0x100) != 0) value ^= 0x11d; }
        for (int i = 255; i < EXP.length; i++) EXP[i] = EXP[i - 255];
    }
    /**
     * Indexed by version minus one, each row lists the alignment-pattern center coordinates used
     * for both rows and columns. Version 1 has none.
     */
    private static final int[][] ALIGNMENT = {new int[]{}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}, {6, 30, 54}, {6, 32, 58}, {6, 34, 62}, {6, 26, 46, 66}, {6, 26, 48, 70}, {6, 26, 50, 74}, {6, 30, 54, 78}, {6, 30, 56, 82}, {6, 30, 58, 86}, {6, 34, 62, 90}, {6, 28, 50, 72, 94}, {6, 26, 50, 74, 98}, {6, 30, 54, 78, 102}, {6, 28, 54, 80, 106}, {6, 32, 58, 84, 110}, {6, 30, 58, 86, 114}, {6, 34, 62, 90, 118}, {6, 26, 50, 74, 98, 122}, {6, 30, 54, 78, 102, 126}, {6, 26, 52, 78, 104, 130}, {6, 30, 56, 82, 108, 134}, {6, 34, 60, 86, 112, 138}, {6, 30, 58, 86, 114, 142}, {6, 34, 62, 90, 118, 146}, {6, 30, 54, 78, 102, 126, 150}, {6, 24, 50, 76, 102, 128, 154}, {6, 28, 54, 80, 106, 132, 158}, {6, 32, 58, 84, 110, 136, 162}, {6, 26, 54, 82, 110, 138, 166}, {6, 30, 58, 86, 114, 142, 170}};
    /**
     * Indexed by version minus one, each row holds one or two group triples for level L.
     */
    private static final int[][] BLOCKS_L = {{1, 26, 19}, {1, 44, 34}, {1, 70, 55}, {1, 100, 80}, {1, 134, 108}, {2, 86, 68}, {2, 98, 78}, {2, 121, 97}, {2, 146, 116}, {2, 86, 68, 2, 87, 69}, {4, 101, 81}, {2, 116, 92, 2, 117, 93}, {4, 133, 107}, {3, 145, 115, 1, 146, 116}, {5, 109, 87, 1, 110, 88}, {5, 122, 98, 1, 123, 99}, {1, 135, 107, 5, 136, 108}, {5, 150, 120, 1, 151, 121}, {3, 141, 113, 4, 142, 114}, {3, 135, 107, 5, 136, 108}, {4, 144, 116, 4, 145, 117}, {2, 139, 111, 7, 140, 112}, {4, 151, 121, 5, 152, 122}, {6, 147, 117, 4, 148, 118}, {8, 132, 106, 4, 133, 107}, {10, 142, 114, 2, 143, 115}, {8, 152, 122, 4, 153, 123}, {3, 147, 117, 10, 148, 118}, {7, 146, 116, 7, 147, 117}, {5, 145, 115, 10, 146, 116}, {13, 145, 115, 3, 146, 116}, {17, 145, 115}, {17, 145, 115, 1, 146, 116}, {13, 145, 115, 6, 146, 116}, {12, 151, 121, 7, 152, 122}, {6, 151, 121, 14, 152, 122}, {17, 152, 122, 4, 153, 123}, {4, 152, 122, 18, 153, 123}, {20, 147, 117, 4, 148, 118}, {19, 148, 118, 6, 149, 119}};
}
