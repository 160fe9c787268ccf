package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;

/**
 * Loads the manifest of a remote landscape, the file "manifest.json" in its folder, and stores it
 * on the landscape's info. LandscapeManager knows the task while it runs.
 */
public class LandscapeManifestLoadTask extends JsonLoadTask {
    private final String myLandscapeId;

    /**
     * Added on start, so it runs after the finish listeners added before: a listener that looks
     * the load up again still finds this task and joins it instead of starting another.
     */
    private final EventListener onFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Removed on each finish and added again on each start, so a retried task holds
            // exactly one copy.
            onFinishSignal.remove(this);
            LandscapeManager.geti().onManifestLoadTaskFinish(LandscapeManifestLoadTask.this);
        }
    };

    public LandscapeManifestLoadTask(String landscapeId) {
        // JsonLoadTask appends its own "&" parameters.
        super(landscapeId + "/manifest.json?");
        myLandscapeId = landscapeId;
        myName = "LandscapeManifestLoadTask, landscapeId=" + landscapeId;
    }

    public String getLandscapeId() {
        return myLandscapeId;
    }

    @Override
    protected void doStart() {
        // Registered before loading starts, so a lookup during the load joins this task.
        LandscapeManager.geti().onManifestLoadTaskStarted(this);
        onFinishSignal.add(onFinish);
        super.doStart();
    }

    @Override
    protected void doJsonComplete(Object json) {
        JSONObject node = getJson();
        // A body that parses but reports a server error finishes with that error and stores
        // nothing.
        RsError error = findServerSideError(node);
        if (error != null) {
            errorFinish(error);
            return;
        }
        // Stored before done(), so finish listeners already find the manifest on the info.
        LandscapeInfoCollection.geti().setManifest(myLandscapeId, new LandscapeManifest(JsonUtil.getString(node, "name")));
        done();
    }
}
