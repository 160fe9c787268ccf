/*
 * A static logging hub: messages go to the Android debug or error log and, while bufferLogs is
 * true, are also appended to logBuffer. Severe messages take one path, logSevere. It writes at
 * error level, may throw, depending on throwOnSevere, and then dispatches a "severe" event through
 * a shared dispatcher that is created on first use. Error, exception, assertion and GL-error
 * helpers all end up in logSevere; the warning helpers go through log. The class also holds global
 * static debug and configuration flags that other code reads: ScreenInfo.init, for example, reads
 * the override size and dpi fields.
 */
package rs.lib;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.time.TimeFormat;
import rs.lib.util.ThrowableUtil;

public class Logger{

    public static boolean verbose;
    public static boolean logToRemote = false;
    public static boolean analyticsEnabled = false;
    private static EventDispatcher tracker;

	public static void log(String msg)
	{
        // The Android log truncates long entries, so the message is sent in 4000-character pieces,
        // recursing on the remainder. A 9000-character message is logged as 4000, 4000 and 1000
        // characters. Only the last piece reaches the else branch, so only that piece is buffered.
        if(msg.length() > 4000)
        {
            Log.d("YoPrint", msg.substring(0, 4000));
            log(msg.substring(4000));
        }
        else
        {
            Log.d("YoPrint", msg);

            if(bufferLogs)
            {
                Date d = new Date();
                // The buffer line is the formatted time, then "." and the millisecond remainder,
                // unpadded: 7 ms appears as ".7", not ".007".
                logBuffer.append(TimeFormat.formatTime(d)).append(".").append(d.getTime() % 1000).append(" ").append(msg).append("\n");
            }
        }
	}

    public static void logTagged(String tag, String msg)
    {
        if(msg.length() > 4000)
        {
            // Leading pieces of a long message are logged under "YoPrint"; only the final piece
            // uses the caller's tag.
            Log.d("YoPrint", msg.substring(0, 4000));
            logTagged(tag, msg.substring(4000));
        }
        else
        {
            Log.d(tag, msg);

            if(bufferLogs)
            {
                Date d = new Date();
                logBuffer.append(TimeFormat.formatTime(d)).append(".").append(d.getTime() % 1000).append(" ").append(msg).append("\n");
            }
        }
    }

	/**
	 * When true, logSevere throws after writing to the log and buffer but before dispatching, so
	 * listeners miss that message.
	 */
	public static boolean throwOnSevere = false;
	public static void logSevere(String msg)
	{
        Log.e("YoPrint", " [SEVERE] " + msg);

        if(bufferLogs)
        {
            // Severe lines are buffered without the timestamp prefix that log and logTagged add.
            logBuffer.append(msg).append("\n");
        }

		if(throwOnSevere)
			throw new RuntimeException(msg);

        // The event's target is the message string itself; listeners registered on getTracker()
        // read it from there.
        Event e = new Event("severe");
        e.setTarget(msg);
        getTracker().dispatch(e);
	}

	public static void logException(Exception e)
	{
		logSevere(ThrowableUtil.getStackTrace(e));
	}

    public static void logExceptionWithMessage(String msg, Exception e)
    {
        logSevere(msg + "\n" + ThrowableUtil.getStackTrace(e));
    }

	public static void logStackTrace()
	{
		// Passing null makes fail log only the captured stack trace, or throw a RuntimeException
		// with a null message when throwOnAssert is set.
		fail(null);
	}

	public static void fail(String assertion)
	{
		// Throwing happens before anything is logged, so with throwOnAssert the assertion text
		// appears only in the exception.
		if(throwOnAssert)
			throw new RuntimeException(assertion);

		if(assertion != null)
		{
			logSevere(assertion);
		}
		// A fresh Exception captures the current call stack, including this method's frame, which
		// is then logged as text.
		Exception e = new Exception();
		logSevere(ThrowableUtil.getStackTrace(e));
	}



	public static boolean throwOnError = false;
	public static void logOrThrow(String msg)
	{
		if(throwOnError)
			throw new RuntimeException(msg);
		else
			logSevere(msg);
	}



	/**
	 * The dispatcher is created on first call and the same instance is returned afterwards, so
	 * listeners added before any severe message still receive it.
	 */
	public static EventDispatcher getTracker() {
		if(tracker == null)
		{
			tracker = new EventDispatcher();
		}
		return tracker;
	}

	public static boolean throwOnAssert = false;

	/**
	 * Overrides the screen width when not -1.
	 */
	public static int overrideWidth = -1;

	/**
	 * Overrides the screen height when not -1.
	 */
	public static int overrideHeight = -1;

	/**
	 * Overrides the screen dpi when not -1.
	 */
	public static int overrideDpi = -1;

	public static boolean forceLowRes = false;

	/**
	 * Produces one "key: value" line per entry, in the map's key iteration order. An empty map
	 * gives "".
	 */
	public static String mapToString(Map<String, String> map) {
		StringBuilder stringBuilder = new StringBuilder();

		for (String key : map.keySet()) {
			stringBuilder.append(key + ": " + map.get(key) + "\n");
		}

		return stringBuilder.toString();
	}

	public static boolean quietMode = false;

	
	public static boolean bufferLogs = false;

	/**
	 * Shared by every logging method; nothing in this class clears it.
	 */
	public static StringBuffer logBuffer = new StringBuffer();
	
	public static boolean frameLogged = false;
	
	
	
	public static boolean touchLogged = false;
	
	public static boolean memoryLogged = false;
	
	public static boolean gestureLogged = false;
	

	public static boolean networkLogged = false;
	
	public static boolean sceneLogged = false;
	
	public static boolean soundLogged = false;
	
	public static boolean assetLogged = false;
	
	public static boolean dialogLogged = false;

	
	
	public static void analyticsAssert(String assertion)
	{
        analyticsAssertLabeled(assertion, null);
	}

	public static void analyticsAssertLabeled(String assertion, String label) {
		// logSevere runs first, so with throwOnSevere set the analytics event is never sent.
		logSevere("analyticsAssert(), action=" + assertion + ", label...\n" + label);
		
		// send analytics assert
		HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
		// Category "debug" and the assertion as action. The label is added only when it is
		// non-null, and the event is sent through the Engine instance's tracker.
		eventBuilder.setCategory("debug").setAction(assertion).build();
		if(label != null)
		{
			eventBuilder.setLabel(label);
		}
		
		Engine.getInstance().tracker.send(eventBuilder.build());
	}


	public static void checkGlError(String message)
	{
		// glGetError returns and clears one pending GL error flag. Call this on the thread that
		// owns the GL context, right after the calls being checked.
		int error = GLES20.glGetError();
		if(error != GLES20.GL_NO_ERROR)
		{
			String msg = message + ", glError " + error;
			String errorMessage = GLU.gluErrorString(error);
			// The readable GLU text is appended only when it is non-null and non-empty; the
			// numeric code is always included.
			if(errorMessage != null && !"".equals(errorMessage))
				msg += " \"" + errorMessage + "\"";

			logSevere(msg);
		}
	}

    public static boolean strictMode = false;

	public static long lastLogTime = 0;


	public static float baseScale = 1;
	
	public static float fallbackScale = 2.5f;


	public static void logFormatted(String tag, String format, Object... args) {
		logTagged(tag, String.format(format, args));
	}

	public static long startTime = 0;

	public	static boolean showCrashes = true;
	public static boolean showWarnings = true;
	
	/**
	 * All figures are whole megabytes from integer division; 268435456 bytes shows as 256MB.
	 * "Free" is maxMemory minus totalMemory, the room the heap can still grow. It excludes the
	 * unused part of the heap already allocated, which the last line reports.
	 */
	public static String memoryInfo() {
		return "Memory..."
		
		+ "\n\tAvailable: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB"
		+ "\n\tConsumed: " + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "MB"
		+ "\n\tFree: " + ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1024 * 1024)) + "MB"
		+ "\n\tRuntime.getRuntime().freeMemory(): " + (Runtime.getRuntime().freeMemory() / (1024 * 1024)) + "MB";
	}
	
	public static boolean showScreenMetrics = false;

	public static boolean isDebug = false;
	public static boolean isDeveloperMode = false;
	public static boolean isTestMode = false;
	public static boolean beta = false;
	public static boolean traceWidgets = false;

	public static int totalLoaderCount = 0;
	public static int runningLoaderCount = 0;

	public static void error(String msg)
	{
		// Goes through logSevere, so it may throw and it dispatches a "severe" event.
		logSevere(msg);
	}

	public static void error(String msg, String details)
	{
		logSevere(msg + "\n" + details);
	}

	public static void warning(String msg)
	{
		// Warnings use the debug-level log path and dispatch no event.
		log("[WARNING] " + msg);
	}

	public static void warning(String msg, String details)
	{
		log("[WARNING] " + msg + "\n" + details);
	}

}
