/*
 * Loads the Quran text from UTF-8 bytes and a per-surah ayah-count table, accepting it only when
 * the bytes hash to the pinned SHA-256 and every line follows a strict surah|ayah|text order. load
 * is the only way to build an instance. It fails fast with IllegalArgumentException on any
 * mismatch, so a returned corpus always holds exactly 6,236 non-empty ayahs. The accessors then
 * serve verses by 1-based surah and ayah numbers.
 */
package dz.ahtravel.rafiq;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Integrity-checked Quranic text corpus. */
final class QuranCorpus {
    /** Expected SHA-256 of the UTF-8 corpus, quran/quran-uthmani.txt as scripts/quran-assets.py builds it. */
    static final String SHA256 =
            "7b2b07124666739062f6992d914f2dc14fda010780aba524467cc56972d5bb0d";
    /**
     * Indexed [surah − 1][ayah − 1]; each row's length is that surah's count from the metadata.
     */
    private final String[][] verses;

    private QuranCorpus(String[][] verses) { this.verses = verses; }

    static QuranCorpus load(byte[] utf8, int[] ayahCounts) throws Exception {
        if (utf8 == null || utf8.length < 100_000
                || utf8.length > 3 * 1024 * 1024 || ayahCounts == null
                || ayahCounts.length != 114) {
            throw new IllegalArgumentException("Incomplete Quran assets");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(utf8);
        StringBuilder actual = new StringBuilder();
        // Masking with 255 makes each byte unsigned, so it formats as exactly two lowercase hex
        // digits, the form used by SHA256.
        for (byte b : digest) actual.append(String.format(Locale.US, "%02x", b & 255));
        if (!SHA256.contentEquals(actual)) {
            throw new IllegalArgumentException("Quran integrity check failed");
        }
        String[][] parsed = new String[114][];
        int total = 0;
        for (int i = 0; i < parsed.length; i++) {
            if (ayahCounts[i] < 1 || ayahCounts[i] > 286) {
                throw new IllegalArgumentException("Invalid metadata");
            }
            parsed[i] = new String[ayahCounts[i]];
            total += parsed[i].length;
        }
        // The metadata total must be 6,236 before any text is parsed.
        if (total != 6236) throw new IllegalArgumentException("Incomplete Quran metadata");
        int count = 0, surah = 1, ayah = 0;
        try (BufferedReader reader = new BufferedReader(new StringReader(
                new String(utf8, StandardCharsets.UTF_8)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The limit of 3 keeps any '|' inside the verse text as part of the third field. A
                // non-numeric number field throws NumberFormatException, itself an
                // IllegalArgumentException.
                String[] fields = line.split("\\|", 3);
                if (fields.length != 3) throw new IllegalArgumentException("Malformed Quran line");
                int row = Integer.parseInt(fields[0]), verse = Integer.parseInt(fields[1]);
                // Moves to the next surah only once the current one has all its ayahs. If the
                // first count is 7, a line starting "2|1|" is accepted only right after "1|7|";
                // otherwise the row check below rejects it.
                if (row == surah + 1 && ayah == ayahCounts[surah - 1]) {
                    surah = row;
                    ayah = 0;
                }
                // U+FFFD is the replacement char the String constructor inserts for malformed
                // UTF-8, so its presence means corrupted bytes.
                if (row != surah || row < 1 || row > 114 || verse != ayah + 1
                        || verse > ayahCounts[row - 1] || fields[2].isEmpty()
                        || fields[2].indexOf('\uFFFD') >= 0) {
                    throw new IllegalArgumentException("Incomplete Quran sequence");
                }
                parsed[row - 1][verse - 1] = fields[2];
                ayah = verse;
                count++;
            }
        }
        // Also catches text that stops early: the last line read must be surah 114's final ayah.
        if (count != 6236 || surah != 114 || ayah != ayahCounts[113]) {
            throw new IllegalArgumentException("Incomplete Quran text");
        }
        return new QuranCorpus(parsed);
    }

    int surahs() { return verses.length; }

    int ayahs(int surah) {
        if (surah < 1 || surah > 114) throw new IllegalArgumentException("Invalid surah");
        return verses[surah - 1].length;
    }

    /**
     * Both numbers are 1-based and checked against the loaded counts, so out-of-range requests
     * throw instead of returning null.
     */
    String ayah(int surah, int ayah) {
        if (surah < 1 || surah > 114 || ayah < 1 || ayah > verses[surah - 1].length) {
            throw new IllegalArgumentException("Invalid ayah");
        }
        return verses[surah - 1][ayah - 1];
    }
}
