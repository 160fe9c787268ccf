/*
 * Runs a blocking GET on the shared LoaderTask client and hands back the response body stream. It
 * returns null instead when the internet lock is set, the URL is malformed, the request fails or
 * the status is not successful.
 */
package rs.lib.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Logger;

public class OkHttpUtil {

	public static InputStream openStream(Uri uri) {
        InputStream result = null;
        log("fromOKHttp: uri=%s", uri);
        try {
            OkHttpClient client = LoaderTask.getHttpClient();
            URL url = new URL(uri.toString());
            Request request = new Request.Builder()
                .url(url)
                .build();
            // When the lock is set the request is built but never sent.
            if (InternetLock.isLocked()) return result;
            Response response = client.newCall(request).execute();
            if (response == null) {
                log("fromOKHttp: response null");
            } else if (!response.isSuccessful()) {
                log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                response.close();
            } else {
                // The caller owns this stream, and closing it releases the response.
                result = response.body().byteStream();
            }
        } catch (MalformedURLException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        }
        return result;

    }

	private static void log(String format, Object... args) {
		Logger.log(String.format("OkHttpUtil: " + format, args));
    }

}
