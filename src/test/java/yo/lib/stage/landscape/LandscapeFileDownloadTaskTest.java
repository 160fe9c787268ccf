/*
 * Tests loading remote photo landscapes from a local WeatherServer that TestServer starts and
 * points YoServer at. Each test gets a fresh server and a stage built on the host's location
 * manager. tearDown stops the server and unlocks internet access. The run helper starts a task and
 * pumps Loops until it stops running. The tests check that the photo lands in the landscape's
 * download dir byte for byte and is fetched only once across two loads. They also check that an
 * unlisted id or locked internet fails with specific error ids and writes nothing, and that a
 * manifest load can be found while it is pending.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Loops;
import rs.lib.event.EventListener;
import rs.lib.net.InternetLock;
import rs.lib.net.LoaderManager;
import rs.lib.task.Task;

import server.WeatherServer;
import yo.host.Host;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.TestServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.lib.stage.model.YoStageModel;

/**
 * A remote photo landscape from the server stand-in: its photo download and its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFileDownloadTaskTest {
    private Context context;
    private WeatherServer server;
    private YoStage stage;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        stage = new YoStage(new YoStageModel(new MomentModel(Host.getInstance().getHostModel().getLocationManager())));
    }

    @After
    public void tearDown() {
        server.stop();
        // InternetLock is global and one test locks it, so leaving it locked would make later
        // loads fail with internetAccessLocked.
        InternetLock.setLocked(false);
    }

    /**
     * Blocks the test by pumping Loops until the task is no longer running, then returns the same
     * task so its result can be asserted in line.
     */
    private static <T extends Task> T run(T task) {
        task.start();
        Loops.runUntil(() -> !task.isRunning());
        return task;
    }

    @Test
    public void thePhotoIsDownloadedOnce() throws Exception {
        List<String> requests = new ArrayList<>();
        // Every load request that goes through LoaderManager's dispatcher records its url, so the
        // list counts network fetches.
        EventListener listener = e -> requests.add(((LoaderManager.LoadRequest) e).url);
        LoaderManager.getInstance().dispatcher.add(listener);
        try {
            String id = PhotoLandscape.composeRemoteLandscapeId("berlin_tv");
            LandscapeLoadTask task = run(LandscapeLoadTaskFactory.build(stage, id));
            assertTrue(task.isSuccess());
            assertEquals(id, task.landscape.info.getId());
            File dir = LandscapeFileDownloadTask.getLandscapeDownloadDir(context, "berlin_tv");
            // The downloaded photo.png must match stubs/server/landscape.png byte for byte, and it
            // must be the only file in the dir.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/landscape.png")), Files.readAllBytes(new File(dir, "photo.png").toPath()));
            assertEquals(1, dir.list().length);
            assertEquals(1, requests.size());

            // A second load of the same id succeeds without adding a request, so the file already
            // downloaded is reused.
            assertTrue(run(LandscapeLoadTaskFactory.build(stage, id)).isSuccess());
            assertEquals(1, requests.size());
        } finally {
            // LoaderManager is a singleton, so the listener is removed even when an assert fails,
            // to keep it from counting other tests' requests.
            LoaderManager.getInstance().dispatcher.remove(listener);
        }
    }

    @Test
    public void anUnlistedLandscapeOrALockedInternetFails() {
        Task task = run(LandscapeLoadTaskFactory.build(stage, PhotoLandscape.composeRemoteLandscapeId("nowhere")));
        // An id missing from the server's list fails with the generic "error" id.
        assertEquals("error", task.getError().getId());
        InternetLock.setLocked(true);
        task = run(new PhotoLandscape(Uri.parse(PhotoLandscape.composeRemoteLandscapeId("berlin_park"))).createPreloadTask(stage));
        assertEquals("internetAccessLocked", task.getError().getId());
        // The locked preload fails before writing anything into the landscape's download dir.
        assertEquals(0, LandscapeFileDownloadTask.getLandscapeDownloadDir(context, "berlin_park").list().length);
    }

    @Test
    public void aPendingManifestLoadIsFoundAndStoresTheName() {
        String id = PhotoLandscape.composeRemoteLandscapeId("berlin_tv");
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(id);
        task.start();
        // While the load runs, the manager returns this very task for the id, and it returns null
        // once the task has finished.
        assertSame(task, LandscapeManager.geti().findPendingManifestLoadTask(id));
        Loops.runUntil(() -> !task.isRunning());
        assertNull(LandscapeManager.geti().findPendingManifestLoadTask(id));
        // The finished load stores the manifest in LandscapeInfoCollection under the landscape id.
        assertEquals("Berlin tv", LandscapeInfoCollection.geti().get(id).getManifest().getName());
    }
}
