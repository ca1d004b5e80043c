/*
 * Holds the rules for accepting a scanned Rafiq token and for choosing a camera preview size.
 * validToken checks the textual shape of a token only, and previewIndex picks a preview size by
 * pixel count.
 */
package dz.ahtravel.rafiq;

/** Rafiq QR token and preview policy. */
public final class QrScanPolicy {
    public static final int MAX_TOKEN_CHARS = 2048, MAX_PREVIEW_PIXELS = 1_600_000;
    public static final long FRAME_INTERVAL_MS = 160;
    private QrScanPolicy() {}

    /**
     * Accepts "RAFIQ1:", a non-empty segment, a dot and exactly 43 trailing chars. Every char
     * after the prefix except that dot must be a letter, a digit, '-' or '_', so a second dot also
     * fails.
     */
    public static boolean validToken(String text) {
        if (text == null || text.length() > MAX_TOKEN_CHARS
                || !text.startsWith("RAFIQ1:")) return false;
        int part = "RAFIQ1:".length();
        int dot = text.indexOf('.', part);
        // dot <= part rejects an empty first segment, and the length test counts the chars after
        // the first dot.
        if (dot <= part || text.length() - dot - 1 != 43) return false;
        for (int i = part; i < text.length(); i++) {
            if (i == dot) continue;
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')
                    && !(c >= '0' && c <= '9') && c != '-' && c != '_') return false;
        }
        return true;
    }

    /** Picks the preview size closest to 1280x720 within the size bounds.
     *  @param sizes [width,height] pairs */
    public static int previewIndex(int[][] sizes) {
        if (sizes == null) return -1;
        int best = -1;
        long bestCost = Long.MAX_VALUE;
        final long target = 1280L * 720L;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == null || sizes[i].length < 2) continue;
            int w = sizes[i][0], h = sizes[i][1];
            long pixels = (long) w * h;
            if (w < 240 || h < 240 || pixels > MAX_PREVIEW_PIXELS) continue;
            long cost = Math.abs(pixels - target);
            if (cost < bestCost) {
                bestCost = cost;
                best = i;
            }
        }
        return best;
    }
}
