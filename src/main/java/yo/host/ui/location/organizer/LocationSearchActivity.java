/*
 * Runs a location search screen: the user types or submits a query, the server's autocomplete
 * endpoint returns matches, and the chosen location's id and name go back to the caller as the
 * activity result. Submitted text and ACTION_SEARCH intents go through search(), whose
 * JsonLoadTask reports to searchListener, which fills the result list. A row click or an
 * ACTION_VIEW suggestion goes to selectLocation. That method finishes at once if
 * LocationInfoCollection already holds the location; otherwise loadInfo fetches it and
 * infoListener parses it. locationId and locationName are set in selectLocation and read again
 * when the info request completes.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtil;
import rs.lib.util.StringUtil;
import rs.lib.util.ThrowableUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.ToolbarActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.YoServer;

public class LocationSearchActivity extends ToolbarActivity {

	/**
	 * Base URL for suggestion searches, taken from the launching intent; when it is null,
	 * invalidState is set and search() does nothing.
	 */
	private String serverUrl;
	private SearchView searchView;
	private ListView listView;

	/**
	 * Kept only so the "Nothing was found" row can quote the query.
	 */
	private String lastQuery;
	/**
	 * Holds the running search; searchListener clears it when that same task finishes
	 * successfully, so a non-null value here means a search is still in flight.
	 */
	private JsonLoadTask searchTask;
	private JsonLoadTask infoTask;
	private LocationListAdapter resultAdapter;
	private View errorView;
	private Button retryButton;
	private LinearLayout progressContainer;

	private View contentView;

	private String language;

	private TextView hintLabel;
	/**
	 * Set by selectLocation and read later by infoListener and finishWithResult, so they must be
	 * assigned before any info request starts.
	 */
	private String locationName;
	private String locationId;
	/**
	 * True when no server URL was passed; the search view is then left unconfigured and search()
	 * returns immediately.
	 */
	private boolean invalidState = false;
	/**
	 * When true, handleIntent shows a hint on ACTION_SEARCH, and the flag is echoed back in the
	 * result intent.
	 */
	private boolean homeSearch;
	/**
	 * Pulled out of SearchView by reflection; stays null if that fails, and the close-button
	 * handling in onQueryTextChange is then skipped.
	 */
	private ImageView closeButton;
	private Drawable closeIcon;
	private boolean showRecents;
	/**
	 * mySearchAdapter is whatever suggestions adapter SearchView holds after setSearchableInfo;
	 * myRecentsAdapter lists recent locations, and onQueryTextChange swaps between the two.
	 */
	private CursorAdapter mySearchAdapter;
	private CursorAdapter myRecentsAdapter;
	/**
	 * Maps the cursor's suggest_text_1 column onto R.id.title in each recent-location row.
	 */
	private static final String[] FROM_COLUMNS = {"suggest_text_1"};
	private static final int[] TO_VIEW_IDS = {R.id.title};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search);

		Toolbar toolbar = getToolbar();
		Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_up);
		icon = DrawableCompat.wrap(icon);
		toolbar.setNavigationIcon(icon);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolbarActivity.navigateUp(LocationSearchActivity.this, null);
			}
		});

		searchView = findViewById(R.id.search_view);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		showRecents = getIntent().getBooleanExtra("extra_show_recents", false);

		serverUrl = getIntent().getStringExtra("extraServerUrl");
		// Without a server URL, setupSearchView is skipped entirely, so neither suggestion adapter
		// is created.
		if (serverUrl == null) {
			invalidState = true;
			Logger.logSevere("LocationSearchActivity.enterUnexpectedState");
		}
		else {
			language = getIntent().getStringExtra("extraLanguage");
			homeSearch = getIntent().getBooleanExtra("initialHomeSearch", false);
			setupSearchView();
		}

		contentView = findViewById(R.id.search_content);

		resultAdapter = new LocationListAdapter(this,  new ArrayList<LocationItem>());
		listView = findViewById(R.id.search_list);
		listView.setAdapter(resultAdapter);
		listView.setOnItemClickListener(itemClickListener);

		hintLabel = findViewById(R.id.hintLabel);

		progressContainer = findViewById(R.id.search_progress_container);
		
		errorView = findViewById(R.id.errorView);
		((TextView)errorView.findViewById(R.id.label)).setText(LocaleManager.get("Error"));
		errorView.setVisibility(View.GONE);
		
		retryButton = findViewById(R.id.retryButton);
		retryButton.setText(LocaleManager.get("Retry"));
		retryButton.setVisibility(View.GONE);
		
		// The launching intent goes through the same path as later ones, so an activity started
		// with ACTION_SEARCH searches at once.
		handleIntent(getIntent());
	}

	private void setupSearchView() {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


		searchView.setIconified(false);
		try {
			// Reads the private mCloseButton field so its icon can be hidden while the query is
			// empty; the original drawable is kept to restore later.
			Field myCloseButtonField = SearchView.class.getDeclaredField("mCloseButton");
			myCloseButtonField.setAccessible(true);
			closeButton = (ImageView) myCloseButtonField.get(searchView);
			closeIcon = closeButton.getDrawable();
		}
		catch (Exception e) {
			Logger.logExceptionWithMessage("Error finding close button", e);
		}

		searchView.setQueryHint(LocaleManager.get("Location Search"));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitted text is trimmed before searching, so trailing spaces do not reach the
				// server.
				search(query.trim());
				searchView.clearFocus();
				listView.requestFocus();
				if (homeSearch) {
					hintLabel.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				String query = newText.trim();
				boolean hasText = query.length() > 0;
				// With recents enabled, "pa" (2 chars) keeps the recents list and "par" switches
				// to server suggestions; with recents disabled, server suggestions are always
				// used, even for empty text.
				boolean search = query.length() > 2 || !showRecents;
				if (search && searchView.getSuggestionsAdapter() == myRecentsAdapter) {
					Logger.logTagged("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter");
					searchView.setSuggestionsAdapter(mySearchAdapter);
				}
				else if (!search && searchView.getSuggestionsAdapter() != myRecentsAdapter) {
					Logger.logTagged("LocationSearchActivity", "onQueryTextChange: switching to recents adapter");
					searchView.setSuggestionsAdapter(myRecentsAdapter);
				}

				if (closeButton != null) {
					closeButton.setEnabled(hasText);
					// While empty, the button is disabled and drawn transparent, so it is neither
					// visible nor clickable.
					closeButton.setImageDrawable(hasText ? closeIcon : getResources()
							.getDrawable(R.drawable.transparent));
				}
				// Returning false lets SearchView carry on with its default handling of the text
				// change.
				return false;
			}
		});

		// Must run after setSearchableInfo and before the recents adapter is installed; otherwise
		// the reference captured here would not be the searchable adapter.
		mySearchAdapter = searchView.getSuggestionsAdapter();
		myRecentsAdapter = new RecentLocationsAdapter(this, queryRecents("", 30));
		Logger.logFormatted("LocationSearchActivity", "setupSearchView: myShowRecents=%b", showRecents);
		if (showRecents) {
			searchView.setSuggestionsAdapter(myRecentsAdapter);
			searchView.setQuery("", false);
		}
		else {
			// May be null when the intent carries no query.
			String initialQuery = getIntent().getStringExtra(SearchManager.QUERY);
			searchView.setQuery(initialQuery, false);
		}
	}

	@Override
	protected void onDestroy() {
		// Tasks still loading may outlive the activity, so their listeners are detached.
		if (searchTask != null) searchTask.onFinishSignal.remove(searchListener);
		if (infoTask != null) infoTask.onFinishSignal.remove(infoListener);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent() calls return this one.
		setIntent(intent);
		handleIntent(getIntent());
	}


	private void handleIntent(Intent intent) {
		// ACTION_SEARCH carries a typed query. ACTION_VIEW carries suggestion data: either
		// "recent:<id>" from queryRecents rows or a JSON object string.
		String action = intent.getAction();
		
		if (Intent.ACTION_SEARCH.equals(action)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (homeSearch) {
				hintLabel.setVisibility(View.VISIBLE);
				hintLabel.setText(LocaleManager.get("To get started, pick your home location"));	
			}
			
			// Null or empty queries only update the hint and start no search.
			if (query != null && !query.equals("")) {
				search(query);	
			}
		
		}
		else if (Intent.ACTION_VIEW.equals(action)) {
			String data = intent.getDataString();
			// Data equal to "error" selects nothing and the activity stays open.
			if (ObjectUtil.equal(data, "error")) return;
			String locationId;
			String name;
			if (data.startsWith("recent:")) {
				// "recent:123" becomes "123"; its name is looked up in the same collection
				// queryRecents read it from.
				locationId = data.replace("recent:", "");
				name = LocationInfoCollection.geti().get(locationId).getName();
			}
			else {
				JSONObject obj = null;
				try {
					obj = new JSONObject(data);
				}
				catch (JSONException e) {
					String error = "data...\n\""+data+ "\"\nexception...\n"+ e;
					// In debug builds malformed suggestion JSON throws; otherwise it is logged and
					// the code goes on with obj still null.
					if (Logger.isDebug) {
						throw new java.lang.RuntimeException(error);
					}
                	Logger.error(error);
				}
				
				locationId = JsonUtil.getString(obj, "geoname_id");
				locationId = LocationUtil.normalizeId(locationId);
				name = JsonUtil.getString(obj, "name");
			}

			selectLocation(locationId, name);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action-bar home button behaves like Back.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void search(String query) {
		if (invalidState) return;
		
		lastQuery = query;
		
		// Previous results are cleared before anything else, even when the URL cannot be built.
		resultAdapter.clear();
		// The old task is cancelled, not detached; when it reports, searchListener sees it is
		// cancelled and leaves the newer searchTask alone.
		if (searchTask != null) {
			Logger.error("myLoadTask is not null");
			searchTask.cancel();
		}

		String searchUrl = getSearchUrl(query);
		// A null URL happens only on an encoding failure; the spinner is then never shown.
		if (searchUrl == null) return;

		hideContent();
		progressContainer.setVisibility(View.VISIBLE);

		searchTask = new JsonLoadTask(searchUrl);
		searchTask.onFinishSignal.add(searchListener);
		searchTask.start();
	}

	@Nullable
	public static String buildSuggestionUrl(String baseUrl, String query, String language, int maxResponseCount) {
		String queryEncoded;
		try {
			queryEncoded = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			Logger.logException(e);
			return null;
		}

		boolean isLatin = StringUtil.isLatin(query);

		boolean useEnglishNames = StringUtil.isEnglish(query);

		// -1 works as a marker meaning "omit min_term_length", which is the case for non-Latin
		// queries.
		int minQueryLength = isLatin ? 1 : -1;

		String searchUrl = baseUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + queryEncoded;
		searchUrl += "&max_response_count=" + maxResponseCount;

		if (minQueryLength != -1) {
			searchUrl += "&min_term_length=" + minQueryLength;
		}

		if (useEnglishNames) {
			searchUrl += "&respond_english_names";
		}

		if (language != null) {
			searchUrl += "&lang=" + language;
		}
		return searchUrl;
	}

	@Nullable
	private String getSearchUrl(String query) {
		return buildSuggestionUrl(serverUrl, query, language, 100);
	}

	/**
	 * A location already in LocationInfoCollection finishes without any network request; only
	 * unknown ids are fetched.
	 */
	private void selectLocation(String locationId, String name) {
		this.locationId = locationId;
		this.locationName = name;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			finishWithResult(locationId, info);
			return;
		}

		loadInfo(locationId);
	}

	private void loadInfo(String locationId) {
		if (infoTask != null) {
			infoTask.cancel();
			infoTask = null;
		}

		// A null id throws in debug builds; otherwise it is logged with a stack trace and no
		// request is made.
		if (locationId == null) {
			String errorText = "LocationSearchActivity.loadInfo(), locationId=null";
			if (Logger.isDebug) {
				throw new java.lang.RuntimeException("locationId is null, unexpected");
			}
			Logger.error(errorText, ThrowableUtil.getStackTrace(new Exception()));
			return;
		}

		// The location id is appended to YoServer's world-request base URL.
		StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest();
		url.append("&id=").append(locationId);
		if (Logger.verbose) {
			Logger.log("LocationSearchActivity.loadInfo(), url: " + url);
		}
		infoTask = new JsonLoadTask(url.toString());
		infoTask.onFinishSignal.add(infoListener);
		infoTask.start();
		hideContent();
		progressContainer.setVisibility(View.VISIBLE);
	}

	private void loadLocationFromJson(String id, JSONObject obj) {
		// info stays null when parsing fails; finishWithResult then returns without finishing,
		// leaving the error view shown.
		LocationInfo info = null;
		try {
			info = LocationInfoCollection.geti().readServerInfoFromJson(obj);
		}
		catch (JSONException e) {
			Logger.logException(e);
			errorView.setVisibility(View.VISIBLE);
		}

		finishWithResult(id, info);

	}

	/**
	 * A null info means the location could not be parsed; the activity then stays open with no
	 * result, showing the error.
	 */
	private void finishWithResult(String id, LocationInfo info) {
		if (info == null) {
			Logger.warning("info is null, skipped");
			return;
		}
		// Ids are normalized here as well, because the cached path in selectLocation passes them
		// through unchanged.
		id = LocationUtil.normalizeId(id);
		Intent data = new Intent();
		data.setClass(this, LocationSearchActivity.class);
		data.putExtra("extraLocationId", id);
		// The name returned is the one stored by selectLocation, not the name inside the parsed
		// LocationInfo.
		data.putExtra("extraName", locationName);
		data.putExtra("initialHomeSearch", homeSearch);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private void hideContent() {
		contentView.setVisibility(View.GONE);
	}
	
	private void showContent() {
		contentView.setVisibility(View.VISIBLE);
		// Showing content also hides any earlier error.
		errorView.setVisibility(View.GONE);
	}

	private EventListener searchListener = new EventListener() {

		public void onEvent(Event event) {
			
			final TaskEvent taskEvent = (TaskEvent)event;
			// The task that finished comes with the event; searchTask may already hold a newer one.
			final JsonLoadTask loadTask = (JsonLoadTask) taskEvent.getTask();
			
			// The spinner is hidden on both the error and success paths.
			progressContainer.setVisibility(View.GONE);
			final Exception error = loadTask.getError();
			
			if (error != null) {
				Logger.log("onLoadFinish(), error...\n" + error.getMessage());
				// On error the listener stays attached, so the finish event of the retry below
				// comes back here.
				taskEvent.preventDefault();

				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						retryButton.setVisibility(View.GONE);
						progressContainer.setVisibility(View.VISIBLE);
						// The same task is retried with its original error, reusing its listeners.
						taskEvent.getTask().retry(error, true);
					}
				});
			}
			else {
				// Only on success is the listener detached and the field cleared, and only when it
				// still points at this task.
				loadTask.onFinishSignal.remove(this);
				if (searchTask == loadTask) searchTask = null;

				// A cancelled task, one replaced by a newer search, adds nothing to the list.
				if (loadTask.isCancelled()) {
					return;
				}

				showContent();
				JSONArray array = loadTask.getJsonArray();
				// An empty response becomes one placeholder row with id "error", which the click
				// listener ignores.
				if (array.length() == 0) {
					String text = LocaleManager.format("Nothing was found for \"{0}\"", new String[] {lastQuery});
					LocationItem item = new LocationItem(text, "error", text);
					resultAdapter.add(item);
					return;
				}

				int n = array.length();
				for(int i = 0; i < n; i++) {
					try {
						JSONObject object = (JSONObject)array.get(i);
						String id = object.getString("geoname_id");
						String label = object.getString("value");
						// The whole result object is stored as a string and re-parsed when the row
						// is clicked.
						String json = JsonUtil.stringify(object);
						LocationItem item = new LocationItem(label, id, json);
						resultAdapter.add(item);
					}
					catch (JSONException e) {
						Logger.logException(e);
						return;
					}
					catch (Exception e) {
						if (Logger.isDebug) {
							RuntimeException exception = new RuntimeException("searchUrl=" + loadTask.getUrl());
							exception.initCause(e);
							throw exception;
						}
						break;
					}
				}
			}
		}
	};

	private EventListener infoListener = new EventListener() {

		public void onEvent(Event event) {

			final TaskEvent taskEvent = (TaskEvent)event;
			progressContainer.setVisibility(View.GONE);
			// A cancelled info request is detached and dropped without showing anything.
			if (infoTask.isCancelled()) {
				infoTask.onFinishSignal.remove(this);
				infoTask = null;
				return;
			}

			Exception error = infoTask.getError();
			if (error==null) {
				// A load can succeed and still carry a server-side error in its JSON, which is
				// checked here.
				error = infoTask.findServerSideError(infoTask.getJson());
			}
			
			final Exception failure = error;
			if (error != null) {
				// As on the search error path, the retry button shows until it is clicked.
				taskEvent.preventDefault();

				errorView.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						retryButton.setVisibility(View.GONE);
						progressContainer.setVisibility(View.VISIBLE);
						taskEvent.getTask().retry(failure, true);
					}
				});
			}
			else {
				showContent();
				JSONObject json = infoTask.getJson();
				infoTask.onFinishSignal.remove(this);
				infoTask = null;
				// The location data sits under the "l" node of the response.
				JSONObject locationJson = JsonUtil.findNode(json, "l");
				
				// keep the name picked in the search results
				if (locationName != null) {
					JsonUtil.put(locationJson, "name", locationName);
				}
				
				// locationId was stored by selectLocation before the request started.
				loadLocationFromJson(locationId, locationJson);
			}
			
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			LocationItem item = resultAdapter.getItem(pos);
			// The "Nothing was found" row carries "error" as its id and selects nothing.
			if (ObjectUtil.equal(item.id, "error")) return;
			String json = item.json;
			JSONObject obj = null;
			try {
				obj = new JSONObject(json);
			}
			catch (JSONException e) {
				Logger.logException(e);
			}

			String locationId = JsonUtil.getString(obj, "geoname_id");
			locationId = LocationUtil.normalizeId(locationId);
			String name = JsonUtil.getString(obj, "name");
			selectLocation(locationId, name);
		}
	};

	/**
	 * Builds a cursor in the search-suggestion column layout holding recent locations whose names
	 * start with the query, ignoring case; an empty query matches every recent. With query "par",
	 * "Paris" is kept and "Lyon" is not. Each row's intent data "recent:<id>" is parsed back by
	 * handleIntent.
	 */
	public Cursor queryRecents(String query, int limit) {
		String[] columns = new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
		MatrixCursor c = new MatrixCursor(columns);

		List<String> recentIds = Host.getInstance().getHostModel().getLocationManager().getRecentLocations();
		int n = recentIds.size();
		for (int i = 0; i < n; i++) {
			String locationId = recentIds.get(i);
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			String name = info.getName();
			if (query.isEmpty() || name.toLowerCase().startsWith(query.toLowerCase())) {
				c.addRow(new Object[]{i, info.getName(), "", "recent:" + locationId});
			}
		}

		return c;
	}

	/**
	 * Re-runs queryRecents whenever SearchView filters its suggestions, so the recents list
	 * narrows as the user types.
	 */
	private class RecentLocationsAdapter extends SimpleCursorAdapter {

		public RecentLocationsAdapter(Context context, Cursor c) {
			super(context,
					R.layout.location_search_activity_recent_item,
					c,
					FROM_COLUMNS, TO_VIEW_IDS,
					0);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String query = "";
			if (constraint != null) {
				query = constraint.toString();
			}
			return queryRecents(query.trim(), 30);
		}
	}

	/**
	 * One search result row: text is what the list shows through toString, id is the location id
	 * or "error", and json is the raw server object.
	 */
	private static class LocationItem {
		
		public String text;
		public String id;
		public String json;


		public LocationItem(String text, String id, String json) {
			this.text = text;
			this.id = id;
			this.json = json;
		}
	
		
		public String toString() {
			return this.text;
		} 
	}
	
	/**
	 * ArrayAdapter binds each item's toString() into the list-item layout; getView adds nothing to
	 * that.
	 */
	private static class LocationListAdapter extends ArrayAdapter<LocationItem> {
			
		public LocationListAdapter(Context context, List<LocationItem> items) {
			super(context, R.layout.location_search_activity_list_item, items);
		}
		
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

	}
}
