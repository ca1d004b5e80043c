/*
 * Converts between chapter/verse references, zero-based global verse indices, pages and juz for
 * the Madani layout. The constructor builds a prefix-sum table from per-chapter verse counts, then
 * maps each page and juz start to a global index and requires those starts to rise strictly, so
 * every later lookup is a binary search over sorted arrays. Pages are half-open ranges from
 * start(page) up to but not including end(page).
 */
package dz.ahtravel.rafiq;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class MushafPageMap {
    /** Expected SHA-256 of quran/madani-pages.json as scripts/quran-assets.py builds it. */
    static final String SHA256 = "d9f11a313eb4d4d5b17cbaeb7cbbcc356bd627295f7fc46630d3b9f9f87095f4";
    /**
     * offsets[k] holds the number of verses before chapter k+1, so offsets[114] is the total; the
     * extra slot makes that sum addressable.
     */
    private final int[] offsets = new int[115];
    private final int[] pages = new int[604];
    private final int[] juz = new int[30];
    private final int[] counts;

    MushafPageMap(int[] chapterCounts, int[][] pageStarts, int[][] juzStarts) {
        if (chapterCounts == null || chapterCounts.length != 114 || pageStarts == null
                || pageStarts.length != 604 || juzStarts == null || juzStarts.length != 30) {
            throw new IllegalArgumentException("Incomplete Madani metadata");
        }
        counts = chapterCounts.clone();
        for (int chapter = 0; chapter < 114; chapter++) {
            int count = counts[chapter];
            if (count < 1 || count > 286) {
                throw new IllegalArgumentException("Invalid chapter count");
            }
            offsets[chapter + 1] = offsets[chapter] + count;
        }
        if (offsets[114] != 6236) {
            throw new IllegalArgumentException("Incomplete Quran metadata");
        }
        fill(pages, pageStarts);
        fill(juz, juzStarts);
        // Requiring page 1 and juz 1 to start at global index 0 keeps every binary-search
        // insertion point at 1 or more, so pageFor and juzAt never return 0.
        if (pages[0] != 0 || juz[0] != 0) {
            throw new IllegalArgumentException("Missing first Quran reference");
        }
    }

    static void verify(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder();
        // Masking to 0–255 and padding to two lowercase hex digits per byte matches the constant's
        // form; for example, byte -1 becomes 255 and prints as ff.
        for (byte item : digest) text.append(String.format(Locale.US, "%02x", item & 255));
        if (!SHA256.equals(text.toString())) throw new IllegalArgumentException("Madani metadata integrity check failed");
    }

    private void fill(int[] target, int[][] source) {
        for (int index = 0; index < target.length; index++) {
            if (source[index] == null || source[index].length != 2) {
                throw new IllegalArgumentException("Invalid Quran reference");
            }
            target[index] = global(source[index][0], source[index][1]);
            if (index > 0 && target[index] <= target[index - 1]) {
                throw new IllegalArgumentException("Unordered Quran boundaries");
            }
        }
    }

    int global(int chapter, int verse) {
        if (chapter < 1 || chapter > 114 || verse < 1 || verse > counts[chapter - 1]) {
            throw new IllegalArgumentException("Invalid Quran reference");
        }
        return offsets[chapter - 1] + verse - 1;
    }

    int[] reference(int global) {
        if (global < 0 || global >= 6236) throw new IllegalArgumentException("Invalid Quran index");
        int chapter = Arrays.binarySearch(offsets, global);
        // A miss returns -(insertion point)-1, and the chapter is the entry just before the
        // insertion point. For example, if chapter 1 had 7 verses, global 10 inserts at 2, which
        // gives chapter index 1 and so chapter 2, verse 10-7+1=4.
        if (chapter < 0) chapter = -chapter - 2;
        return new int[]{chapter + 1, global - offsets[chapter] + 1};
    }

    int start(int page) {
        requirePage(page);
        return pages[page - 1];
    }

    int end(int page) {
        requirePage(page);
        // Page 604 has no following start entry, so its exclusive end is the total verse count.
        return page == 604 ? 6236 : pages[page];
    }

    int pageFor(int chapter, int verse) {
        int global = global(chapter, verse);
        int value = Arrays.binarySearch(pages, global);
        // An exact hit means the verse opens page value+1. A miss gives -(insertion point)-1, and
        // that insertion point is already the one-based page holding the verse. For example, if
        // pages[1] were 7, global 3 inserts at 1 and so lands on page 1.
        return value >= 0 ? value + 1 : -value - 1;
    }

    int juzFor(int page) {
        return juzAt(start(page));
    }

    int lastJuzFor(int page) {
        return juzAt(end(page) - 1);
    }

    private int juzAt(int global) {
        int value = Arrays.binarySearch(juz, global);
        return value >= 0 ? value + 1 : -value - 1;
    }

    int pageForJuz(int number) {
        if (number < 1 || number > 30) throw new IllegalArgumentException("Invalid juz");
        int[] ref = reference(juz[number - 1]);
        return pageFor(ref[0], ref[1]);
    }

    private static void requirePage(int page) {
        if (page < 1 || page > 604) throw new IllegalArgumentException("Invalid mushaf page");
    }
}
