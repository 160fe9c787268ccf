package yo.host;

import android.app.Application;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import yo.lib.model.weather.WeatherManager;

/**
 * Robolectric starts the Application (Host) before every test, all in one process; a device starts
 * it once per process. Before each start this clears what a process sets only once: the Picasso
 * singleton that Host installs, and the WeatherManager with the weather loads that an earlier test
 * left running. startHost() is a restart: a new Host on the files and preferences
 * of the one Robolectric started.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    /**
     * Robolectric calls this before it sets up the application for each test.
     */
    @Override
    public void onSetupApplicationState() {
        // Before the first start there is no main looper, and no singleton yet.
        if (Looper.getMainLooper() != null) clear();
    }

    private static void clear() {
        // Host installs its own Picasso singleton, and Picasso refuses a second install, so the
        // old one must go first.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // Clearing this drops the earlier test's weather loads with the old manager.
        ReflectionHelpers.setStaticField(WeatherManager.class, "ourInstance", null);
    }

    public static File optionsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
    }

    public static JSONObject readOptions() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(optionsFile().toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Writes the options file, as a previous run or the user's debug settings leave it.
     */
    public static void writeOptions(JSONObject options) throws IOException {
        Files.write(optionsFile().toPath(), options.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Host startHost() {
        clear();
        Application app = RuntimeEnvironment.getApplication();
        // The new Host is attached to the base context of the application Robolectric started, so
        // it reads the same files and preferences. onCreate runs as the system would call it.
        Host host = new Host();
        host.attachBaseContext(app.getBaseContext());
        host.onCreate();
        return host;
    }
}
