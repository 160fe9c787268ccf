/*
 * Checks ScreenInfo's static fields under Robolectric device qualifiers that give the screen size
 * in dp and its density.
 */
package rs.lib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenInfoTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void phonePicksTheIndexFromItsShortSide() {
        assertTrue(ScreenInfo.isPhone);
        // A width of 360 dp at xxhdpi, three pixels per dp, gives 1080 pixels.
        assertEquals(1080, ScreenInfo.getWidth());
        assertEquals("xxhdpi", ScreenInfo.dpiNames[ScreenInfo.uiDpiId]);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void largeScreenUsesTheTabletScale() {
        assertTrue(ScreenInfo.isLargeScreen);
        assertTrue(ScreenInfo.isXLarge);
        assertEquals("tablet", ScreenInfo.uiType);
        assertEquals("mdpi", ScreenInfo.dpiNames[ScreenInfo.uiDpiId]);
    }
}
