/*
 * Runs the location search overlay inside MainActivity. On open it lists a home row followed by
 * recent locations. Typed text filters those recents, or after a delay queries the location server
 * for suggestions. A picked location whose info is not yet in LocationInfoCollection is loaded
 * from the server first, and then handed to the host as the selection. The home row can also be
 * set from a device geolocation request, which needs the location permission. The overlay is
 * revealed and hidden with AnimatedPanel, and the isVisible and isAnimating flags decide whether
 * open and close may run. onShown and onHidden fire when those animations end.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;
import rs.lib.util.DebugUtil;
import rs.lib.util.ThreadUtil;
import rs.lib.util.ThrowableUtil;

import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.animation.AnimatedPanel;

public class LocationSearchController {
    private MainActivity host;
    private final LocationManager locationManager;
    /**
     * When set by open, buildItems lists only the IP-derived location, and selectLocationAndClose
     * reports every selection as home.
     */
    private boolean ipMode = false;
    public EventDispatcher onShown = new EventDispatcher();
    public EventDispatcher onHidden = new EventDispatcher();
    private AnimatedPanel revealAnimator;
    /**
     * isVisible is true from open until close; isAnimating is true while a reveal or hide
     * animation runs. While isAnimating is set, open, close, outside touches and voice clicks are
     * ignored.
     */
    private boolean isVisible;
    private boolean isAnimating;
    private View searchContainer;
    private LocationSearchView searchView;
    /**
     * Holds the query that SearchTask sends when it runs. It is cleared on each text change and
     * set again only for queries of three or more characters.
     */
    private String searchQuery;
    private JsonLoadTask suggestionsTask;
    private GeoLocationRequestTask geoTask;
    private LocationSearchView.Suggestion pendingLocation;
    private JsonLoadTask infoTask;
    /**
     * Debounce before a typed query is sent. A programmatic setSearchText skips it.
     */
    private long searchDelayMs = 500;
    private List<LocationSearchView.Suggestion> suggestions;
    private Handler handler = new Handler();
    private boolean suppressTextChange;
    /**
     * The last scheduled debounced search. A newer keystroke cancels it by setting its flag,
     * because the Runnable stays posted.
     */
    private SearchTask pendingSearch;
    /**
     * The failed task event and its error, kept so retryLastRequest can ask the same task to
     * retry.
     */
    private TaskEvent errorEvent;
    private Exception lastError;
    /**
     * Mirrors the rows currently shown, with the home row at index 0 when recents are listed.
     * Swipe positions and the geolocation updates index into this list.
     */
    private List<LocationSearchView.Suggestion> currentItems;
    private boolean geoRequestPending;
    /**
     * The location and home flag reported when the overlay is dismissed without picking a row, by
     * back, an outside touch or the back button in the view. They are null and false until a
     * geolocation, the properties screen or a home search result sets them.
     */
    private String selectedLocationId;
    private boolean selectedIsHome;
    /**
     * Set when favorites or recents are edited, and passed to the host with the selection so it
     * can refresh.
     */
    private boolean recentsChanged;
    /**
     * Marks that manual search was opened to choose a home after the permission was denied. The
     * result of that search then becomes the home instead of a plain selection.
     */
    private boolean homeSearchStarted;
    /**
     * Once set, a later home-detect press checks the rationale and current grant before asking
     * again.
     */
    private boolean permissionRequested;

    /**
     * The location manager comes from the Host singleton, so recents, favorites and home state are
     * shared with the rest of the app.
     */
    public LocationSearchController (MainActivity host) {
        this.host = host;
        locationManager = Host.getInstance().getHostModel().getLocationManager();
    }

    /**
     * Must run on the main thread. Listeners are unbound only if the overlay is still visible,
     * because close has already unbound them otherwise.
     */
    public void destroy() {
        ThreadUtil.checkMainThread();
        host = null;
        if (isVisible) unbindListeners();
        cancelGeoRequest();
        if (infoTask != null) infoTask.cancel();
        if (currentItems != null) currentItems.clear();
    }

    /**
     * Called from each open and paired with unbindListeners in close, so each listener is attached
     * once per visible period. Views are looked up on the host activity, so host must be set.
     */
    private void bindViews() {
        searchContainer = findView(R.id.search_container);
        searchContainer.setOnTouchListener(touchListener);
        searchView = (LocationSearchView)findView(R.id.search_view);
        searchView.backClicked.add(onBackClicked);
        searchView.textChanged.add(onSearchTextChanged);
        searchView.clearClicked.add(onSearchCleared);
        searchView.searchSubmitted.add(onSearchSubmitted);
        searchView.voiceClicked.add(onVoiceClicked);
        boolean voiceSupported = host.isVoiceSearchAvailable();
        searchView.itemClicked.add(onSuggestionPicked);
        searchView.infoClicked.add(onRecentInfoPicked);
        searchView.retryClicked.add(onRetry);
        searchView.iconClicked.add(onFavoriteToggled);
        searchView.setVoiceEnabled(voiceSupported);
        searchView.suggestionSwiped.add(onRecentRemoved);
        locationManager.onRecentMoved.add(onRecentMoved);
        searchView.useCurrentClicked.add(onGeoEnabled);
    }

    /**
     * Only homeSearchStarted survives recreation, so a manual home search started before the
     * activity was rebuilt still sets the home when its result arrives.
     */
    public void saveState (Bundle outState) {
        outState.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    public void restoreState (Bundle savedInstanceState) {
        homeSearchStarted = savedInstanceState.getBoolean("KEY_HOME_SEARCH_STARTED");
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    /**
     * A touch on the container outside the search view dismisses with the stored selection.
     * Returning false leaves the touch unconsumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch (View view, MotionEvent event) {
            if (!isAnimating) {
                selectLocationAndClose(selectedLocationId, selectedIsHome);
            }
            return false;
        }
    };
    private EventListener onBackClicked = new EventListener() {
        @Override
        public void onEvent (Event e) {
            selectLocationAndClose(selectedLocationId, selectedIsHome);
        }
    };

    /**
     * Example: "ab" (two characters after trimming) clears server results and filters recents by
     * prefix. "Lon" schedules a server search 500 ms later, and any earlier scheduled one is
     * cancelled first. Empty text brings back the full recents list.
     */
    private EventListener onSearchTextChanged = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationSearchView.TextChangedEvent event = (LocationSearchView.TextChangedEvent)e;
            String value = event.text;
            if (!TextUtils.isEmpty(value)) value = value.trim();
            searchQuery = null;
            if (pendingSearch != null) pendingSearch.cancelled = true;
            if (value.length() == 0) {
                showRecents();
            } else if (value.length() < 3) {
                resetSearch();
                filterRecents(value);
            } else {
                searchQuery = value;
                pendingSearch = new SearchTask();
                // While setSearchText runs, the search is posted with no delay.
                if (suppressTextChange) {
                    handler.post(pendingSearch);
                } else {
                    handler.postDelayed(pendingSearch, searchDelayMs);
                }
            }
        }
    };

    /**
     * Ignored while animating; otherwise it hands off to the host's back-press handling.
     */
    private EventListener onVoiceClicked = new EventListener() {
        @Override
        public void onEvent (Event e) {
            if (isAnimating) return;
            host.onBackPressed();
        }
    };

    private EventListener onRetry = new EventListener() {
        @Override
        public void onEvent (Event e) {
            retryLastRequest();
        }
    };

    /**
     * Any running geolocation request is dropped before the selection, so its result cannot
     * rewrite the list after a pick.
     */
    private EventListener onSuggestionPicked = new EventListener() {
        @Override
        public void onEvent (Event e) {
            cancelGeoRequest();
            LocationSearchView.Suggestion suggestion = ((LocationSearchView.ItemClickEvent)e).suggestion;
            selectSuggestion(suggestion);
        }
    };

    /**
     * A tap on the home row icon starts home detection instead of toggling a favorite.
     */
    private EventListener onFavoriteToggled = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationSearchView.Suggestion suggestion = ((LocationSearchView.IconClickEvent)e).suggestion;
            if (suggestion.isHome) {
                detectHome(suggestion);
                return;
            }
            recentsChanged = true;
            // Toggling flips the favorite flag and updates the icon to match before it is
            // persisted.
            boolean favorite = !suggestion.isFavorite;
            suggestion.isFavorite = favorite;
            suggestion.iconRes = favoriteIcon(favorite);
            locationManager.setFavoriteLocation(suggestion.locationId, favorite);
        }
    };

    private EventListener onSearchCleared = new EventListener() {
        @Override
        public void onEvent (Event e) {
            cancelRequests();
        }
    };

    private EventListener onSearchSubmitted = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationSearchView.SearchSubmitEvent event = (LocationSearchView.SearchSubmitEvent)e;
            openSearch(event.query);
        }
    };

    private EventListener onRecentInfoPicked = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationSearchView.InfoClickEvent event = (LocationSearchView.InfoClickEvent)e;
            showInfo(event.suggestion);
        }
    };

    private EventListener onRecentMoved = new EventListener() {
        @Override
        public void onEvent (Event e) {
            LocationManager.RecentMoved event = (LocationManager.RecentMoved)e;
            handleRecentMoved(event.from, event.to);
        }
    };

    /**
     * Turns on geolocation for home and rebuilds the list, which now takes the home row from the
     * last geo location. If such a location exists, it also becomes the selection reported on
     * dismiss.
     */
    private EventListener onGeoEnabled = new EventListener() {
        @Override
        public void onEvent (Event event) {
            cancelGeoRequest();
            locationManager.setGeoLocationEnabled(true);
            showRecents();
            if (locationManager.getLastGeoLocationId() != null) {
                selectedLocationId = locationManager.getLastGeoLocationId();
                selectedIsHome = Location.ID_HOME.equals(locationManager.getSelectedId());
            }
        }
    };

    /**
     * The swipe position indexes currentItems directly, so it must match the rows shown, with home
     * at 0. The row is removed locally and from the manager's recents.
     */
    private EventListener onRecentRemoved = new EventListener() {
        @Override
        public void onEvent (Event event) {
            LocationSearchView.SwipeEvent swipeEvent = (LocationSearchView.SwipeEvent)event;
            LocationSearchView.Suggestion suggestion = currentItems.get(swipeEvent.position);
            currentItems.remove(swipeEvent.position);
            locationManager.removeRecent(suggestion.locationId);
            recentsChanged = true;
        }
    };

    /**
     * Clears the progress marker on the home row, but only when row 0 is the home row. A filtered
     * list without home is left untouched.
     */
    private void clearGeoProgress() {
        ThreadUtil.checkMainThread();
        LocationSearchView.Suggestion suggestion = null;
        if (!currentItems.isEmpty() && currentItems.get(0).isHome) suggestion = currentItems.get(0);
        if (suggestion != null) {
            suggestion.isCurrent = false;
            searchView.notifySuggestionChanged(0);
        }
    }

    /**
     * On API 23 and above it asks for fine location at runtime and starts geolocation only on a
     * grant; a denial opens manual search for the home. Below API 23 it first checks that the
     * device location service is on. If it is off, it opens the system location settings and
     * returns without starting a request. A missing settings screen is silently ignored.
     */
    private void detectHome(final LocationSearchView.Suggestion suggestion) {
        log("onDetectHomePressed");
        int permissionCheck;
        // On API 23 and above the permission is requested at runtime. If it was requested before,
        // the system would show no rationale and the permission is still denied, no request is
        // made and manual search opens instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionRequested && !host.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionCheck = host.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    showPermissionDenied();
                    return;
                }
            }
            permissionRequested = true;
            host.requestLocationPermission(new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (!granted) {
                        showPermissionDenied();
                        return;
                    }
                    startGeoLocation(suggestion);
                }
            });
            return;
        }
        if (!locationManager.isAndroidGeoLocationEnabled()) {
            try {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                host.startActivity(intent);
            } catch (ActivityNotFoundException ignore) {

            }
            return;
        }
        startGeoLocation(suggestion);
    }

    /**
     * Falls back to manual location search with an empty query. The flag makes
     * onLocationSearchResult treat the result as the new home.
     */
    private void showPermissionDenied () {
        host.openLocationSearch("", true);
        homeSearchStarted = true;
    }

    /**
     * Assumes the suggestion passed in is row 0, since only that row is refreshed. The request
     * times out after 10000 ms, that is 10 seconds. Its result arrives in onGeoLocationFinished.
     */
    private void startGeoLocation (LocationSearchView.Suggestion suggestion) {
        suggestion.isCurrent = true;
        suggestion.showUseCurrent = true;
        geoRequestPending = true;
        searchView.notifySuggestionChanged(0);
        GeoLocationMonitor monitor = locationManager.getGeoLocationMonitor();
        geoTask = new GeoLocationRequestTask(monitor);
        geoTask.onFinishSignal.add(onGeoLocationFinished);
        geoTask.timeoutMs = 10000;
        geoTask.start();
    }

    /**
     * A found location becomes the home in the manager even if the home row is no longer shown.
     * The row is updated only when row 0 is home. The stored selection changes only if home is the
     * currently selected location. A failure with an error shows a toast, and in every case the
     * task is released and the row's progress is cleared.
     */
    private EventListener onGeoLocationFinished = new EventListener() {
        @Override
        public void onEvent (Event event) {
            TaskEvent taskEvent = (TaskEvent)event;
            GeoLocationRequestTask loadTask = (GeoLocationRequestTask)taskEvent.getTask();
            LocationInfo info = loadTask.locationInfo;
            String infoId = info == null ? null : info.getId();
            log("onGeoLocationRequestFinished: location=%s", infoId);
            if (info != null) {
                locationManager.selectHomeLocation(info);
            }
            LocationSearchView.Suggestion homeSuggestion = null;
            if (!currentItems.isEmpty() && currentItems.get(0).isHome) homeSuggestion = currentItems.get(0);
            if (homeSuggestion == null) {
                cancelGeoRequest();
                return;
            }
            if (info != null) {
                homeSuggestion.title = homePrefix() + info.getName();
                homeSuggestion.locationId = info.getId();
                if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                    selectedLocationId = homeSuggestion.locationId;
                    selectedIsHome = true;
                }
            } else {
                RsError error = loadTask.getError();
                if (error != null) {
                    Toast.makeText(host.getActivity(), LocaleManager.get("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
                }
            }

            cancelGeoRequest();
            homeSuggestion.isCurrent = false;
            searchView.notifySuggestionChanged(0);
        }
    };

    /**
     * Rebuilds the list after the manager reorders recents. Positions are shifted by one for the
     * home row: a move from 1 to 0 moves view rows 2 to 1.
     */
    private void handleRecentMoved (int from, int to) {
        log("handleRecentMoved: %d -> %d", from, to);
        List<LocationSearchView.Suggestion> items = buildItems();
        currentItems = items;
        searchView.updateSuggestions(items);
        searchView.notifySuggestionChanged(from + 1);
        if (from != to) searchView.moveSuggestion(from + 1, to + 1);
    }

    /**
     * Resets the view state, then retries the task held in errorEvent with the kept error when a
     * suggestions or info task exists. If neither exists, nothing is retried and the view stays in
     * its reset state.
     */
    private void retryLastRequest() {
        searchView.setState(0);
        if (suggestionsTask != null && errorEvent != null && lastError != null) {
            showProgress();
            errorEvent.getTask().retry(lastError, true);
        } else if (infoTask != null && errorEvent != null && lastError != null) {
            showProgress();
            errorEvent.getTask().retry(lastError, true);
        }
    }

    /**
     * Stops any geolocation first, so the home row does not keep a progress marker while
     * properties are open.
     */
    private void showInfo(LocationSearchView.Suggestion suggestion) {
        log("onInfoPressed: %s", suggestion);
        clearGeoProgress();
        cancelGeoRequest();
        host.openLocationProperties(suggestion.locationId, suggestion.isHome);
    }

    private void selectSuggestion (LocationSearchView.Suggestion suggestion) {
        log("onSuggestionSelected: %s", suggestion);
        String locationId = suggestion.locationId;
        // load info for locations that are not in the collection yet
        boolean loadInfo = true;
        if (LocationInfoCollection.geti().get(locationId) != null) {
            loadInfo = false;
            // A known location is selected at once with its id normalized. An unknown one is kept
            // in pendingLocation until onInfoLoaded finishes.
            suggestion.locationId = LocationUtil.normalizeId(locationId);
            selectItem(suggestion);
        }

        if (loadInfo) {
            pendingLocation = suggestion;
            loadInfo(locationId);
        }
    }

    /**
     * Parses a server location node through the shared LocationInfoCollection and uses the server
     * name as the display name. A JSON error leaves the result null, and null is logged and
     * returned.
     */
    @Nullable
    private LocationInfo readServerLocation (JSONObject json) {
        LocationInfo info = null;
        try {
            info = LocationInfoCollection.geti().readServerInfoFromJson(json);
            info.setName(info.getServerInfo().getName());
        }
        catch (JSONException e) {
        }

        if (info == null) {
            Logger.warning("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
        }

        return info;
    }

    private void selectItem (LocationSearchView.Suggestion suggestion) {
        if (suggestion == null) {
            selectLocationAndClose(null, false);
        } else {
            selectLocationAndClose(suggestion.locationId, suggestion.isHome);
        }
    }

    /**
     * A null id closes at once with no animation and reports no location. Any other id closes with
     * the fade-out animation. close clears the stored selection, so the values passed in are read
     * before it runs.
     */
    private void selectLocationAndClose(@Nullable String id, boolean isHome) {
        log("selectLocationAndClose: id=%s, home=%b", id, isHome);
        if (id == null) {
            close(true);
            host.onLocationSelected(null, isHome, recentsChanged);
            return;
        }
        if (ipMode) {
            isHome = true;
        }

        close(false);
        host.onLocationSelected(id, isHome, recentsChanged);
    }

    /**
     * A null id throws in debug builds and is only logged otherwise. Any earlier info request is
     * cancelled, so just one is in flight. The request is the world request URL with the id
     * appended, for example "&id=123" for id "123". Server suggestions are hidden and the progress
     * state is shown while it loads.
     */
    private void loadInfo (String locationId) {
        log("loadInfo: %s", locationId);
        if (locationId == null) {
            if (Logger.isDebug) throw new RuntimeException("locationId is null, unexpected");
            Logger.warning("LocationSearchController.loadInfo(), locationId=null", ThrowableUtil.getStackTrace(new Exception()));
            return;
        }
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }
        StringBuilder request = YoServer.geti().formatBaseUrlForWorldRequest();
        request.append("&id=").append(locationId);
        infoTask = new JsonLoadTask(request.toString());
        infoTask.onFinishSignal.add(onInfoLoaded);
        infoTask.start();
        resetSearch();
        showProgress();
    }

    /**
     * On any failure, or when the response has no "l" node, the listener stays attached. The event
     * and error are then kept for retryLastRequest. On success the name from the picked suggestion
     * overrides the node's name before parsing, and the pending location is selected with its id
     * normalized.
     */
    private EventListener onInfoLoaded = new EventListener() {
        @Override
        public void onEvent (Event event) {
            TaskEvent taskEvent = (TaskEvent)event;
            hideProgress();
            if (infoTask.isCancelled()) {
                infoTask.onFinishSignal.remove(this);
                infoTask = null;
                return;
            }
            RsError error = infoTask.getError();
            boolean ok = error == null;
            log("onInfoLoadFinish: ok=%b", ok);
            Exception loadError = error;
            JSONObject node = null;
            if (ok) {
                JSONObject json = infoTask.getJson();
                // Even when the transport succeeded, this error is the one kept for retry if the
                // "l" node is missing.
                loadError = infoTask.findServerSideError(json);
                node = JsonUtil.findNode(json, "l");
            }
            if (!ok || node == null) {
                if (node == null && ok) Logger.warning("location info node null!");
                taskEvent.preventDefault();
                showError();
                errorEvent = taskEvent;
                lastError = loadError;
                return;
            }
            infoTask.onFinishSignal.remove(this);
            infoTask = null;
            if (pendingLocation != null && !TextUtils.isEmpty(pendingLocation.name)) JsonUtil.put(node, "name", pendingLocation.name);

            LocationInfo info = readServerLocation(node);
            if (info == null) return;

            pendingLocation.locationId = LocationUtil.normalizeId(pendingLocation.locationId);
            selectItem(pendingLocation);
        }
    };

    public boolean isVisible () {
        return isVisible;
    }

    /**
     * The properties screen reports through its result extras whether the home changed. If it did,
     * the returned id becomes the selection reported on dismiss. The list is rebuilt either way,
     * since names or home may have changed.
     */
    public void onLocationPropertiesFinish (Intent data) {
        ThreadUtil.checkMainThread();
        String id = data.getStringExtra("id");
        boolean homeChanged = data.getBooleanExtra("exta_location_changed", false);
        log("onLocationPropertiesFinish: location=%s, homeChanged=%b", id, homeChanged);
        if (homeChanged) {
            selectedLocationId = id;
            selectedIsHome = true;
        }
        showRecents();
    }

    /**
     * An empty id means the search was left without a pick, and nothing changes. During a home
     * search the result becomes the home and the overlay stays open. Otherwise it is selected and
     * the overlay closes.
     */
    public void onLocationSearchResult(Intent data) {
        log("onLocationSearchResult");
        ThreadUtil.checkMainThread();
        String id = data.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(id)) return;
        log("onLocationSearchResult: %s", id);
        if (homeSearchStarted) {
            homeSearchStarted = false;
            selectedIsHome = true;
            selectedLocationId = id;
            locationManager.setHomeId(id, true);
            showRecents();
        } else {
            selectLocationAndClose(id, false);
        }
    }

    private void openSearch (String query) {
        cancelGeoRequest();
        clearGeoProgress();
        host.openLocationSearch(query, false);
    }

    /**
     * The flag is set only for the duration of setText, so typing by the user still gets the
     * debounce.
     */
    public void setSearchText(String text) {
        suppressTextChange = true;
        searchView.setText(text);
        suppressTextChange = false;
    }

    /**
     * Drops the server results, so the next search shows progress again instead of keeping the old
     * list visible.
     */
    private void resetSearch () {
        suggestions = null;
        searchView.hideSuggestions();
        searchView.setState(0);
    }

    /**
     * Cancels both the in-flight suggestions request and any scheduled debounced search.
     */
    private void cancelRequests () {
        if (suggestionsTask != null) suggestionsTask.cancel();
        suggestionsTask = null;
        if (pendingSearch != null) pendingSearch.cancelled = true;
        pendingSearch = null;
    }

    /**
     * Each call cancels earlier work first, so only the latest query's response is shown. A null
     * query or URL stops here.
     */
    private void search (String query) {
        log("search: %s", query);
        cancelRequests();
        if (query == null) return;

        String url = LocationSearchActivity.buildSuggestionUrl(YoServer.geti().locationServerUrl, query, LocaleManager.toLanguageCode(LocaleManager.getLocale()), 30);
        DebugUtil.checkNotNull(url, "searchUrl null");
        if (url == null) return;

        // With three or more characters and earlier results still on screen, progress is not
        // shown. The old list stays visible until the new response replaces it.
        boolean keepSuggestions = query.length() >= 3 && suggestions != null && !suggestions.isEmpty();
        if (!keepSuggestions) showProgress();
        suggestionsTask = new JsonLoadTask(url);
        suggestionsTask.onFinishSignal.add(onSuggestionsLoaded);
        suggestionsTask.start();
    }

    /**
     * The query is read from searchQuery when the task runs, not when it is scheduled.
     */
    private class SearchTask implements Runnable {
        public boolean cancelled;

        @Override
        public void run () {
            if (cancelled) return;
            search(searchQuery);
        }
    }

    private void showProgress () {
        log("showProgress");
        searchView.setState(1);
    }

    private void log (String s, Object... args) {
        Logger.logFormatted("LocationSearchController", s, args);
    }

    /**
     * Replaces currentItems with a fresh list, so swipe positions match again after filtering or
     * server results.
     */
    private void showRecents () {
        currentItems = buildItems();
        searchView.showSuggestions(currentItems, true);
    }

    /**
     * An error is kept for retry before the cancellation check, and the listener stays attached.
     * On success the task is released. Each row gives its geoname_id as the location id and its
     * value as the title. Rows from the server never carry info, so picking one goes through
     * selectSuggestion's collection check. An empty result shows a "nothing found" message only
     * while a query is active.
     */
    private EventListener onSuggestionsLoaded = new EventListener() {
        @Override
        public void onEvent (Event event) {
            TaskEvent taskEvent = (TaskEvent)event;
            JsonLoadTask t = suggestionsTask;
            hideProgress();
            Exception error = t.getError();
            boolean ok = error == null;
            log("onSuggestionsLoadFinish: success=%b", ok);
            if (!ok) {
                Logger.log("onLoadFinish(), error...\n" + error.getMessage());
                taskEvent.preventDefault();
                showError();
                lastError = error;
                errorEvent = taskEvent;
                return;
            }
            suggestionsTask.onFinishSignal.remove(this);
            suggestionsTask = null;
            if (t.isCancelled()) return;
            JSONArray rows = t.getJsonArray();
            log("onSuggestionsLoadFinish: size=%d", rows.length());
            if (rows.length() == 0) {
                if (searchQuery != null) {
                    String text = LocaleManager.format("Nothing was found for \"{0}\"", new String[]{searchQuery});
                    searchView.showNoResults(text);
                }
                return;
            }

            List<LocationSearchView.Suggestion> list = new ArrayList<>(rows.length());
            int n = rows.length();
            // on a parse error the rows read so far are still shown
            try {
                for (int i = 0; i < n; i++) {
                    JSONObject row = (JSONObject)rows.get(i);
                    String id = row.getString("geoname_id");
                    String value = row.getString("value");
                    String region = JsonUtil.getRegionName(row);
                    String name = row.getString("name");
                    LocationSearchView.Suggestion suggestion = new LocationSearchView.Suggestion();
                    suggestion.id = i;
                    suggestion.title = value;
                    suggestion.secondaryName = region;
                    suggestion.locationId = id;
                    suggestion.name = name;
                    suggestion.hasInfo = false;
                    list.add(suggestion);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            } catch (Exception e) {
                if (Logger.isDebug) {
                    RuntimeException ex = new RuntimeException("searchUrl=" + t.getUrl());
                    ex.initCause(e);
                    throw ex;
                }
            }
            suggestions = list;
            showSuggestions(list);
        }
    };

    /**
     * Matches are by case-insensitive prefix of the title, with the home prefix removed first. For
     * example, query "pa" matches "Home: Paris" and "Paris" but not "Spain". The home row is
     * dropped when it does not match, so currentItems no longer starts with home.
     */
    private void filterRecents (String query) {
        List<LocationSearchView.Suggestion> list = buildItems();
        List<LocationSearchView.Suggestion> matches = new ArrayList<>();
        query = query.toLowerCase();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            LocationSearchView.Suggestion item = list.get(i);
            String title = item.title;
            if (item.isHome) title = title.replace(homePrefix(), "");
            if (!title.toLowerCase().startsWith(query)) continue;
            matches.add(item);
        }
        currentItems = matches;
        searchView.showSuggestions(matches, true);
    }

    private View findView (int resourceId) {
        return host.getActivity().findViewById(resourceId);
    }

    /**
     * Returns true only when the overlay was visible and has taken the back press, closing with
     * the stored selection.
     */
    public boolean handleBackPressed () {
        boolean ok = false;
        if (isVisible) {
            selectLocationAndClose(selectedLocationId, selectedIsHome);
            ok = true;
        }
        return ok;
    }

    /**
     * Must run on the main thread. A call while animating is dropped without changing visibility,
     * though ipMode and recentsChanged have already been updated. The keyboard and editor focus
     * are requested as the reveal begins; onShown fires when it ends.
     */
    public void open(boolean ipMode) {
        ThreadUtil.checkMainThread();
        this.ipMode = ipMode;
        recentsChanged = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        if (isAnimating) return;
        DebugUtil.check(!isVisible, "illegal state");
        isVisible = true;
        isAnimating = true;
        bindViews();
        showRecents();

        View focus = searchView.findViewById(R.id.suggestions_section);
        revealAnimator = new AnimatedPanel(searchContainer);
        revealAnimator.started.add(new EventListener() {
            @Override
            public void onEvent (Event e) {
            }
        });
        revealAnimator.finished.add(new EventListener() {
            @Override
            public void onEvent (Event e) {
                onRevealFinished();
            }
        });
        revealAnimator.animateIn(focus);
        searchView.showKeyboard();
        searchView.focusEditor();
    }

    private void onRevealFinished() {
        revealAnimator = null;
        isAnimating = false;
        onShown.dispatch(null);
    }

    /**
     * Must run on the main thread and is dropped while animating. All selection and geolocation
     * state is cleared here before the animation, so a reopen starts fresh. An immediate close
     * hides the panel synchronously; otherwise finishHide runs when the fade-out ends.
     */
    public void close (boolean immediate) {
        ThreadUtil.checkMainThread();
        log("close: myIsAnimating=%b, myIsVisible=%b", isAnimating, isVisible);
        if (isAnimating) return;
        DebugUtil.check(isVisible, "illegal state");
        isVisible = false;
        isAnimating = true;
        unbindListeners();

        cancelGeoRequest();
        homeSearchStarted = false;
        currentItems.clear();
        geoRequestPending = false;
        selectedLocationId = null;
        selectedIsHome = false;

        if (immediate) {
            finishHide();
        } else {
            revealAnimator = new AnimatedPanel(searchContainer);
            revealAnimator.finished.add(onHideFinished);
            revealAnimator.fadeOut();
        }

    }

    /**
     * Mirrors bindViews, including the manager listener, so a closed overlay no longer reacts to
     * recents being reordered.
     */
    private void unbindListeners() {
        searchContainer.setOnTouchListener(null);
        searchView.backClicked.remove(onBackClicked);
        searchView.textChanged.remove(onSearchTextChanged);
        searchView.voiceClicked.remove(onVoiceClicked);
        searchView.suggestionSwiped.remove(onRecentRemoved);
        searchView.retryClicked.remove(onRetry);
        searchView.itemClicked.remove(onSuggestionPicked);
        searchView.iconClicked.remove(onFavoriteToggled);
        searchView.clearClicked.remove(onSearchCleared);
        searchView.useCurrentClicked.remove(onGeoEnabled);
        searchView.infoClicked.remove(onRecentInfoPicked);
        searchView.searchSubmitted.remove(onSearchSubmitted);
        locationManager.onRecentMoved.remove(onRecentMoved);
    }

    private EventListener onHideFinished = new EventListener() {
        @Override
        public void onEvent (Event e) {
            finishHide();
        }
    };

    /**
     * Ends a close: it hides the container, resets the view, drops pending searches, clears the
     * animating flag and fires onHidden.
     */
    private void finishHide() {
        searchContainer.setVisibility(View.INVISIBLE);
        searchView.reset();
        cancelRequests();
        isAnimating = false;
        revealAnimator = null;
        onHidden.dispatch(null);
    }

    /**
     * In IP mode the list holds just the IP location, or nothing when there is none. Otherwise row
     * 0 is home, either the resolved home id or, with geolocation enabled, the last geo location.
     * In the geolocation case the home icon cannot be tapped. Recents follow, and any without
     * loaded info are skipped. Row ids keep the recents index, so recents [a, b, c] with b missing
     * give ids -1, 0 and 2.
     */
    private List<LocationSearchView.Suggestion> buildItems() {
        List<LocationSearchView.Suggestion> list;
        if (ipMode) {
            list = new ArrayList<LocationSearchView.Suggestion>();
            IpLocationInfo ipInfo = locationManager.getIpLocationInfo();
            if (ipInfo != null) {
                LocationInfo info = LocationInfoCollection.geti().get(ipInfo.getLocationId());
                LocationSearchView.Suggestion suggestion = new LocationSearchView.Suggestion();
                suggestion.id = 0;
                suggestion.title = info.getName();
                suggestion.locationId = info.getId();
                suggestion.hasInfo = false;
                list.add(suggestion);
            }

            return list;
        }

        List<String> recents = locationManager.getRecentLocations();
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        list = new ArrayList<>(recents.size());
        LocationSearchView.Suggestion home = new LocationSearchView.Suggestion();
        home.iconRes = R.drawable.ic_my_location_grey_24dp;
        home.summary = LocaleManager.get("\"Home\" is opened on app launch");
        String homeId = locationManager.resolveId(Location.ID_HOME);
        // 1 when home is taken from the last geo location
        int homeSearchMode = 0;
        if (locationManager.isGeoLocationEnabled() && locationManager.getLastGeoLocationId() != null) {
            homeId = locationManager.getLastGeoLocationId();
            home.iconRes = R.drawable.ic_near_me_grey_24dp;
            homeSearchMode = 1;
        }

        LocationInfo homeInfo = null;
        if (homeId != null) homeInfo = LocationInfoCollection.geti().get(homeId);
        String homeTitle = null;
        if (homeInfo != null) homeTitle = homePrefix() + homeInfo.getName();
        if (homeTitle == null) {
            // A home without loaded info reads "Home ?" and has a null locationId.
            homeTitle = LocaleManager.get("Home") + " ?";
        }
        home.id = -1;
        home.title = homeTitle;
        home.locationId = homeInfo == null ? null : homeInfo.getId();
        home.hasInfo = true;
        home.isHome = true;
        home.iconClickable = homeSearchMode == 0;
        // A running request or a pending one marks the home row again when the list is rebuilt
        // mid-request.
        if (homeSearchMode == 0 && geoTask != null) home.isCurrent = true;
        if (homeSearchMode == 0 && geoRequestPending) home.showUseCurrent = true;
        list.add(home);
        int n = recents.size();
        for ( int i = 0; i < n; i++ ) {
            String id = recents.get(i);
            LocationInfo info = locationInfoCollection.get(id);
            if (info == null) {
                Logger.warning(String.format("collectRecents: info null for id %s", id));
                continue;
            }
            LocationSearchView.Suggestion suggestion = new LocationSearchView.Suggestion();
            suggestion.id = i;
            suggestion.title = info.getName();
            suggestion.locationId = info.getId();
            suggestion.hasInfo = true;
            boolean isFavorite = locationManager.isFavorite(id);
            suggestion.iconRes = favoriteIcon(isFavorite);
            // For these rows, onFavoriteToggled flips isFavorite.
            suggestion.isFavorite = isFavorite;
            suggestion.iconClickable = true;
            suggestion.isRecent = true;
            list.add(suggestion);
        }

        if (false) {
            list.remove(list.indexOf(null));
            list.add(0, null);
        }

        return list;
    }

    private @DrawableRes int favoriteIcon (boolean favorite) {
        return favorite ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * Added to the home row title and stripped again by filterRecents, so both must use this same
     * text.
     */
    private String homePrefix () {
        return LocaleManager.get("Home") + ": ";
    }

    /**
     * Shows server results and clears the progress state. These rows replace currentItems, so
     * there is no home row at index 0 while they are shown.
     */
    private void showSuggestions (List<LocationSearchView.Suggestion> suggestions) {
        log("showSuggestions: count %d", suggestions.size());
        searchView.setState(0);
        currentItems = suggestions;
        searchView.showSuggestions(suggestions, true);
    }

    private void hideProgress () {
        log("hideProgress");
        searchView.setState(0);
    }

    private void showError () {
        log("showError");
        searchView.showError(LocaleManager.get("Error"));
    }

    /**
     * The listener is removed before cancelling, so a cancelled request never reaches
     * onGeoLocationFinished.
     */
    private void cancelGeoRequest () {
        ThreadUtil.checkMainThread();
        if (geoTask != null) {
            geoTask.onFinishSignal.remove(onGeoLocationFinished);
            geoTask.cancel();
            geoTask = null;
        }
    }

    public boolean isIpMode () {
        return ipMode;
    }

}
