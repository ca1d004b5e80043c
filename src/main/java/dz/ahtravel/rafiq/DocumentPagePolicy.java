/*
 * Static helpers used by the document preview: one clamps a requested page into range, the other
 * scales page dimensions to the preview's size limits; both reject empty or non-positive input.
 */
package dz.ahtravel.rafiq;

final class DocumentPagePolicy {
    private DocumentPagePolicy() { }

    static int page(int requested, int count) {
        if (count <= 0) throw new IllegalArgumentException("No document pages");
        return Math.max(0, Math.min(count - 1, requested));
    }

    static int[] size(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid document dimensions");
        // The scale is set by whichever limit is tighter, either the long side at 2200 or the area
        // at three million pixels. For example, 4400 by 1000 gives min(0.5, about 0.83) = 0.5, so
        // the result is 2200 by 500. Small pages get a scale above 1 and are enlarged.
        double scale = Math.min(2200d / Math.max(width, height), Math.sqrt(3_000_000d / ((double) width * height)));
        return new int[] {Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale))};
    }
}
