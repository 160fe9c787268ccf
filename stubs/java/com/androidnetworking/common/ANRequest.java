// Library replacement for Fast Android Networking: a file download run on OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The download runs on a background thread; progress, completion and errors are handed to the
 * listeners on the main thread. After cancel() or destroy() no listener hears anything more.
 */
public class ANRequest {
    private static final OkHttpClient ourClient = new OkHttpClient();
    private static final ExecutorService ourExecutor = Executors.newCachedThreadPool();

    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final String myUrl;
    private final File myFile;
    private volatile DownloadProgressListener myProgressListener;
    private volatile DownloadListener myListener;
    private volatile boolean myIsCancelled;
    private volatile Call myCall;

    private ANRequest(DownloadBuilder builder) {
        myUrl = builder.myUrl;
        myFile = new File(builder.myDirPath, builder.myFileName);
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        myProgressListener = listener;
    }

    public void startDownload(DownloadListener listener) {
        myListener = listener;
        final Request request = new Request.Builder().url(myUrl).build();
        ourExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
    }

    /** Stops the download; the part written so far stays in the file. */
    public void cancel(boolean forceCancel) {
        myIsCancelled = true;
        Call call = myCall;
        if (call != null) call.cancel();
    }

    /** Drops the listeners. */
    public void destroy() {
        myProgressListener = null;
        myListener = null;
    }

    private void download(Request request) {
        Call call = ourClient.newCall(request);
        myCall = call;
        if (myIsCancelled) return;
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                deliverError(new ANError(response));
                return;
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            myFile.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(myFile)) {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (myIsCancelled) return;
                    out.write(buffer, 0, count);
                    loaded += count;
                    deliverProgress(loaded, total);
                }
            }
            deliverComplete();
        } catch (IOException e) {
            deliverError(new ANError(e));
        }
    }

    private void deliverProgress(final long loaded, final long total) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadProgressListener listener = myProgressListener;
                if (!myIsCancelled && listener != null) listener.onProgress(loaded, total);
            }
        });
    }

    private void deliverComplete() {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = myListener;
                if (!myIsCancelled && listener != null) listener.onDownloadComplete();
            }
        });
    }

    private void deliverError(final ANError error) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener listener = myListener;
                if (!myIsCancelled && listener != null) listener.onError(error);
            }
        });
    }

    /**
     * Every download starts at once on its own thread, so there is no queue for the priority to
     * order and no cancel-by-tag for the tag to serve.
     */
    public static class DownloadBuilder {
        private final String myUrl;
        private final String myDirPath;
        private final String myFileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            myUrl = url;
            myDirPath = dirPath;
            myFileName = fileName;
        }

        /**
         * The tag is dropped here, unlike the library, which keeps it so that
         * AndroidNetworking.cancel(tag) can stop the request.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        /**
         * The priority is dropped here, unlike the library, which uses it to order requests
         * waiting in its executor queue.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
