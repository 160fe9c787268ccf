/*
 * Sets up the state an earlier run would have left before the activity is built, so MainActivity
 * starts with home already chosen. Each wait spins the main looper, through Loops.runUntil or a
 * timed idle, so loads and the overlay's opening complete before anything is printed.
 */
package yo.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.Loops;

import server.WeatherServer;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.TestServer;

/**
 * The start command of the README, not a test: the server stand-in on 127.0.0.1, then the app
 * and its main screen under Robolectric, for a user whose home is Berlin. It prints what the main
 * screen shows, opens the location overlay and prints its rows, and writes a screenshot of the
 * main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        WeatherServer server = TestServer.start();
        System.out.println("Server stand-in: " + server.getUrl());

        // Home was chosen on an earlier run.
        HostModel model = ((Host) RuntimeEnvironment.getApplication()).getHostModel();
        LocationManager lm = model.getLocationManager();
        // The info task runs to its end first, so the later lookup of the place's name under
        // home's resolved id finds an entry.
        ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2950159"), lm);
        infoTask.start();
        Loops.runUntil(() -> !infoTask.isRunning());
        lm.setHomeId("2950159");
        // The selection names the home alias rather than the raw id, so the screen follows home;
        // apply() comes after both changes.
        lm.selectLocation(Location.ID_HOME, true);
        lm.apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String homeId = lm.resolveHomeId();
        // Waits until formatTemperature gives a value for home rather than null, so the printed
        // line carries a temperature.
        Loops.runUntil(() -> model.formatTemperature(homeId) != null);
        View button = activity.findViewById(R.id.location_button);
        System.out.println("Home: " + LocationInfoCollection.geti().get(homeId).getName() + ", " + model.formatTemperature(homeId));
        System.out.println("Location button: " + ((TextView) button).getText());

        button.performClick();
        // Half a second of looper time lets the overlay open before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("Location overlay:");
        printRows(activity.findViewById(R.id.search_view));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw()
        // render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if its target
        // folder is absent there.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        server.stop();
    }

    private static void printRows(View view) {
        // Prints a view only if it has the title id and is shown, so hidden rows are left out;
        // groups are walked depth-first.
        if (view.getId() == R.id.title && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printRows(group.getChildAt(i));
        }
    }
}
