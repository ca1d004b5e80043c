/*
 * The start screen before sign-in shows all four roles and the public Quran entry, but not the
 * pilgrim-only hotel tile, whose index must be -1.
 */
package dz.ahtravel.rafiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheFourRolesAndThePublicServices() throws Exception {
        Rafiq rafiq = Rafiq.start();
        List<String> texts = rafiq.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("معتمر", "مرشد", "عائلة", "وكالة")));
        assertTrue(texts.contains("القرآن"));
        assertEquals(-1, texts.indexOf("فندقي"));
    }
}
