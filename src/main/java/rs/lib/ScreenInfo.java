/*
 * Screen facts gathered once by init(context) and kept in static fields for the rest of the app.
 * init reads the default display size and applies the Logger size overrides. It classifies the
 * device as large, xlarge or special, and derives density and dpi. It then picks phone or tablet
 * and a dpi bucket, an index into both dpiNames and densityScales, from the smaller screen side.
 * Until init runs, width and height are 0, density is NaN and uiDpiId is 2.
 */
package rs.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import rs.lib.util.DeviceUtil;

public class ScreenInfo{
	
	private static int width = 0;
	
	private static int height = 0;

	public static boolean isPhone = true;

	public static boolean isLargeScreen = false;
    public static boolean isXLarge = false;
    public static boolean isXiaomi = false;
    public static boolean isNotXiaomi() { return !isXiaomi; }

	public static boolean isSpecial = false;

	/**
	 * Suppresses ads and the ongoing notification.
	 */
	public static boolean isRestricted = false;
	
	
	
	public static void init(Context context){
		
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Case-insensitive substring test on the manufacturer string.
        isXiaomi = Build.MANUFACTURER.toLowerCase().indexOf("Xiaomi".toLowerCase()) != -1;

		width = display.getWidth();  // deprecated
		height = display.getHeight();  // deprecated
		
		// -1 means no override; any other value replaces the measured size.
		if(Logger.overrideWidth != -1)
			width = Logger.overrideWidth;
		if(Logger.overrideHeight != -1)
			height = Logger.overrideHeight;
		
		
		// The mask keeps only the size-class bits of screenLayout.
		int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		isSpecial = DeviceUtil.isSpecialDevice(context);

        boolean underDashCam = Build.MANUFACTURER.toLowerCase().indexOf("Carformer".toLowerCase()) != -1 || Build.MODEL.toLowerCase().indexOf("QRoi".toLowerCase()) != -1;

        // A screen counts as large above a 6.5-inch diagonal or on a matched manufacturer or
        // model, but never on a special device.
        isLargeScreen = ((DeviceUtil.getScreenSizeInches(context) > 6.5 ) || underDashCam)  && !isSpecial;
        // True only for SCREENLAYOUT_SIZE_XLARGE.
        isXLarge = screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		DisplayMetrics metrics= context.getResources().getDisplayMetrics();
		
		{
			// Both points start as the display size. They are replaced by the display's current
			// size range only on API 16+ and only when no size override is set.
			minSize = new Point(width, height);
			maxSize = new Point(width, height);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Logger.overrideWidth == -1 && Logger.overrideHeight == -1)
			{
				getSizeRange(display, minSize, maxSize);
			}

		}

		Logger.log("metrics.densityDpi=" + metrics.densityDpi);
		Logger.log("metrics.density=" + metrics.density);
		Logger.log("displayWidth=" + width + ", displayHeight=" + height);
		
		density = metrics.density;


        String model = Build.MODEL;
        if("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && "Mi A1".equalsIgnoreCase(model))
        {
            // One manufacturer and model pair gets a fixed density in place of the reported one.
            density = 2.51875f;
        }
        // DENSITY_DEFAULT is 160, and the cast truncates: density 2.0 gives 320, and 2.51875 gives
        // 403.
        dpi = (int)(density * DisplayMetrics.DENSITY_DEFAULT);
		
		if(Logger.overrideDpi != -1){
			dpi = Logger.overrideDpi;
		}
		

		if(Logger.verbose){
		}

		// Phone unless the screen is large or the device is special; uiType and the dpi bucket
		// both follow from this.
		isPhone = isLargeScreen || isSpecial ? false : true;
		uiType = isPhone ? "phone" : "tablet";
		uiDpiId = getUiDpiId();
		Logger.log("suggested uiDpiId=" + dpiNames[uiDpiId]);

		if(Logger.verbose){
		}


		// Scaled touch slop, in pixels, for the current density.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

	}

	public static float density = Float.NaN;

    @TargetApi(16)
	private static void getSizeRange(Display display, Point minSize, Point maxSize) {
		display.getCurrentSizeRange(minSize, maxSize);		
	}




	public static int dpi;
	
	/**
	 * Indices outside 0..5 fall back to a scale of 1.
	 */
	public static float getDensityScale(int dpiIndex){
		if(dpiIndex >= 0 && dpiIndex <= 5)
			return densityScales[dpiIndex];
		else
			return 1;
	}
	
	public static final float[] densityScales = {
		0.75f,
		1.0f,
		1.5f,
		2.0f,
		3.0f,
		4.0f
	};


	public static int uiDpiId = 2;
	
	public static final String[] dpiNames = {
		"ldpi",
		"mdpi",
		"hdpi",
		"xhdpi",
		"xxhdpi",
		"xxxhdpi"
	};

	
	/** deviceType, e.g. "phone" or "tablet" */
	public static String uiType;
	
	public static int getUiDpiId(){
		return isPhone ? phoneDpiIndex() : tabletDpiIndex();
	}
	
	
	public static int touchSlop = 0;
	
	/**
	 * Returns the first bucket whose threshold, 460 times its scale, exceeds the smaller side. The
	 * thresholds are 345, 460, 690, 920, 1380 and 1840. For 1080x1920, 1080 first falls below
	 * 1380, giving 4 (xxhdpi). A side of 1840 or more gives 5.
	 */
	private static int phoneDpiIndex(){
		float smallestLength = Math.min(width, height);
		
		final float ldpiLength = 460;
		
		for(int i = 0, n = densityScales.length; i < n; i++){
			if(smallestLength < ldpiLength * densityScales[i])
				return i;
		}
		return 5;
	}
	
	/**
	 * Same search with a base of 950, giving thresholds 712.5, 950, 1425, 1900, 2850 and 3800. For
	 * 1200x1920, 1200 first falls below 1425, giving 2 (hdpi).
	 */
	private static int tabletDpiIndex(){
		float smallestLength = Math.min(width, height);
		
		final float ldpiLength = 950;
		
		for(int i = 0, n = densityScales.length; i < n; i++){
			if(smallestLength < ldpiLength * densityScales[i])
				return i;
		}
		return 5;
	}

	public static int getMaxDimension() {
		return Math.max(width, height);
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

    private static Point minSize;
    private static Point maxSize;
}
