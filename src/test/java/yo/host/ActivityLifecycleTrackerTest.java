/*
 * Checks the Host's ActivityLifecycleTracker against two plain activities driven by Robolectric
 * controllers, recording the state name at each stateEvent.
 */
package yo.host;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's state from its activities, as Host's tracker sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {

    @Test
    public void stateFollowsStartedAndResumedActivities() {
        ActivityLifecycleTracker tracker = Host.getInstance().getLifecycleCallbacks();
        List<String> states = new ArrayList<>();
        // Records the state after each change, so the list at the end is the sequence of
        // transitions.
        tracker.stateEvent.add(e -> states.add(tracker.stateName(tracker.state)));
        assertTrue(tracker.isInBackground());

        // A hand-over: the first activity pauses, the second starts and resumes, then the first
        // stops. The tracker reports paused only when the last resumed activity pauses, and
        // background only when the last started one stops.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(tracker.isPaused());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class);
        first.pause();
        second.setup();
        first.stop();
        assertFalse(tracker.isPaused());
        second.pause();
        assertTrue(tracker.isPaused());
        assertFalse(tracker.isInBackground());
        second.stop();
        assertTrue(tracker.isInBackground());
        // Trace: first setup gives visible and foreground; first.pause gives visible; second
        // resumes for foreground; second.pause gives visible; second.stop gives background. The
        // second's start and the first's stop add no event.
        assertEquals(List.of("visible", "foreground", "visible", "foreground", "visible", "background"), states);
    }
}
