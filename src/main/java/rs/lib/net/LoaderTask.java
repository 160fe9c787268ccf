/*
 * Downloads a URL into memory on a new thread, using one shared OkHttp client with 10-second
 * connect, read and write timeouts. start() announces the request to LoaderManager, bumps the
 * Logger counters and launches the worker. The worker fires onLoaderStart, then onLoaderProgress
 * for each chunk read, and finally onLoaderComplete or onLoaderIOError. All of these events go
 * through the Dispatcher captured in the constructor. Listeners read the body with getData() after
 * onLoaderComplete.
 */
package rs.lib.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.EventTarget;
import rs.lib.thread.Dispatcher;
import rs.lib.thread.DispatcherFactory;
import rs.lib.util.ThrowableUtil;

public class LoaderTask extends EventTarget {
	
	/**
	 * Shared by every LoaderTask and by OkHttpUtil through getHttpClient(), so its timeouts apply
	 * to both.
	 */
	private static OkHttpClient httpClient;
	static {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder
		    .connectTimeout(10, TimeUnit.SECONDS)
		    .readTimeout(10, TimeUnit.SECONDS)
		    .writeTimeout(10, TimeUnit.SECONDS);
		httpClient = builder.build();
	}

	private byte[] data;
	/**
	 * Copied from OkHttp's contentLength(), so it is -1 when the response has no known length.
	 */
	private int contentLength;
	/**
	 * Running total of bytes read, reported in each progress event.
	 */
	private int loadedBytes;
	public String loaderName;
	private String url;

	public static OkHttpClient getHttpClient() {
		return httpClient;
	}

	public void start(String url) {
		this.url = url;
		LoaderManager.getInstance().sendRequest(url, loaderName);

		Logger.totalLoaderCount++;
		Logger.runningLoaderCount++;
		try
		{
			new Thread(worker).start();
		}
		catch (OutOfMemoryError e) {
			// A thread that cannot be created surfaces as OutOfMemoryError, which is rethrown
			// together with the loader counters and memory info.
			throw new RuntimeException("Looks like too many download threads, running=" + Logger.runningLoaderCount + ", total=" + Logger.totalLoaderCount + "\n" + Logger.memoryInfo() + "\ncaused by " + ThrowableUtil.getStackTrace(e));
		}
	}
	
	private Runnable worker = new Runnable() {
        private void log (String format, Object...args) {
            // logging is disabled
        }

		@Override
		public void run()  {
			// Sent before the lock check, so listeners see a start even for requests that then end
			// at once with an error.
			dispatchEvent(new LoaderEvent("onLoaderStart"), dispatcher);

            // The locked, null-response and normal endings each decrement runningLoaderCount once,
            // matching the increment in start().
            if (InternetLock.isLocked()) {
                dispatchError(new RsError("internetAccessLocked", "Update error"));
                Logger.runningLoaderCount--;
                return;
            }

            Request.Builder builder = new Request.Builder();
			builder.url(url);
			Request request = builder.build();

			try {
				Response response = httpClient.newCall(request).execute();
				if (response == null) {
					log("response null");
					RsError error = new RsError("error", "response null");
					dispatchEvent(new LoaderEvent("onLoaderIOError", error), dispatcher);
					Logger.runningLoaderCount--;
					return;
				}
				handleResponse(response);
			} catch (SocketTimeoutException e) {
				Logger.log("timeout error...\n"+e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), dispatcher);
			} catch (IOException e) {
				log("error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), dispatcher);
			} catch (Exception e) {
				log("error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), dispatcher);
			}
			Logger.runningLoaderCount--;
		}

		private void handleResponse(Response response) {
			BufferedInputStream inputStream = null;
			ByteArrayOutputStream outputStream = null;
			
			int code = response.code();
			boolean successful = response.isSuccessful();

			log("response code=%d, successful=%b", code, successful);

			// A response outside the successful range is closed and reported as onLoaderIOError,
			// with the status code in the message.
			if (!successful) {
				response.close();
				dispatchError(new Exception("Http error: code=" + code));
				return;
			}

			try {
				long servedContentLength = response.body().contentLength();
				log("response contentLength=%d", servedContentLength);
				contentLength = (int) servedContentLength;
				inputStream = new BufferedInputStream(response.body().byteStream());
				outputStream = new ByteArrayOutputStream();
				copyStream(inputStream, outputStream);
				// data is assigned before onLoaderComplete is dispatched, so getData() called in a
				// complete listener sees the body.
				data = outputStream.toByteArray();
				log("reading response data finished");
				dispatchEvent(new LoaderEvent("onLoaderComplete"), dispatcher);
			} catch (IOException e) {
				log("handle response error=%s", e);
				dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), dispatcher);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignore) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private void dispatchError(Exception error) {
			dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(error)), dispatcher);
		}
	};
	
	public void cancel() {
	}

	private final Dispatcher dispatcher;
	
	public byte[] getData() {
		return data;
	}
	
	public LoaderTask() {
		// Captured once at construction from DispatcherFactory.current(); every event raised on
		// the worker thread is dispatched through it.
		dispatcher = DispatcherFactory.current();
	}
	
	private void copyStream (InputStream src, OutputStream dest) throws IOException {
		// Reads in 4096-byte chunks and fires a progress event after each one. A 10000-byte body
		// read in full chunks gives events at 4096, 8192 and 10000, although read() may return
		// fewer bytes and so produce more events.
		byte[] buf = new byte[0x1000]; // 4K
		while (true) {
			int len = src.read(buf);
			if (len == -1) {
				break;
			}
			loadedBytes += len;
			dest.write(buf, 0, len);
			dispatchEvent(new LoaderEvent("onLoaderProgress", loadedBytes, contentLength), dispatcher);
		}
	}
}
