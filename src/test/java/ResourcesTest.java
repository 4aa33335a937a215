import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up from the shipped descriptor loads every resource and reaches the licence check. */
public class ResourcesTest {
    @Test
    public void startupLoadsImagesTablesSoundsAndStringsThenReachesTheLicenceCheck() {
        MidletHarness.start(MidletHarness.SHIPPED_JAD);
        // No licence server runs here, so the check ends with the no-connection lines.
        MidletHarness.waitUntil("the licence check", () -> Localizer.strings != null
            && MidletHarness.field("messageLine1") != null
            && MidletHarness.field("messageLine1").equals(Localizer.strings[70]));
        assertEquals(Localizer.strings[71], MidletHarness.field("messageLine2"));
        assertTrue(Localizer.strings.length >= 156 && Localizer.stringArrays.length >= 6);
        // The last item of each loading block: a failure in a block would leave it unset.
        for (Object loaded : new Object[] {Display.logoImage, MidletHarness.field("cbEnImage"),
                MidletHarness.field("ghostSprite"), MidletHarness.field("cellSheet"),
                ((Object[]) MidletHarness.field("frameImages"))[2]}) {
            assertNotNull(loaded);
        }
        // A nonzero or non-null value shows that the file was read and not left at its default.
        assertTrue(LocaleSource.frameTable[2] > 0); // g.dat
        assertTrue(((byte[][]) MidletHarness.field("speedTable"))[0][0] > 0); // data.dat
        assertNotNull(((int[][][][]) MidletHarness.field("frameBuffers"))[0][0]); // data1.dat
        for (int i = 0; i < 8; i++) {
            // The leading slash looks the sound up from the classpath root.
            assertNotNull(getClass().getResourceAsStream("/snd/p" + i + ".mid"));
        }
        assertEquals(-1, ((AuthSession) MidletHarness.field("authSession")).state);
    }
}
