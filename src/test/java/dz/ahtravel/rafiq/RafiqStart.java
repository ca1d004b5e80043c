package dz.ahtravel.rafiq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): runs MainActivity under Robolectric on a validated network, takes the steps given in the
 * "steps" property ("tap:TEXT|type:FIELD=VALUE|wait:TEXT|back"), prints the visible texts after each one and
 * writes the last screen to the "png" property's path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RafiqStart {
    @Test
    public void run() throws Exception {
        Rafiq.online();
        Rafiq rafiq = Rafiq.start();
        System.out.println("== start\n" + String.join("\n", rafiq.texts()));
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            if (step.equals("back")) rafiq.back();
            else if (step.startsWith("tap:")) rafiq.tap(step.substring(4));
            else if (step.startsWith("wait:")) rafiq.waitFor(step.substring(5));
            else if (step.startsWith("type:")) rafiq.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else throw new IllegalArgumentException("Unknown step " + step);
            System.out.println("== " + step + "\n" + String.join("\n", rafiq.texts()));
        }
        String png = System.getProperty("png", "target/rafiq.png");
        rafiq.png(png);
        System.out.println("== screen written to " + png);
    }
}
