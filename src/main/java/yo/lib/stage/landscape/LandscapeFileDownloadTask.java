/*
 * Downloads one landscape file into a per-landscape cache folder and exposes its local file URI
 * through getLocalUri. A file that is already present is reused without network access. Otherwise
 * the data goes to a temporary ".download" file that takes the final name only when complete, so
 * an interrupted download never leaves a partial file under the real name. Network callbacks post
 * their outcome to the task's thread controller, where a finished check stops the task from
 * finishing twice. doFinish notifies the landscape manager and cancels any request still attached.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.HashMap;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.locale.LocaleManager;
import rs.lib.net.InternetLock;
import rs.lib.net.LoaderManager;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.ThrowableUtil;

import yo.lib.Constants;

public class LandscapeFileDownloadTask extends Task {
    private Uri myUrl;
    private ANRequest myDownloadRequest;
    private Uri myResult;
    private final String myShortId;
    /**
     * Stack trace captured at construction and printed only in beta diagnostics, to show where a
     * task was created.
     */
    private final Exception myCreateTrace;
    /**
     * Map of downloads in progress keyed by url, filled and emptied only when Logger.beta is set,
     * and used to warn when two tasks fetch the same url.
     */
    private static HashMap<String, LandscapeFileDownloadTask> ourPendingDownloadTasks = new HashMap();

    public LandscapeFileDownloadTask(@NonNull Uri url, String landscapeId) {
        myUrl = url;
        myShortId = landscapeId;
        myCreateTrace = new Exception();
    }

    @Override
    protected void doStart() {
    	LandscapeManager.geti().onDownloadTaskStarted(this);
    	// The target is the landscape's own folder plus the url's last path segment; for id x and
    	// url .../a/sky.jpg this gives <download dir>/x/sky.jpg.
    	final File targetDir = getLandscapeDownloadDir(Engine.getInstance().getContext(), myShortId);
        targetDir.mkdirs();
        final File targetFile = new File(targetDir, myUrl.getLastPathSegment());
        final Uri resultUri = Uri.parse("file://" + targetFile.getAbsolutePath());
        if (targetFile.exists()) {
            myResult = resultUri;
            // done() is posted rather than called, so the task finishes on its thread after
            // doStart has returned.
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    done();
                }
            });
            return;
        }

        if (Logger.beta) {
            String key = myUrl.toString();
            LandscapeFileDownloadTask pendingTask = ourPendingDownloadTasks.get(key);
            if (pendingTask != null) {
                Logger.warning("BETA. LandscapeFileDownloadTask.doStart(), file is already being downloaded", "url=" + key + ", myCreateTrace...\n" + ThrowableUtil.getStackTrace(myCreateTrace) + ", pendingTask.myCreateTrace...\n" + ThrowableUtil.getStackTrace(pendingTask.myCreateTrace));
            }
            ourPendingDownloadTasks.put(key, this);
        }

        // A temp file left by an earlier interrupted run is deleted so the new download starts
        // from scratch.
        final File tempTargetFile = new File(targetDir, targetFile.getName() + ".download");
        if (tempTargetFile.exists()) {
            tempTargetFile.delete();
        }

        Engine.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("download").setAction("landscape file")
            .setLabel(targetFile.getName()).build());

        if (Logger.isDebug) {
        }
        
        LoaderManager.getInstance().sendRequest(myUrl.toString(), myName);

        // With internet access locked the task fails here, after the request has been recorded
        // with the loader manager but before any network call.
        if (InternetLock.isLocked()) {
            errorFinish(new RsError("internetAccessLocked", "Update error"));
            return;
        }

        myDownloadRequest = AndroidNetworking.download(myUrl.toString(), tempTargetFile.getParent(), tempTargetFile.getName()).setTag(myUrl.toString()).setPriority(Priority.MEDIUM).build();
        myDownloadRequest.setDownloadProgressListener(new DownloadProgressListener() {
            
            @Override
            public void onProgress(long current, long total) {
                // An unknown or zero total is skipped, which also avoids dividing by zero, and
                // updates that arrive after the task finishes are ignored.
                if (total <= 0 || myIsFinished) return;
                if (getThreadController().isDisposing()) {
                    if (Logger.beta) {
                        String msg = "[BETA] thread controller is disposing, myUrl=" + myUrl + ", landscapeId=" + myShortId + ", myCreateTrace...\n" + ThrowableUtil.getStackTrace(myCreateTrace);
                        throw new RuntimeException(msg);
                    }
                    return;
                }
                // The percentage is rounded to the nearest integer, so 512 of 2048 bytes gives 25.
                int progress = Math.round(100f * current / total);
                progress(progress, 100);
            }
        });
        Logger.log("LandscapeFileDownloadTask, startDownload(), url=" + myUrl);
        myDownloadRequest.startDownload(new DownloadListener() {

            @Override
            public void onDownloadComplete() {
            	// Detached first so no progress update arrives after completion.
            	myDownloadRequest.setDownloadProgressListener(null);

                log("downloadFile: %s onDownloadComplete", myUrl);
                // A cancelled task ignores the finished download; the file keeps its .download
                // name.
                if (isCancelled()) return;

                // The rename is what gives the file its final name. The result URI is set only
                // when the rename succeeds; otherwise the task ends with an error.
                if (tempTargetFile.renameTo(targetFile)) {
                    myResult = resultUri;
                    myThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            done();
                        }
                    });
                } else {
                    log("downloadFile: ERROR renaming %s to %s", tempTargetFile.getAbsolutePath(), targetFile.getAbsolutePath());
                    myThreadController.post(new Runnable() {
                        @Override
                            public void run() {
                                if (myIsFinished) return;
                                // Cleared before errorFinish so doFinish does not cancel and
                                // destroy a request that has already ended.
                                myDownloadRequest = null;
                                errorFinish(new RsError(new RuntimeException("Error saving download file as landscape file")));
                            }
                        });
                }
            }

            @Override
            public void onError(final ANError error) {
                myDownloadRequest.setDownloadProgressListener(null);
                
                // The code is 0 when the error carries no HTTP response, as with a connection
                // failure.
                int code = error.getResponse() != null ? error.getResponse().code() : 0;
                log("downloadFile: %s , code=%d ", myUrl, code);
                String msg = LocaleManager.get("Network error");
                final RsError e = new RsError(error, msg); 
                myThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            // A task that has already finished, for example through a cancel,
                            // ignores the late error.
                            if (myIsFinished) {
                                if (Logger.beta) {
                                }
                            }
                            else {
                                myDownloadRequest = null;
                                errorFinish(e);
                            }
                        }
                    });
                }
            });
    }

    @Override
    protected void doFinish(TaskEvent e) {
        LandscapeManager.geti().onDownloadTaskFinish(this);

        if (Logger.beta) {
            String key = myUrl.toString();
            ourPendingDownloadTasks.remove(key);
        }

        // Non-null only while a download may still be running; cancel(true) and destroy release it
        // when the task ends early.
        if (myDownloadRequest != null) {
        	myDownloadRequest.setDownloadProgressListener(null);
            myDownloadRequest.cancel(true);
            myDownloadRequest.destroy();
        }
    }

    public static File getDownloadDir(Context context) {
        File dir = context.getExternalCacheDir();
        // Falls back to the internal cache when external storage is unavailable, in which case
        // getExternalCacheDir returns null.
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, Constants.DOWNLOAD_DIR_NAME);
    }

	public static File getLandscapeDownloadDir(Context context, String landscapeId) {
        File dir = LandscapeFileDownloadTask.getDownloadDir(context);
		return new File(dir, landscapeId);
	}

    public Uri getUrl() {
        return myUrl;
    }

    /**
     * Null until the file exists locally.
     */
    public Uri getLocalUri() {
        return myResult;
    }

    @Override
    public String toString() {
        String url = myUrl.toString();
        // Image urls are shortened to their file name, so .../b/sky.jpg is shown as sky.jpg.
        if (url.endsWith(".png") || url.endsWith(".jpg")) {
            url = url.substring(url.lastIndexOf("/") + 1);
        }
        return super.toString() + ", resource=" + url;
    }
    
    public String getShortId() {
        return myShortId;
    }

    @Override
    protected void log(String m, Object... args) {
        // Writes to the shared logger under the Task tag and also to the base task log.
        Logger.logFormatted("Task", super.toString() + "::" + m, args);
        super.log(m, args);
    }
}
