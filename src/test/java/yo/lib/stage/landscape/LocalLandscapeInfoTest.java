package yo.lib.stage.landscape;

import static org.junit.Assert.*;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored form of a landscape's local state.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLandscapeInfoTest {

    @Test
    public void writeThenRead() throws Exception {
        LocalLandscapeInfo info = new LocalLandscapeInfo("a");
        info.setNew(true);
        info.setNotified(false);
        info.setUnlockTimestamp(new Date(1500000000123L));
        LocalLandscapeInfo read = LocalLandscapeInfo.fromJson(new JSONObject(info.toJson().toString()));
        assertEquals("a", read.getId());
        assertTrue(read.isNew());
        assertFalse(read.isNotified());
        assertEquals(info.getUnlockTimestamp(), read.getUnlockTimestamp());

        // Missing keys read as not new, already notified and never unlocked.
        read = LocalLandscapeInfo.fromJson(new JSONObject("{\"id\":\"b\"}"));
        assertFalse(read.isNew());
        assertTrue(read.isNotified());
        assertNull(read.getUnlockTimestamp());
    }
}
