package yo.lib.stage.landscape;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.event.EventListener;

/**
 * Keeps track of the landscape downloads and manifest loads that are running. init() also reads
 * the stored local state of the landscapes.
 */
public class LandscapeManager {
    private static LandscapeManager ourInstance;

    private final ArrayList<LandscapeFileDownloadTask> myDownloadTasks = new ArrayList<>();
    /**
     * One entry per landscape id; a later start for the same id replaces the earlier one.
     */
    private final HashMap<String, LandscapeManifestLoadTask> myManifestLoadTasks = new HashMap<>();

    /**
     * A second call replaces the manager, forgets its running tasks and reloads the file.
     */
    public static void init(Context context) {
        ourInstance = new LandscapeManager();
        // The same file receives every later save.
        LandscapeInfoCollection.geti().load(new File(context.getFilesDir(), "landscapes.json"));
    }

    /**
     * Null before init().
     */
    public static LandscapeManager geti() {
        return ourInstance;
    }

    public synchronized void onDownloadTaskStarted(LandscapeFileDownloadTask task) {
        myDownloadTasks.add(task);
    }

    public synchronized void onDownloadTaskFinish(LandscapeFileDownloadTask task) {
        myDownloadTasks.remove(task);
    }

    synchronized void onManifestLoadTaskStarted(LandscapeManifestLoadTask task) {
        myManifestLoadTasks.put(task.getLandscapeId(), task);
    }

    synchronized void onManifestLoadTaskFinish(LandscapeManifestLoadTask task) {
        // Removes the entry only when it is still this task, so a finishing older load cannot drop
        // a newer one for the same id.
        if (myManifestLoadTasks.get(task.getLandscapeId()) == task) {
            myManifestLoadTasks.remove(task.getLandscapeId());
        }
    }

    /**
     * The manifest load of the landscape while it runs, or null.
     */
    public synchronized LandscapeManifestLoadTask findPendingManifestLoadTask(String landscapeId) {
        return myManifestLoadTasks.get(landscapeId);
    }

    /**
     * Joins the manifest load of the landscape that runs, or starts one; the listener hears its
     * finish.
     */
    public LandscapeManifestLoadTask loadManifest(String landscapeId, EventListener listener) {
        LandscapeManifestLoadTask task = findPendingManifestLoadTask(landscapeId);
        if (task == null) {
            task = new LandscapeManifestLoadTask(landscapeId);
        }
        // The listener is added before start(), so it is in place before the load can finish.
        task.onFinishSignal.add(listener);
        task.start();
        return task;
    }
}
