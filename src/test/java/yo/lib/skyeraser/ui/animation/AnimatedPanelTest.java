/*
 * Tests AnimatedPanel on a view inside a real Robolectric activity. After 300 ms of main-looper
 * time, fadeIn, fadeOut and collapse each leave the view in its end visibility and fire the
 * finished event exactly once. The counter is a one-element array so the lambda can increment it.
 */
package yo.lib.skyeraser.ui.animation;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The fades and the collapse run to their end and say so.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedPanelTest {

    @Test
    public void fadesAndCollapseFinish() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(100, 50));
        activity.setContentView(root);
        // Pending layout runs here, so the view is laid out at 100 by 50 before any animation
        // starts.
        ShadowLooper.idleMainLooper();
        AnimatedPanel panel = new AnimatedPanel(view);
        int[] finished = {0};
        panel.finished.add(e -> finished[0]++);

        panel.fadeIn();
        // Right after fadeIn the view is invisible, and it becomes visible only when the fade
        // ends.
        assertEquals(View.INVISIBLE, view.getVisibility());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, finished[0]);

        panel.fadeOut();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(2, finished[0]);

        // The fade-out left the view invisible, so it is made visible again before the collapse
        // starts.
        view.setVisibility(View.VISIBLE);
        panel.collapse();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, view.getVisibility());
        // After the collapse the layout height is back to 50 while the view is gone, so no
        // shrunken height remains.
        assertEquals(50, view.getLayoutParams().height);
        assertEquals(3, finished[0]);
    }
}
