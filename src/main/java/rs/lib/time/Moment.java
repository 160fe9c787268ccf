package rs.lib.time;

/**
 * A point in time shown for a location: live (now) until a time is set, and back to live on
 * reset().
 */
public class Moment {
    private boolean myIsLive = true;
    /**
     * Meaningful only while the moment is not live.
     */
    private long myTime;
    private float myTimeZone;

    public void reset() {
        // Only the live flag changes. The old time stays and is copied by set().
        myIsLive = true;
    }

    /**
     * Fixes the moment at a UTC time in milliseconds, so it is no longer live.
     */
    public void setTime(long time) {
        myTime = time;
        myIsLive = false;
    }

    public void set(Moment moment) {
        // Copies the live flag, the time and the time zone.
        myIsLive = moment.myIsLive;
        myTime = moment.myTime;
        myTimeZone = moment.myTimeZone;
    }

    public boolean isLive() {
        return myIsLive;
    }

    /**
     * @param timeZone offset from UTC in hours
     */
    public void setTimeZone(float timeZone) {
        myTimeZone = timeZone;
    }
}
