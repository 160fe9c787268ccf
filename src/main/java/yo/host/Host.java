/*
 * Application subclass that acts as the process-wide singleton. onCreate stores itself in a static
 * field, then builds logging flags, analytics, the server client, locale, options, the weather
 * cache hook, the location manager, jobs, widgets, ads and the notification controller in a fixed
 * order. Getters for components built in onCreate return null until their step has run, and stay
 * null if the self-test fails. Finished weather tasks flow through weatherTaskListener into
 * handleCurrentInfoLoaded, which refreshes location info when the server digest changes. Options
 * changes flow through providerChangeListener, which resyncs weather providers and starts or stops
 * the ongoing notification service; DownloadScheduler reads that service state through
 * isServiceRunning().
 */
package yo.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationManagerCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.ServerParams;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapSetup;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.locale.LocaleNotifier;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeFormat;
import rs.lib.timezone.TimeZoneManager;
import rs.lib.util.DeviceUtil;
import rs.lib.util.ObjectUtil;

import yo.app.AppDebug;
import yo.app.AppDelegate;
import yo.app.activity.ActivityDebug;
import yo.app.activity.MainActivity;
import yo.app.init.AppInitializer;
import yo.app.service.OngoingNotificationService;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.job.JobsController;
import yo.host.load.LocationTimeTracker;
import yo.host.model.AppBuild;
import yo.host.model.HostModel;
import yo.host.model.ModelState;
import yo.host.model.UsedLocationIdsProvider;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.GeneralOptions;
import yo.host.model.options.NotificationOptions;
import yo.host.model.options.Options;
import yo.host.model.options.WeatherProviders;
import yo.host.notification.NotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.util.SkyEraserTrace;
import yo.lib.stage.landscape.LandscapeManager;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetManager;
import yo.widget.WidgetProviders;
import yo.widget.WidgetStore;

/**
 * Client application instance.
 * Singleton that creates and manages app elements and components.
 * Current weather, locations.
 */
public class Host extends Application {
	public Exception error;
	/**
	 * Set by createSelfTestError in onCreate; a non-null value means initialization stopped right
	 * after the self-test.
	 */
	public Exception selfTestError;
	public String message;
	public Weather currentWeather;
	/**
	 * Assigned in onCreate, not in the constructor, so getInstance() returns null before onCreate
	 * runs.
	 */
	private static Host instance;
	public FirebaseAnalytics firebaseAnalytics;
	private RemoteConfigController remoteConfigController;
	private HostModel hostModel;
	private ActivityLifecycleTracker lifecycleCallbacks;
	private JobsController jobsController;
	private DownloadScheduler downloadScheduler;
	private DownloadLogger downloadLogger;
	private WidgetManager widgetManager;
	/**
	 * Set at the start of onCreate and used to log how long initialization took.
	 */
	public static long startTime = 0;
	private LocationTimeTracker locationTimeTracker;
	/**
	 * Last known configuration orientation; onConfigurationChanged compares against it so
	 * listeners hear only real changes.
	 */
	private int orientation;
	/**
	 * Set by initLanguage and updated by updateLocale; only its language part is compared on
	 * configuration changes.
	 */
	private Locale currentLocale;
	private AppDelegate appDelegate;
    private AdmobInterstitialOwner interstitialOwner;
    private NotificationController notificationController;

	/**
	 * Registered on the options watcher in initSettings, so every options change resyncs providers
	 * and rechecks whether the notification service should run.
	 */
	private EventListener providerChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            syncWeatherProviders();
            updateOngoingNotification();
        }
    };

	/**
	 * Runs when TimeFormat changes: the new format is written into GeneralOptions and then the
	 * options are applied.
	 */
	private EventListener unitsChangeListener = new EventListener() {
		@Override
		@UiThread
		public void onEvent(Event e) {
			GeneralOptions.setTimeFormat(TimeFormat.getFormat());
			Options.geti().apply();
		}
	};

	/**
	 * Handling of weather requests completed.
	 */
	private EventListener weatherTaskListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Assumes each event from WeatherManager.onWeatherTaskFinish is a TaskEvent whose task
			// is a WeatherTask; any other event type fails this cast.
			WeatherTask runner = (WeatherTask)((TaskEvent)event).getTask();
			WeatherRequest request = runner.getRequest();
			// Failed or cancelled tasks are ignored, and a task without a load task has no JSON to
			// read a digest from.
			if (runner.getError() != null || runner.isCancelled()) {
				return;
			}
			WeatherLoadTask task = runner.getLoadTask();
			if (task == null) {
				return;
			}
			String locationId = hostModel.getLocationManager().resolveId(request.locationId);
			LocationInfoCollection.geti().get(locationId);
			if (!"current".equals(request.requestId)) {
				// only current requests are handled here
				return;
			}
			handleCurrentInfoLoaded(task);
		}
	};
	private EventListener emptyListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
		}
	};
	/**
	 * Dispatched by updateOngoingNotification only when serviceRunning flips.
	 */
	public EventDispatcher changeEvent = new EventDispatcher();
	private boolean wallpaperLaunched = false;
	private boolean active = false;
	/**
	 * Mirrors what updateOngoingNotification last requested; it is not read back from the system.
	 */
	private boolean serviceRunning = false;
	/**
	 * A set, so adding the same listener twice still notifies it once per change.
	 */
	private Set<OrientationListener> orientationListeners = new HashSet();
	
	/**
	 * Runs before onCreate. The lifecycle tracker is registered here so it sees every activity,
	 * including the first.
	 */
	public Host() {
		// Both operands are literals, and "unlimited" never equals "free", so edition is always
		// UNLIMITED as written.
		HostModel.edition = "unlimited".equals("free") ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
		AppBuild.isRelease = "release".equals("release");

		AppBuild.store = HostModel.Store.PLAY_STORE;

		this.lifecycleCallbacks = new ActivityLifecycleTracker();
		registerActivityLifecycleCallbacks(this.lifecycleCallbacks);

		// With these literals the first condition holds, so store becomes BETA and nonPlayStore is
		// left unchanged.
		if ("beta".equals("development") || "beta".equals("beta")) {
			AppBuild.store = HostModel.Store.BETA;
		} else if ("beta".equals("samsung")) {
			AppBuild.store = HostModel.Store.SAMSUNG_APPS;
		} else if ("beta".equals("amazon")) {
			AppBuild.store = HostModel.Store.AMAZON;
		} else if ("beta".equals("appland")) {
			AppBuild.store = HostModel.Store.APPLAND;
			HostModel.nonPlayStore = true;
		} else if ("beta".equals("huawei")) {
			AppBuild.store = HostModel.Store.HUAWEI;
			HostModel.nonPlayStore = true;
		}
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so secondary dex classes are loadable before onCreate
		// runs.
		MultiDex.install(this);
	}

	/**
	 * Starts of host initialization here
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		orientation = getResources().getConfiguration().orientation;
        com.android.deskclock.alarms.b.a(MainActivity.class);
		com.android.deskclock.b.c.a("yo.app.deskclock.provider");
		// Must be set before the calls below that go through getInstance(), such as the tracker
		// lookup and downloadScheduler.register().
		instance = this;
		startTime = System.currentTimeMillis();
		// Sizes are divided by 1048576 (1024 × 1024) to report megabytes: maxMemory is the heap
		// limit, totalMemory the heap currently reserved.
		Logger.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: "
			+ Runtime.getRuntime().maxMemory() / 1048576L + "MB" + ", memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB");
		Logger.verbose = !AppBuild.isRelease;
		// With the constructor's BETA store this is true, which enables the debug flags set below.
		Logger.throwOnError = (AppBuild.store == HostModel.Store.BETA) || !AppBuild.isRelease;
		Logger.strictMode = false;
		Logger.quietMode = false;
		Logger.memoryLogged = false;
		if (Logger.throwOnError) {
			ActivityDebug.enabled = true;
			AppDebug.enabled = true;
		}
		com.android.deskclock.g.a = false;
		if (Logger.verbose) {
			// Verbose builds switch remote config off.
			RemoteConfigController.enabled = false;
		}
		if (Logger.throwOnError) {
			Logger.bufferLogs = true;
			Logger.gestureLogged = true;
			GeoLocationMonitor.TRACE = true;
		}
		if (Logger.verbose) {
			SkyEraserTrace.enabled = true;
			com.android.deskclock.g.a = true;
		}
		Engine.init(this);
		AppInitializer.init(this);
		String trackingId;
		if (HostModel.useSecondaryTracker()) {
			trackingId = "UA-00000000-2";
		} else {
			trackingId = "UA-00000000-1";
		}
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// getTracker() reads this Engine field, so the launch hit below must come after this
		// assignment.
		Engine.getInstance().tracker = analytics.newTracker(trackingId);

		FirebaseApp.initializeApp(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Engine.getInstance().firebaseAnalytics = firebaseAnalytics;

		Tracker tracker = getInstance().getTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory("system").setAction("launch").build());

		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);

		String token = FirebaseInstanceId.getInstance().getToken();
		Logger.log("androidAppInstanceId=" + token);

		// If the NaN check fails, onCreate returns here, leaving hostModel, the widget manager and
		// later components null.
		selfTestError = createSelfTestError();
		if (selfTestError != null) {
			// self test failed, initialization cannot continue
			return;
		}
		BitmapSetup.isKnownLeakNotIgnored = true;
		Logger.getTracker().add(this.emptyListener);
		// Masking screenLayout keeps only its size-class bits.
		int screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Logger.log("density=" + ScreenInfo.density + ", screenLayoutSize=" + screenLayoutSize + ", dpi=" + ScreenInfo.dpi + ", dpiId=" + ScreenInfo.dpiNames[ScreenInfo.uiDpiId] + ", screen: " + ScreenInfo.getWidth() + "x" + ScreenInfo.getHeight());

		this.hostModel = new HostModel(this);
		this.widgetManager = new WidgetManager(this);
		this.locationTimeTracker = new LocationTimeTracker();
		
		// BitmapManager is instantiated only once per process; a second attempt is logged as
		// severe instead.
		if (BitmapManager.geti() == null)
			BitmapManager.instantiate(this);
		else {
			Logger.logSevere("Host.init(), BitmapManager is already instantiated");
		}

		this.remoteConfigController = new RemoteConfigController();
		this.remoteConfigController.init();
		
		this.downloadScheduler = new DownloadScheduler();
		// register() reaches Host through getInstance(), so it relies on instance being set above.
		this.downloadScheduler.register();

		this.downloadLogger = new DownloadLogger();
		this.downloadLogger.start();

		// Must run before the cid parameter is added below and before initSettings may override
		// the server URL.
		initYoServer();

		initLanguage();

		// The path must be set before load() reads it.
		Options.geti().path = (getFilesDir().getAbsolutePath() + "/options.json");
		// load() reports failure as a returned Error rather than an exception; it is passed to
		// Logger.fail.
		Error error = Options.geti().load();
		if (error != null) {
			Logger.fail("Options load error...\n" + error);
		}
		
		WeatherDatabaseHolder.init(this);
		LandscapeManager.init(this);
		WeatherManager.geti().getCache().usedLocationIdsProvider = new UsedLocationIdsProvider();
		WeatherManager.geti().onWeatherTaskFinish.add(this.weatherTaskListener);
		
		// Reads options loaded above, for example the time format and debug server URL.
		initSettings();

		boolean firstLaunch = false;
		LocationManager lm = hostModel.getLocationManager();
		// A missing selected location id is treated as the first launch; this is checked before
		// lm.start().
		if (lm.getSelectedId() == null) {
			firstLaunch = true;
		}
		
		String cid = GeneralOptions.getClientId();
		if (cid == null) {
			// Generated once and then persisted: the current millis in lowercase hex, e.g.
			// 1700000000000 becomes "18bcfe56800".
			cid = Long.toHexString(System.currentTimeMillis()).toLowerCase();
			GeneralOptions.setClientId(cid);
		}
		// Every launch sends the client id to the server as the cid parameter.
		YoServer.geti().getParams().put("cid", cid);

		if (firstLaunch) {
			try {
				// The install version code is recorded only on the first launch; a failed package
				// lookup is logged and startup continues.
				GeneralOptions.setInstallVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logException(e);
			}
			initTimeZone();
		}
		
		if (firstLaunch) {
			tracker.send(new HitBuilders.EventBuilder().setCategory("onboarding").setAction("firstLaunch").build());
		}

		// Reported as "yes" only when status and alert options are both enabled and the system
		// allows notifications for the app.
		boolean temperatureNotificationDisplayed = NotificationOptions.isStatusEnabled() && NotificationOptions.isAlertEnabled()
				&& NotificationManagerCompat.from(Engine.getInstance().getContext()).areNotificationsEnabled();
		tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("temperatureNotificationDisplayed").setLabel(temperatureNotificationDisplayed ? "yes" : "no").build());

		if (lm == null)
			throw new RuntimeException("locationManager is null unexpectedly");
		// When any location is selected, selection is reset to the home location at startup.
		if (lm.getSelectedId() != null) {
			lm.selectLocation(Location.ID_HOME, true);
		}

		lm.start();

		// jobsController stays null on devices without job support. handleCurrentInfoLoaded checks the
		// same flag before using it.
		if (DeviceUtil.supportsJobs) {
			jobsController = new JobsController();
			jobsController.start();
		}

		// currentWeather is created only in verbose builds and otherwise stays null.
		if (Logger.verbose) {
			initWeather();
		}

		// Needs hostModel and widgetManager, both created above.
		restoreWidgets();

        Picasso.setSingletonInstance(new com.squareup.picasso.Picasso.Builder(getApplicationContext())
                .build());

        ModelState modelState = getInstance().getHostModel().getModelState();
        // The delegate additionally needs at least five launches and an unrestricted screen. E.g.
        // at launch count 3 the interstitial owner below is created but appDelegate stays null.
        if (!HostModel.noAds && (!Logger.verbose || !DebugOptions.isAdsDisabled()) && modelState.canShowAds() && GeneralOptions.getLaunchCount() >= 5 && !ScreenInfo.isRestricted) {
            appDelegate = new AppDelegate(this);
        }
        if (!HostModel.noAds && (!Logger.verbose || !DebugOptions.isAdsDisabled()) && modelState.canShowAds()) {
            interstitialOwner = new AdmobInterstitialOwner(this);
        }

        notificationController = new NotificationController(this);
        notificationController.start();
        // Posted to the main thread, so the first service check runs after onCreate returns.
        Engine.getInstance().mainThread.post(new Runnable() {
            @Override
            public void run() {
                updateOngoingNotification();
            }
        });
		
		Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
	}
	
	/**
	 * Reports widget analytics and restarts controllers for widgets the system still hosts. Stored
	 * ids the system no longer knows are purged afterwards, and the store is saved only when
	 * something was purged.
	 */
	private void restoreWidgets() {
		Tracker tracker = getInstance().getTracker();
		WidgetStore store = hostModel.getWidgetStore();
		ArrayList<WidgetInfo> widgetList = store.getWidgets();
		if (Logger.traceWidgets) {
			Logger.log("Restoring widets, size=" + widgetList.size());
		}
		boolean haveWidgets = widgetList.size() != 0;
		tracker.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("have_widgets").setLabel(haveWidgets ? "yes" : "no").build());
		if (haveWidgets) {
			String iconSet = store.getIconSetId();
			tracker.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("icon_set2").setLabel(iconSet).build());
		}
		ArrayList<Integer> unusedWidgetIds = new ArrayList();
		for (int i = 0; i < widgetList.size(); ++i) {
			WidgetInfo info = widgetList.get(i);
			// Entries with providerId -1 are skipped entirely: not reported, started or purged.
			if (info.providerId == -1) {
				continue;
			}
			String providerName = "?";
			// Ids outside the names table are reported as "?".
			if (info.providerId < WidgetProviders.names.length) {
				providerName = WidgetProviders.names[info.providerId];
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory("widget").setAction("provider").setLabel(providerName).build());
			// A widget counts as bound only while AppWidgetManager still has info for its id.
			boolean bound = AppWidgetManager.getInstance(this).getAppWidgetInfo(info.id) != null;
			if (Logger.traceWidgets) {
				Logger.log("restore widget, id=" + info.id + ", bound=" + bound + ", providerId=" + info.providerId);
			}
			if (!bound) {
				// Collected and removed after the loop, so the list is not modified while it is
				// being iterated.
				unusedWidgetIds.add(info.id);
				continue;
			}
			WidgetController controller = this.widgetManager.getController(info.id);
			// An existing controller is kept; only missing ones are created and started.
			if (controller != null) {
				continue;
			}
			controller = this.widgetManager.createController(this, info.providerId, info.id);
			if (controller == null) {
				continue;
			}
			controller.start();
		}
		int n = unusedWidgetIds.size();
		for (int i = 0; i < n; ++i) {
			int widgetId = unusedWidgetIds.get(i);
			store.remove(widgetId);
			Logger.log("widget purged, id=" + widgetId);
		}
		if (!unusedWidgetIds.isEmpty()) {
			store.save();
			Options.geti().invalidate();
		}
	}

	/**
	 * Returns a non-null error when the runtime's NaN check fails, which makes onCreate stop
	 * early.
	 */
	private Exception createSelfTestError() {
		float nan = Float.NaN;
		if (!Float.isNaN(nan)) {
			return new RuntimeException("NaN test failed");
		}
		return null;
	}

	private void initSettings() {
		// The debug server URL override applies only when throwOnError is set and a URL is stored.
		if (Logger.throwOnError && DebugOptions.getServerUrl() != null) {
			YoServer.geti().setServerUrl(DebugOptions.getServerUrl());
		}
		TimeFormat.setFormat(GeneralOptions.getTimeFormat());
		TimeFormat.onChange.add(this.unitsChangeListener);
		
		// Model state is initialized before remote config starts and before the first provider
		// sync.
		hostModel.getModelState().init();

		remoteConfigController.start();

		syncWeatherProviders();
		Options.getWatcher().onChange.add(providerChangeListener);
		// The listener is added before the watcher starts.
		Options.getWatcher().start();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale locale = newConfig.locale;
        // Only the language is compared, so a country-only change (en-US to en-GB) does not reload
        // strings.
        if (!ObjectUtil.equal(locale.getLanguage(), currentLocale.getLanguage())) {
           updateLocale(locale);
        }
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            for(OrientationListener listener: orientationListeners) {
                // Each listener receives true only for portrait; every other orientation is passed
                // as false.
                listener.onPortraitChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    private void updateLocale(Locale locale) {
        String langcode = localeToLanguage(locale);
        String jslang = LocaleManager.getJsLanguage(langcode);
        // A JS language not in the supported list falls back to English for both codes.
        if (new ArrayList<String>(Arrays.asList(HostModel.supportedLanguages)).indexOf(jslang) == -1) {
            jslang = "en";
            langcode = "en";
        }
        LocaleManager.setLanguage(langcode);
        LocaleManager.setLocale(langcode);
        // Only the selected language file is loaded here; initLanguage also loads English first.
        LocaleManager.loadStrings("lang/" + jslang + ".js", langcode);
        currentLocale = locale;
        LocaleNotifier.notifyChanged();
    }

    /**
	 * Converts a Locale to the app's language code
	 */
	private static String localeToLanguage(Locale locale) {
		// Joins language and country, then maps special cases. E.g. zh_CN becomes "zh-CN" and then
		// "chs", en_US stays "en-US", nb_NO becomes "no-NO", and in_ID becomes "id".
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		if (country != null && !ObjectUtil.equal(country, "")) {
			lang += "-" + country;
		}
		if ("zh-CN".equals(lang)) {
			lang = "chs";
		}
		if ("zh-HK".equals(lang)) {
			lang = "cht";
		}
        if ("nb-NO".equals(lang)) {
            lang = "no-NO";
        }
        if ("in-ID".equals(lang)) {
            lang = "id";
        }
		return lang;
	}

	private void syncWeatherProviders() {
		// Providers are pushed to WeatherManager only in verbose builds; the analytics flag below
		// is updated in every case.
		if (Logger.verbose) {
			String providerId = WeatherProviders.getCurrentProviderId();
			String curProviderId = WeatherManager.geti().getCurrentProviderId();
			if (!ObjectUtil.equal(curProviderId, providerId)) {
				WeatherManager.geti().setCurrentProviderId(providerId);
			}
			String forecastProviderId = WeatherProviders.getForecastProviderId();
			String usaForecastProviderId = WeatherProviders.getUsaForecastProviderId();
			// Both forecast provider ids are written together when either one differs.
			if (!ObjectUtil.equal(WeatherManager.geti().getForecastProviderId(), forecastProviderId)
					|| !ObjectUtil.equal(WeatherManager.geti().getUsaForecastProviderId(), usaForecastProviderId)) {
				WeatherManager.geti().setForecastProviderId(forecastProviderId);
				WeatherManager.geti().setUsaForecastProviderId(usaForecastProviderId);
			} 
		}
		Logger.analyticsEnabled = DebugOptions.isAnalyticsEnabled();
	}

	private void handleCurrentInfoLoaded(WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		// The digest is the "value" field of the "location/digest" node in the weather JSON.
		String digest = JsonUtil.getString(JsonUtil.findNode(task.getJson(), "location/digest"), "value");
		// Without a digest there is nothing to compare, so no refresh happens.
		if (digest == null || "".equals(digest)) {
			return;
		}	
		String locationId = request.locationId;
		ServerLocationInfo info = LocationInfoCollection.geti().get(locationId).getServerInfo();
		if (info == null)
			throw new RuntimeException("serverInfo is null");
		// A mismatch with the stored location info digest triggers a refresh. jobsController
		// exists exactly when DeviceUtil.supportsJobs is true, otherwise a force-update load task
		// is started directly.
		boolean infoUpdateRequired = !info.getDigest().equals(digest);
		if (infoUpdateRequired) {
			Logger.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + info.getDigest());
			if (DeviceUtil.supportsJobs) {
				jobsController.downloadLocationInfo(locationId);
			} else {
				ServerLocationInfoRequest r = new ServerLocationInfoRequest(locationId);
				r.setForceUpdate(true);
				ServerLocationInfoLoadTask locationTask = new ServerLocationInfoLoadTask(r, getInstance().getHostModel().getLocationManager());
				locationTask.setName("Host.handleCurrentInfoLoaded()");
				locationTask.start();
			}
		}
	}
	
	/**
	 * Starts or stops the ongoing notification service when the required state changes.
	 */
	private void updateOngoingNotification() {
        // Before Lollipop the alert option must also be enabled. E.g. status on and alert off:
        // required on API 21 and above, not required below.
        boolean serviceRequired = !ScreenInfo.isRestricted && NotificationOptions.isStatusEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            serviceRequired = serviceRequired && NotificationOptions.isAlertEnabled();
        }
		// Returning early keeps service start and stop calls and changeEvent limited to real
		// transitions.
		if (serviceRunning == serviceRequired) return;
		serviceRunning = serviceRequired;
		Intent intent = new Intent(Host.this, OngoingNotificationService.class);
		if (serviceRequired) {
            // From Android O, a service started from the background must use
            // startForegroundService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else {
        		startService(intent);
            }
		} else {
			stopService(intent);
		}
		changeEvent.dispatch(null);
	}

	private void initYoServer() {
		// Returns when the server is already instantiated, so parameters are not added twice.
		if (YoServer.geti() != null) {
			return;
		}
        String serverName = pickServerName();
		// Debug builds override the randomly picked server.
		if (Logger.throwOnError) {
			serverName = HostModel.debugServerName;
		}
        Logger.log("initYoServer(), server name=" + serverName);
		YoServer.instantiate("http://" + serverName + ".weatherservice.example");
		YoServer.geti().version = 2;
		ServerParams sp = YoServer.geti().getParams();
		sp.put("client", HostModel.clientName);
		try {
			// A failed package lookup is rethrown unchecked and aborts onCreate.
			sp.put("build", Engine.getInstance().getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
        String locationServer = pickLocationServer();
		if (Logger.throwOnError) {
			locationServer = HostModel.debugLocationServerName;
		}
        YoServer.geti().locationServerUrl = "http://" + locationServer + ".weatherservice.example";
		Logger.log("YoServer.locationServerUrl=" + YoServer.geti().locationServerUrl);
	}

    /**
     * Picks a server uniformly at random: c below 0.25 gives serverName2, below 0.5 serverName3,
     * below 0.75 serverName4, otherwise serverName. E.g. c = 0.6 gives serverName4.
     */
    private String pickServerName() {
        double c = Math.random();
        String serverName = HostModel.serverName;
        if (c < 0.25) {
            serverName = HostModel.serverName2;
        } else if (c < 0.50) {
            serverName = HostModel.serverName3;
        } else if (c < 0.75) {
            serverName = HostModel.serverName4;
        }
        return serverName;
    }

    private String pickLocationServer() {
        // Each location server is chosen with even odds.
        return Math.random() < 0.5 ? HostModel.locationServerName1 : HostModel.locationServerName2;
    }

	private void initLanguage() {
		this.currentLocale = Locale.getDefault();
		String langcode = localeToLanguage(Locale.getDefault());
		String jslang = LocaleManager.getJsLanguage(langcode);
		if (new ArrayList<String>(Arrays.asList(HostModel.supportedLanguages)).indexOf(jslang) == -1) {
			jslang = "en";
			langcode = "en";
		}
		LocaleManager.setLanguage(langcode);
		LocaleManager.setLocale(langcode);
		// English strings are always loaded first; a supported non-English language is then loaded
		// over them.
		LocaleManager.loadStrings("lang/en.js", "en");
		Logger.log("locale lang=" + jslang);
		if (jslang != null && !jslang.equals("en")) {
			LocaleManager.loadStrings("lang/" + jslang + ".js", langcode);
		}
	}

	@UiThread
	private void initTimeZone() {
		// Runs only on the first launch: the detected time zone is selected and options are marked
		// invalidated.
		String id = TimeZoneManager.geti().detectId();
		TimeZoneManager.geti().select(id);
		Options.geti().invalidate();
	}

	private void initWeather() {
		createWeather();
	}

	private void createWeather() {
		currentWeather = new Weather();
	}

	/**
	 * Sets host inactive state.
	 */
	public void setInactive() {
		// Only the flag changes; no event is dispatched.
		if (active) {
			active = false;
		}
	}

	public void setActive() {
		if (!active) {
			active = true;
		}
	}

	/**
	 * Sends the launch hit at most once until clearWallpaperLaunched() resets the flag.
	 */
	public void reportWallpaperLaunched() {
		if (!wallpaperLaunched) {
			wallpaperLaunched = true;
			Tracker tracker = getInstance().getTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("system").setAction("wallpaper_launched").build());
		}
	}

	public void clearWallpaperLaunched() {
		if (wallpaperLaunched) wallpaperLaunched = false;
	}

    @NonNull
	public HostModel getHostModel() {
		return hostModel;
	}

	public WidgetManager getWidgetManager() {
		return widgetManager;
	}

	public boolean isActive() {
		return active;
	}

	public Tracker getTracker() {
		return Engine.getInstance().tracker;
	}

	public RemoteConfigController getAppController() {
		return remoteConfigController;
	}

	public ActivityLifecycleTracker getLifecycleCallbacks() {
		return lifecycleCallbacks;
	}

	public DownloadScheduler getDownloadScheduler() {
		return downloadScheduler;
	}

	public JobsController getJobsController() {
		return jobsController;
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * True while the widget store holds a widget.
	 */
	public boolean isWidgetEnabled() {
		return !hostModel.getWidgetStore().getWidgets().isEmpty();
	}

	public LocationTimeTracker getLocationTimeTracker() {
		return locationTimeTracker;
	}

	@UiThread
	public void addOrientationListener(OrientationListener l) {
		// The set is not synchronized; onConfigurationChanged iterates it on the UI thread.
		orientationListeners.add(l);
	}

	@UiThread
	public void removeOrientationListener(OrientationListener l) {
		orientationListeners.remove(l);
	}

    public interface OrientationListener {
	    /**
	     * Runs on UI thread
	     */
	    void onPortraitChanged(boolean isPortrait);
    }

    @Nullable
	public AppDelegate getAppDelegate() {
        return appDelegate;
    }

    /**
     * Also accepts null, which clears the delegate created in onCreate.
     */
    public void setAppDelegate(@Nullable AppDelegate delegate) {
        this.appDelegate = delegate;
    }

    public AdmobInterstitialOwner getInterstitialOwner(){
        return interstitialOwner;
    }

    /**
     * Returns null before onCreate has run.
     */
    public static Host getInstance() {
        return instance;
    }
}
