// Library replacement for Fast Android Networking: hears the bytes a download has written so far.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    /** The total is -1 when the server does not tell the size. */
    void onProgress(long bytesDownloaded, long totalBytes);
}
