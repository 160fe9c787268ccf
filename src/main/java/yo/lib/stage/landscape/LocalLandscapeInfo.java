/*
 * Holds a landscape's local state: whether it is new, whether the user was notified, and when it
 * was unlocked. It converts that state to and from a JSON object with the keys id, new, notified
 * and unlockTimestamp.
 */
package yo.lib.stage.landscape;

import android.support.annotation.NonNull;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtil;

public class LocalLandscapeInfo {

    @NonNull
    private String myId;

    /**
     * The JSON conversion neither reads nor writes this field, so its value is not persisted.
     */
    @Deprecated
    private boolean myIsUnlocked = false;

    private boolean myIsNew;

    private Date myUnlockTimestamp = null;
    /**
     * Defaults to true, matching the fromJson default for a missing notified key, so only records
     * explicitly stored as false count as unnotified.
     */
    private boolean myIsNotified = true;

    public LocalLandscapeInfo(@NonNull String id) {
        myId = id;
    }

    public static LocalLandscapeInfo fromJson (JSONObject o) {
        String id = JsonUtil.getString(o, "id");
        LocalLandscapeInfo status = new LocalLandscapeInfo(id);
        // Missing keys fall back to new = false and notified = true.
        status.myIsNew = JsonUtil.getBoolean(o, "new", false);
        status.myIsNotified = JsonUtil.getBoolean(o, "notified", true);
        // The timestamp is written as readable text and read back through parse, so both sides
        // must keep the same format.
        status.myUnlockTimestamp = TimeUtil.parse(JsonUtil.getString(o, "unlockTimestamp"));
        return status;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();

        JsonUtil.put(o, "id", myId);
        JsonUtil.putBoolean(o, "new", myIsNew);
        JsonUtil.putBoolean(o, "notified", myIsNotified);
        JsonUtil.put(o, "unlockTimestamp", TimeUtil.format(myUnlockTimestamp));

        return o;
    }

    @NonNull
    public String getId() {
        return myId;
    }

    public Date getUnlockTimestamp() {
        return myUnlockTimestamp;
    }

    public void setUnlockTimestamp(Date unlockTimestamp) {
        myUnlockTimestamp = unlockTimestamp;
    }

    public boolean isNew() {
        return myIsNew;
    }

    public void setNew(boolean isNew) {
        myIsNew = isNew;
    }

    public boolean isNotified() {
        return myIsNotified;
    }

    public void setNotified(boolean isNotified) {
        myIsNotified = isNotified;
    }
}
