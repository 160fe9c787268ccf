/*
 * Downloads a URL through a LoaderTask and parses the UTF-8 body into a JSONObject or JSONArray,
 * finishing the task with done() or an RsError. doStart and doRetry both go through load(), which
 * creates and starts a loader unless one was handed in with setLoader(), then subscribes three
 * listeners to it. doFinish unsubscribes them and drops the loader. The complete listener does the
 * parsing and passes the result to doJsonComplete, which subclasses can override before it calls
 * done().
 */
package rs.lib.json;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.LoaderEvent;
import rs.lib.net.LoaderTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

/**
 * Base class for all tasks that download json.
 *
 */
public class JsonLoadTask extends Task {
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
	
	protected String myUrl;
	/**
	 * Holds the parsed JSONObject or JSONArray once loading completes; null before that.
	 */
	protected Object myJson;
	/**
	 * Either created in load() or supplied with setLoader(); set back to null in doFinish.
	 */
	protected LoaderTask myLoader;

	public JsonLoadTask(String url) {
		super();
		myUrl = url;
	}
	
	@Override
	protected void doStart() {
		load();
	}
	
	@Override
	protected void doFinish(TaskEvent error) {
		removeListeners();
	    myLoader = null;
	}
	
	@Override
	protected void doCancel() {
		myLoader.cancel();
	}
	
	private void load() {
		// a loader supplied through setLoader() is only listened to, not started
		boolean loaderExists = myLoader != null;
		if (!loaderExists) {
			if (myUrl == null) {
				Logger.error("XmlLoadTask.doStart(), myUrlRequest missing");
			}
			myLoader = new LoaderTask();
			myLoader.loaderName = "JsonLoadTask.name=" + myName;
		}
		// Listeners are attached before start() is called, so events from the download thread
		// arrive only after they are registered.
		addListeners();
		if (!loaderExists) {
			// The suffix begins with '&', so myUrl is expected to carry a query already:
			// "api?id=5" becomes "api?id=5&output=json&format=2".
			myLoader.start(myUrl + "&output=json&format=2");
		}
	}
	
	private void addListeners() {
	    myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
	    myLoader.addEventListener("onLoaderIOError", onIOEventListener);
	    myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	private void removeListeners() {
	    myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
	    myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
	    myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
	}

	private EventListener onProgressEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LoaderEvent le = (LoaderEvent)event;
			// Forwards the bytes read so far and the reported total; the total is -1 when the
			// server sent no length, because LoaderTask copies OkHttp's contentLength() into it.
			progress(le.getLoaded(), le.getTotal());
		}
		
	};
	
	private EventListener onIOEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			LoaderEvent iee = (LoaderEvent)event;
			// The error name is the class name of the loader's error object, while the shown text
			// is always the localized "Update error".
			String errorName = iee.getError().getClass().getName();
			String errorText = rs.lib.locale.LocaleManager.get("Update error");
			RsError error = new RsError(errorName, errorText);
			errorFinish(error);
		}
		
	};
	
	
	private EventListener onCompleteEventListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Ignores a completion that arrives after the task has already finished, for example
			// after an error.
			if (myIsFinished) return;
			long startTime = System.currentTimeMillis();
			byte[] bytes = myLoader.getData();
			Exception exception = null;
			
			try {
				String json = new String(bytes, "UTF-8");
				int arrayStartIndex = json.indexOf("[");
				int objectStartIndex = json.indexOf("{");
				// Picks the shape by whichever bracket comes first: "[{\"a\":1}]" has '[' at 0 and
				// '{' at 1, so it parses as an array, while "{\"a\":[1]}" has '{' at 0, so it
				// parses as an object. A body with neither bracket goes to JSONArray, which
				// throws, and the failure is reported below.
				if (objectStartIndex != -1 && (arrayStartIndex == -1 || arrayStartIndex >= objectStartIndex)) {
					myJson = new JSONObject(json);
				}
				else {
					myJson = new JSONArray(json);
				}		
			} catch(OutOfMemoryError e) {
				// Running out of memory is rethrown as a RuntimeException carrying the URL and
				// memory info instead of being reported as a task error.
				String error = "url=" + myUrl + "\n" + Logger.memoryInfo() + "\nCaused by\n" + e.toString();
				throw new RuntimeException(error);
			}
			catch (Exception e) {
				exception = e;
			}
			
			long deltaTime = System.currentTimeMillis() - startTime;
			if (Logger.verbose) Logger.log("json parsed, ms=" + deltaTime + ", path: " + myUrl);
			
			// Any parse failure, whether an encoding or a malformed-JSON exception, ends the task
			// with an RsError named after the exception class.
			if (exception != null) {
				String errorName = exception.getClass().getName();
				String errorText = rs.lib.locale.LocaleManager.get("Update error");
				RsError error = new RsError(errorName, errorText);
				errorFinish(error);
			}
			else {
				doJsonComplete(myJson);
			}
		}
		
	};
	
	/**
	 * Override point for subclasses that read the parsed value; the base version just completes
	 * the task.
	 */
	protected void doJsonComplete(Object json) {
		done();
	}
	
	@Override
	protected void doRetry() {
		// Without a URL there is nothing to reload, so the task is cancelled instead of retried.
		if (myUrl == null) {
			Logger.error("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
		}
		else {
			// Clears the previous error before reloading.
			myError = null;
			load();
		}
	}
	
	/**
	 * Returns null when the object has no "error" key; otherwise it returns an RsError named
	 * "error" with the localized text and the server's "$t" string as its internal trace. A null
	 * argument throws.
	 */
	public RsError findServerSideError(JSONObject json) {
		if (json == null) throw new RuntimeException("json is null, url=" + myUrl);
		
		RsError result = null;
		
		if (json.has("error")) {
			JSONObject errorNode = null;
			try {
				errorNode = json.getJSONObject("error");
			}
			catch (JSONException e) {
				Logger.logException(e);
			}
			
			String errorText = JsonUtil.getString(errorNode, "$t");
			
			int maxLength = 2000;
			// Long texts are cut: a 2500-character text keeps its first 2000 characters.
			if (errorText != null && maxLength < errorText.length()) {
				Logger.error("Too many characters in the error text");
				errorText = errorText.substring(0, maxLength);
				JsonUtil.put(errorNode, "text", errorText);
			}
			
			String errorName = "error";
			
			String errorDetails = rs.lib.locale.LocaleManager.get("Update error");
			
			result = new RsError(errorName, errorDetails);
			result.setInternalTrace(errorText);
		}
		
		return result;
	}
	
	
	/**
	 * The supplied loader is only listened to by load(), never started there, so the caller has to
	 * start it.
	 */
	public void setLoader(LoaderTask loader) {
		myLoader = loader;
	}
	
	public JSONObject getJson() {
		// This is a plain cast, so it throws ClassCastException when the body parsed as an array;
		// getJsonArray fails the same way for an object.
		return (JSONObject)myJson;
	}
	
	public String debugGetData() {
		// Decodes the loader's raw bytes as UTF-8, for debugging.
		byte[] bytes = myLoader.getData();
		try {
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			return "unsupportedEncodingException";
		}
	}
	
	public JSONArray getJsonArray() {
		return (JSONArray)myJson;
	}
	
	public String getUrl() {
		return myUrl;
	}

}
