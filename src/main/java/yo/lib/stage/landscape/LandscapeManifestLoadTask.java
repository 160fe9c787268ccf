package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;

/**
 * Loads the manifest of a remote landscape, the file "manifest.json" in its folder, and stores it
 * on the landscape's info. LandscapeManager knows the task while it runs.
 */
public class LandscapeManifestLoadTask extends JsonLoadTask {
    private final String myLandscapeId;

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
        LandscapeManager.geti().onManifestLoadTaskStarted(this);
        super.doStart();
    }

    @Override
    protected void doJsonComplete(Object json) {
        JSONObject node = getJson();
        RsError error = findServerSideError(node);
        if (error != null) {
            errorFinish(error);
            return;
        }
        LandscapeInfoCollection.geti().setManifest(myLandscapeId, new LandscapeManifest(JsonUtil.getString(node, "name")));
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        LandscapeManager.geti().onManifestLoadTaskFinish(this);
    }
}
