/*
 * Wraps Firebase Remote Config. init applies the settings and in-app defaults and sets the
 * internet lock from the config value, and it must run before start or any getter. The last fetch
 * time is kept both in a field and in host preferences. start fetches at once when the stored time
 * is missing, more than an hour old or forceFetch is set, then drives later fetches with a timer
 * whose delay is the time left until the stored time plus one hour. A successful fetch activates
 * the values, dispatches fetchedEvent and reapplies the internet lock.
 */
package yo.host;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Date;

import rs.lib.Engine;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.net.InternetLock;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;
import rs.lib.util.Timer;

import yo.app.R;
import yo.host.model.options.HostPreferences;

public class RemoteConfigController
{
	private Date lastFetchTime;
	private FirebaseRemoteConfig remoteConfig;
	private static long fetchIntervalMs = 1 * 60 * 60 * 1000; // 1 hour
	/**
	 * Cache lifetime passed to fetch: (3 600 000 − 300 000) / 1000 = 3300 s, five minutes under
	 * the fetch interval, so an hourly fetch finds the cache expired.
	 */
	private static long cacheExpirationSec = Math.max(0L, (fetchIntervalMs - 5 * 60 * 1000) / 1000);
	private Timer updateTimer;
	
	public static boolean forceFetch = false;
	/**
	 * False skips fetching: start() neither fetches nor schedules fetches.
	 */
	public static boolean enabled = true;
	
	private EventListener tickListener = new EventListener () {
		@Override
		public void onEvent(Event event) {
			Logger.log("RemoteConfigController.tick()");
			// Fetching before rescheduling makes the new stored time the base of the next delay,
			// which gives a full hour.
			RemoteConfigController.this.fetchNow();
			RemoteConfigController.this.scheduleNextFetch();
		}};
	
	public EventDispatcher fetchedEvent = new EventDispatcher();

	public void init() {
		remoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(false)
				.build();

		remoteConfig.setConfigSettings(configSettings);

		remoteConfig.setDefaults(R.xml.remote_config_defaults);
		
		InternetLock.setLocked(isInternetAccessLocked());
	}
	
	public void start() {
		if (!enabled) return;
	    Date time = new Date();
		Date lastFetchTime = HostPreferences.getLastFetchTime();
	    // For example, a stored time 70 minutes old is past the 60-minute interval and triggers a
	    // fetch, while one 20 minutes old does not.
	    if ((lastFetchTime == null) || ((lastFetchTime != null) && ((time.getTime() - lastFetchTime.getTime()) > fetchIntervalMs)) || forceFetch) {
			fetchNow();
		}
		
		// The hour given here is replaced by scheduleNextFetch before the timer starts.
		updateTimer = new Timer(1 * 60 * 60 * 1000); //1 hour
		updateTimer.onTick.add(tickListener);
		scheduleNextFetch();
	}
	
	private void scheduleNextFetch() {
		Date time = new Date();
        Date lastFetchTime = HostPreferences.getLastFetchTime();
		// start or fetch has stored a time before this runs; a fetch stored 20 minutes ago gives 3
		// 600 000 − 1 200 000 = 2 400 000 ms.
		long delay = (lastFetchTime.getTime() + fetchIntervalMs) - time.getTime();
		if (delay < 0) {
			String msg = "delay < 0, delay=" + delay + ", time=" + time + ", lastFetchTime=" + lastFetchTime;
			if (Logger.throwOnError) throw new RuntimeException(msg);
			else Logger.analyticsAssertLabeled("RemoteConfig.delay", msg);
			// A negative delay is reported, or thrown under throwOnError, and replaced by one
			// minute.
			delay = 60 * 1000;
		}
		updateTimer.setDelay(delay);
		updateTimer.reset();
		updateTimer.start();
	}
	
	private void fetchNow() {
		fetch(null);
	}
	
	private void fetch(Runnable finishCallback) {
        Date time = new Date();
		if (lastFetchTime != null) {
		    long lastFetchAge = time.getTime() - lastFetchTime.getTime();
		    // In verbose mode, a second fetch within 50 minutes of the one recorded by this
		    // instance throws unless forceFetch is set; the field, unlike the preference, starts
		    // null.
		    if (lastFetchAge < 50 * 60 * 1000) {
		    	if (Logger.verbose && !forceFetch) throw new RuntimeException("Remote config is fetched too much frequently, lastFetchAge=" + (lastFetchAge / 60000) + " min, myLastFetchTimestamp=" + lastFetchTime + ", myUpdateTimer.delay=" + updateTimer.getDelay());
		    }
		}
		// The time is recorded before the request is sent, so a failed fetch still counts and the
		// next attempt waits a full interval.
		lastFetchTime = time;
		HostPreferences.setLastFetchTime(time);

		if (Logger.throwOnError) {
            Date savedTime = HostPreferences.getLastFetchTime();
            // Under throwOnError the stored time must read back equal at whole-second precision;
            // otherwise the raw preference text is put into the thrown message.
            if (time.getTime() / 1000 != savedTime.getTime() / 1000) {
                String timeText = Engine.getInstance().getPreferences().getString("remoteConfigLastFetchTimestamp", null);
                throw new RuntimeException("savedTime, time=" + time + ", timeText=" + TimeUtil.format(time) + ", savedTime=" + savedTime + ", savedTimeText=" + timeText);
            }

        }

	    long cacheExpiration = cacheExpirationSec;
		if (RemoteConfigController.forceFetch) {
			//force fetch
			cacheExpiration = 0;
		}
		Logger.log("cacheExpiration=" + cacheExpiration);
		
		remoteConfig
				.fetch(cacheExpiration)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						// The callback runs on failure as well as on success, so a caller learns
						// when the attempt ends either way.
						if (!task.isSuccessful()) {
							Logger.logSevere("Remote config fetch failed");
							if (finishCallback != null) finishCallback.run();
							return;
						}
						Logger.log("Remote config fetch succeeded");
						// Fetched values take effect only after activation, so fetchedEvent
						// listeners and the lock update below see the new values.
						RemoteConfigController.this.remoteConfig.activateFetched();
						RemoteConfigController.this.fetchedEvent.dispatch(null);
						InternetLock.setLocked(isInternetAccessLocked());
						if (finishCallback != null) finishCallback.run();
					}
				});
	}
	
	public boolean hasDiscount() {
		long activeDiscount = getLong("discount_percent");
		// Any non-zero discount_percent counts, negative values included.
		return activeDiscount != 0;
	}
	
	public String getDiscountSaleName() {
		if (!hasDiscount()) return null;
		Date date = new Date();
		// Date.getMonth is zero-based and getYear counts from 1900, so the third month of year Y
		// gives discountSale_2/Y.
		return "discountSale_" + date.getMonth() + "/" + (1900 + date.getYear());
	}

	public boolean isInternetAccessLocked() {
		return remoteConfig.getBoolean("internet_access_lock");
	}
	
	public String getString(String key) {
		return remoteConfig.getString(key);
	}
	
	
	public long getLong(String key) {
		return remoteConfig.getLong(key);
	}
	
	public boolean getBoolean(String key) {
		return remoteConfig.getBoolean(key);
	}
}
