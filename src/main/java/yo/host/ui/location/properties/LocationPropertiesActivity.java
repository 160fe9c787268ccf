/*
 * An Android screen that edits one location's properties: its name, its landscape, an optional
 * season override and, for the home location, whether it follows the device's current location.
 * The edited LocationInfo is looked up again through resolveLocationInfo on each read, so a switch
 * to geolocation or a new search result changes which record later reads see. refreshUi rebuilds
 * the labels, listeners and switch state from that model after each change. Results from the
 * landscape organizer (request 2) and location search (request 3) update the model and refresh the
 * screen. Back or the home arrow saves the season choice and applies the location manager; delete
 * only reports the id with a deleted flag to the caller.
 */
package yo.host.ui.location.properties;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.task.Task;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;

public class LocationPropertiesActivity extends AppCompatActivity {
    /**
     * Id from the launching intent's "id" extra. It is replaced by a search result and returned
     * unchanged in the result intent, even when the geolocation id is the one being edited.
     */
    private String locationId;
    private boolean isHome;
    /**
     * Refreshed from the location manager on every resolveLocationInfo call. It holds the season
     * when the home location follows the current location.
     */
    private GeoLocationInfo geoLocationInfo;

    private LocationManager locationManager;
    /**
     * Manifest load for a remote landscape. Only the latest load keeps landscapeLoadListener
     * attached, and onDestroy detaches it.
     */
    private Task pendingLandscapeTask;
    /**
     * Set by a search result or by switching to the current location; the result intent reports it
     * only when isHome is true.
     */
    private boolean locationChanged;
    private TextView landscapeTitleView;
    private TextView landscapeNameView;
    private String lastGeoLocationId;
    private TextView seasonNameView;
    private TextView seasonOverrideView;
    /**
     * Localized season labels in SeasonMap.SEASONS order, so a row index picked in the dialog is
     * also an index into SEASONS.
     */
    private String[] seasonItems;
    private SwitchCompat seasonOverrideSwitch;
    private boolean locationRequestPending;
    /**
     * Starts as locationManager.resolveId(locationId). It is overwritten with the geolocation id
     * while the current location is used, and with the id from a search result.
     */
    private String resolvedLocationId;
    private AlertDialog renameDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_properties_layout);
        locationManager = Host.getInstance().getHostModel().getLocationManager();

        // The advanced block is shown only in developer mode.
        findViewById(R.id.advanced_section).setVisibility(Logger.isDeveloperMode ? View.VISIBLE : View.GONE);

        Intent intent = getIntent();
        locationId = intent.getStringExtra("id");
        resolvedLocationId = locationManager.resolveId(locationId);

        isHome = intent.getBooleanExtra("extra_is_home", false);
        findViewById(R.id.home_properties).setVisibility(isHome ? View.VISIBLE : View.GONE);
        // The home section is set up here and again at the end of every refreshUi.
        if (isHome) {
            updateHomeSection();
        }

        LocationInfo resolvedInfo = resolveLocationInfo();
        // In debug builds a missing record stops the activity with an exception; otherwise it is
        // only logged and the screen continues. Later readers mostly check for null, and the
        // rename item is hidden in that case.
        if (resolvedInfo == null) {
            String error = "myResolvedInfo is null, myResolvedId=" + resolvedLocationId + ", myLocationId=" + locationId + ", myIsGeoLocation=" + isCurrentLocationEnabled();
            if (Logger.isDebug) throw new RuntimeException(error);
            Logger.error("LocationPropertiesActivity.onCreate(), myResolvedInfo is null", error);
        }
        // Overrides the field's default of true; a missing extra gives false.
        canDelete = intent.getBooleanExtra("canDelete", false);
        refreshUi();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Detaching stops a late manifest load from calling landscapeLoadListener, which writes to
        // landscapeNameView after the activity is gone.
        if (pendingLandscapeTask != null) {
            pendingLandscapeTask.onFinishSignal.remove(landscapeLoadListener);
            pendingLandscapeTask = null;
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
        // From Honeycomb on, view creation is left to the superclass; on older versions null is
        // returned, so this activity supplies no view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView (parent, name, context, attrs);
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
    }


    private View.OnClickListener landscapeClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            openLandscapeOrganizer();
        }
    };

    private View.OnClickListener seasonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            showSeasonDialog();
        }
    };

    private CompoundButton.OnCheckedChangeListener seasonOverrideSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        @SuppressLint("NewApi")
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // This reads the switch field rather than isChecked. Both agree because refreshUi()
            // keeps seasonOverrideSwitch pointing at the view that owns this listener.
            if (!seasonOverrideSwitch.isChecked()){
                // Unchecking, including when the cancel listeners uncheck the switch, only
                // disables the season views. seasonId is kept, but saveAndFinish stores null while
                // the switch is off.
                setSeasonViewsEnabled(false);
            } else {
                String title = LocaleManager.get("Warning").toUpperCase();
                LocationInfo info = resolveLocationInfo();
                String locationName = info.getName();
                // When following the current location, the message names "Current Location"
                // instead of the record's name.
                String message = LocaleManager.format("Do you really want to override the season for {0}?", new String [] {isCurrentLocationEnabled() ? LocaleManager.get("Current Location") : locationName});
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationPropertiesActivity.this);
                builder.setMessage(message);
                builder.setTitle(title);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming enables the season views and goes straight to the picker,
                        // whose own cancel can still turn the switch back off.
                        setSeasonViewsEnabled(true);
                        showSeasonDialog();
                    }
                });
                builder.setNegativeButton(LocaleManager.get("Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() runs the OnCancelListener below, so both Cancel and back end
                        // with the switch unchecked.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Unchecking re-enters this listener with the switch off, which disables
                        // the season views.
                        seasonOverrideSwitch.setChecked(false);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    private EventListener landscapeLoadListener = new EventListener() {
        public void onEvent(Event event) {
           // Runs when the manifest task finishes and rebuilds the title from the landscape
           // collection.
           landscapeNameView.setText(getLandscapeTitle());
        }
    };
    private boolean canDelete = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.location_properties_menu, menu);
        MenuItem item = menu.findItem(R.id.action_rename);
        item.setTitle(LocaleManager.get("Rename"));
        // Rename is offered only when a record resolves, because showRenameDialog reads its name.
        item.setVisible(resolveLocationInfo() != null);
        menu.findItem(R.id.action_delete).setVisible(canDelete);
        return super.onCreateOptionsMenu(menu);
    }

    @Nullable
    private LocationInfo resolveLocationInfo() {
        // Most readers call this, so it also refreshes geoLocationInfo and, as a side effect,
        // resolvedLocationId. While the current location is used and the geolocation id is
        // non-null, that id replaces resolvedLocationId. A null geolocation id leaves the previous
        // id in place.
        geoLocationInfo = locationManager.getGeoLocationInfo();
        if (isCurrentLocationEnabled()) {
            String id = geoLocationInfo.getLocationId();
            if (id != null) {
                resolvedLocationId = id;
            }
        }
        lastGeoLocationId = locationManager.getLastGeoLocationId();

        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        // Returns null when no record exists for the id.
        return locationInfoCollection.get(resolvedLocationId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        // The home arrow goes through onBackPressed, so it saves the same way back does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            done = true;
        } else {
            // After delete or rename, the call still falls through to the superclass, whose return
            // value becomes the result.
            if (item.getItemId() == R.id.action_delete) {
                deleteAndFinish();
            }
            if (item.getItemId() == R.id.action_rename) {
                showRenameDialog();
            }
            done = super.onOptionsItemSelected(item);
        }

        return done;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the one requestCurrentLocation uses when it asks for fine location
            // access.
            case 1: {
                onPermissionResult(grantResults); break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onPermissionResult(int[] grantResults) {
        // Denial, or empty results from an interrupted request, leaves everything unchanged. A
        // grant re-runs requestCurrentLocation, which now passes its permission check.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
            return;
        }
        requestCurrentLocation();
    }


    private void showRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocaleManager.get("Rename"));

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.rename_location_dialog, null);
        final EditText input = dialogLayout.findViewById(R.id.location_name);
        input.setHint(LocaleManager.get("Name"));
        // Assumes a record exists; the menu item that opens this dialog is hidden otherwise.
        String name = resolveLocationInfo().getName();
        input.setText(name);
        // Puts the cursor after the existing name.
        if (!TextUtils.isEmpty(name)) {
            input.setSelection(name.length());
        }
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                renameDialog = null;
            }
        });

        // Placeholder listeners make the dialog create both buttons. The positive button's real
        // handler is attached in onShow, so an empty name does not close the dialog; the negative
        // button keeps the default dismiss.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleManager.get("Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleManager.get("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Dialog buttons exist only once the dialog is shown, which is why the handler is
                // attached here.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = input.getText().toString();
                        if (!TextUtils.isEmpty(name)) {
                            // Whitespace-only input trims to empty and is rejected, so "   "
                            // leaves the dialog open; empty input skips the trim and is rejected
                            // the same way.
                            name = name.trim();
                        }
                        boolean acceptable = !name.isEmpty();

                        if (!acceptable){
                            return;
                        }

                        LocationInfo info = resolveLocationInfo();
                        // The name is set on the record looked up now, and refreshUi then updates
                        // the title and the home label.
                        info.setName(name);
                        refreshUi();
                        dialog.dismiss();
                    }
                });
                Context context = button.getContext();
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the soft keyboard on the name field as soon as the dialog appears.
                imm.showSoftInput(input, 0);
            }
        });

        dialog.show();
        renameDialog = dialog;
    }

    private void updateHomeSection() {
        ImageView imageView = this.findViewById(R.id.image_home);
        // A near-me icon while following the current location, a home icon otherwise.
        imageView.setImageResource(isCurrentLocationEnabled() ? R.drawable.ic_near_me_grey_24dp : R.drawable.ic_home_grey600_24dp);

        Button button = this.findViewById(R.id.change_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationSearch();
            }
        });
        button.setText(LocaleManager.get("Change"));

        Button currentButton = this.findViewById(R.id.use_current_button);
        currentButton.setText(LocaleManager.get("Use current location"));
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCurrentLocation();
            }
        });
        // The button is hidden only when the current location is in use and no hide animation is
        // running. During the animation it stays visible so the shrink can finish; the animation's
        // end then sets it to GONE.
        boolean visible = isCurrentLocationEnabled() && !isHidingView ? false : true;
        currentButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        TextView nameView = this.findViewById(R.id.name_home);
        nameView.setText(getHomeLabel());
    }

    private boolean isHidingView = false;
    /**
     * Shrinks the view's height from its measured value to 0 over 200 ms, then sets it to GONE and
     * restores the original height so it lays out at full size if shown again.
     */
    private void hideViewAnimated(final View view) {
        // Read by updateHomeSection so a refresh during the animation does not cut it short.
        isHidingView = true;
        final int initialHeight = view.getHeight();
        // Disabled while shrinking so repeated taps are ignored.
        view.setEnabled(false);
        //Smoothly animate height change
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // We apply the height directly to the view
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        //When animation completes hide the view
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isHidingView = false;
                view.setVisibility(View.GONE);
                //Set height back to previous
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialHeight;
                view.setLayoutParams(layoutParams);
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(200);
        animator.start();
    }

    private String getHomeLabel() {
        LocationInfo info = resolveLocationInfo();
        String locationLabel = info != null ? info.getName() : null;
        // With no record or no name, the label falls back to the localized "Home" plus " ?".
        if (locationLabel == null) {
            locationLabel = LocaleManager.get("Home") + " ?";
        }
        return locationLabel;
    }

    private void requestCurrentLocation() {
        locationRequestPending = true;
        // On Android M and later, without fine location permission the method asks with request
        // code 1 and stops; onPermissionResult calls it again on a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
                return;
            }
        }
        // When device location is off, the system location settings open and nothing more happens
        // here. The user has to tap again after returning, since onResume does not retry.
        if (!locationManager.isAndroidGeoLocationEnabled()) {
            try {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (ActivityNotFoundException ignore) {
            }
            return;
        }
        Button useCurrentButton = LocationPropertiesActivity.this.findViewById(R.id.use_current_button);
        // The hide starts before refreshUi so that isHidingView is already true and
        // updateHomeSection keeps the button visible while it animates.
        hideViewAnimated(useCurrentButton);
        // Geolocation is enabled before refreshUi, so resolveLocationInfo switches to the
        // geolocation id for the title, labels and the toast below.
        locationManager.setGeoLocationEnabled(true);
        locationChanged = true;
        refreshUi();
        locationRequestPending = false;
        Toast.makeText(this, LocaleManager.get("Current Location") + ": " + getHomeLabel(), Toast.LENGTH_SHORT).show();
    }
    private void openLocationSearch() {
        this.startLocationSearch("", 3);
    }

   private void startLocationSearch(String query, int requestCode) {
        Intent intent = new Intent(this, LocationSearchActivity.class);
        // Search results return through request code 3 to handleSearchResult.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("android.intent.action.SEARCH");
        intent.putExtra(SearchManager.QUERY, query);
        String locationServerUrl = YoServer.geti().locationServerUrl;
        // Without a server URL the search screen never opens, and the only trace is a log line.
        if (locationServerUrl == null) {
           Logger.log("locationServerUrl is null, skipped");
           return;
        }
        intent.putExtra("extraServerUrl", locationServerUrl);
        String language = LocaleManager.toLanguageCode(LocaleManager.getLocale());
        intent.putExtra("extraLanguage", language);
        this.startActivityForResult(intent, requestCode);
    }

    private void openLandscapeOrganizer() {
        // Sends an analytics event, then opens the organizer with every landscape id and the
        // current resolved id; the result comes back with request code 2.
        Host.getInstance().getTracker()
                .send(new HitBuilders.EventBuilder()
                        .setCategory("action")
                        .setAction("landscape_july_2017")
                        .setLabel("LocationProperties")
                        .build());
        Intent intent = new Intent();
        intent.putStringArrayListExtra("ids", Host.getInstance().getHostModel().getLandscapeCollection().getIds());
        intent.putExtra("resolvedLocationId", resolvedLocationId);
        intent.setClass(LocationPropertiesActivity.this, LandscapeOrganizerActivity.class);
        startActivityForResult(intent, 2);
    }

    private String getLandscapeTitle() {
        // Order of checks: no record or no landscape id gives "Default", a "picture." prefix gives
        // "Picture", and a known manifest gives its localized name. Anything else gives an empty
        // label.
        String title = LocaleManager.get("Default");
        LocationInfo info = resolveLocationInfo();
        String landscapeId = info != null ? info.getLandscapeId() : null;
        if (landscapeId != null) {
            if (landscapeId.indexOf("picture.") == 0) {
                title = LocaleManager.get("Picture");
            } else {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
                if (landscapeInfo != null && landscapeInfo.getManifest() != null) {
                    title = LocaleManager.get(landscapeInfo.getManifest().getName());
                } else {
                    title = "";
                    // An id starting with "http" that is not yet in the collection shows an empty
                    // label now, and a manifest load is started whose completion calls this method
                    // again.
                    if (landscapeId.startsWith("http")) {
                        if (pendingLandscapeTask != null) {
                            // Any earlier load loses its listener, so only the latest request
                            // updates the label.
                            pendingLandscapeTask.onFinishSignal.remove(landscapeLoadListener);
                            pendingLandscapeTask = null;
                        }
                        pendingLandscapeTask = LandscapeManager.geti().loadManifest(landscapeId, landscapeLoadListener);
                    }
                }
            }
        }
        return title;
    }

    protected void showSeasonDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // indexOf returns -1 when seasonId is not in SEASONS, and then no row starts checked.
        int selectedIndex = SeasonMap.SEASONS.indexOf(seasonId);
        builder.setTitle(LocaleManager.get("Override current season"));
        builder.setSingleChoiceItems(seasonItems, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selectedIndex) {
                        // The clicked row index maps directly to SEASONS, because seasonItems was
                        // built in the same order.
                        selectSeason(selectedIndex);
                        dialog.dismiss();
                    }
                }
        );
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling turns the override switch off, whether the picker was opened from the
                // switch or by tapping the season labels.
                seasonOverrideSwitch.setChecked(false);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private String seasonId = null;

    private void selectSeason(int selectedIndex) {
         // Only the in-memory seasonId and its label change; saveAndFinish stores the value.
         seasonId = SeasonMap.SEASONS.get(selectedIndex);
         seasonNameView.setText(LocaleManager.get(SeasonMap.SEASON_NAMES.get(seasonId)));
    }

    private void setSeasonViewsEnabled(boolean isSeasonOverride){
        // Only the enabled state changes. Disabled views get no clicks, so the labels open the
        // picker only while the override is on.
        seasonOverrideView.setEnabled(isSeasonOverride);
        seasonNameView.setEnabled(isSeasonOverride);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    private void saveAndFinish() {
        Intent intent = new Intent();
        String seasonId = null;
        // With the switch off, null is saved, which clears any stored override.
        if (seasonOverrideSwitch.isChecked()){
            seasonId = this.seasonId;
        }
        LocationInfo info = resolveLocationInfo();
        // In current-location mode the season goes on geoLocationInfo; otherwise it goes on the
        // record, which is applied at once.
        if (isCurrentLocationEnabled()) {
            geoLocationInfo.setSeasonId(seasonId);
        } else if (info != null) {
            info.setSeasonId(seasonId);
            info.apply();
        }
        intent.putExtra("id", locationId);
        // True only for the home screen after a search result or a switch to the current location.
        intent.putExtra("exta_location_changed", locationChanged && isHome);
        locationManager.invalidate();
        locationManager.apply();
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    private void deleteAndFinish() {
        // Nothing is removed here; the caller receives the id with isDeleted set to true.
        Intent intent = new Intent();
        intent.putExtra("id", locationId);
        intent.putExtra("isDeleted", true);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 2 and 3 match the startActivityForResult calls in this activity; other codes are
        // ignored.
        switch (requestCode) {
            case 2:
                handleLandscapeResult(resultCode, data);
                break;
            case 3:
                handleSearchResult(resultCode, data);
                break;
        }
    }

    private void handleSearchResult(int resultCode, Intent data) {
        // A cancelled search or a missing result changes nothing.
        if (data == null || resultCode != RESULT_OK) return;
        locationId = data.getStringExtra("extraLocationId");
        // The returned id is used as is, without locationManager.resolveId.
        resolvedLocationId = locationId;
        locationChanged = true;
        if (isHome) {
            // For home, choosing a searched place turns geolocation off before the home id is set,
            // so later lookups use the searched id.
            locationManager.setGeoLocationEnabled(false);
            locationManager.setHomeId(locationId, true);
            locationManager.setHomeId(locationId);
        }
        refreshUi();
    }

    private void refreshUi() {
        // Rebuilds the menu so the rename item follows whether a record now resolves.
        this.invalidateOptionsMenu();
        setTitle(getTitleText());

        findViewById(R.id.landscape_label).setOnClickListener(landscapeClickListener);

        landscapeTitleView = findViewById(R.id.landscape_title);
        landscapeTitleView.setText(LocaleManager.get("Landscape"));

        landscapeNameView = findViewById(R.id.landscape_name);
        landscapeNameView.setText(getLandscapeTitle());
        LocationInfo info = resolveLocationInfo();
        boolean hasSeasonOverride = false;

        // The season override controls appear only in debug builds with a resolved record.
        boolean showAdvanced = Logger.isDebug && (info != null);
        TextView titleAdvanced = findViewById(R.id.advancedCaption);
        titleAdvanced.setText(LocaleManager.get("Advanced"));
        titleAdvanced.setVisibility(showAdvanced ? View.VISIBLE : View.GONE);
        findViewById(R.id.season_override).setVisibility(showAdvanced ? View.VISIBLE : View.GONE);

        seasonOverrideView = findViewById(R.id.title_season_override);
        seasonOverrideView.setText(LocaleManager.get("Override current season"));
        seasonOverrideView.setOnClickListener(seasonClickListener);

        String locationSeason;
        if (isCurrentLocationEnabled()) {
            locationSeason = geoLocationInfo.getSeasonId();
        } else {
            // With no record, the season defaults to summer; because that value is non-null, the
            // override switch then starts on.
            locationSeason = info != null ? info.getSeasonId() : SeasonMap.SEASON_SUMMER;
        }
        seasonId = locationSeason;
        // A location with no stored season shows winter, and the switch starts off.
        if (seasonId == null) seasonId = SeasonMap.SEASON_WINTER;
        String seasonName = SeasonMap.SEASON_NAMES.get(seasonId);

        TextView seasonNameLabel = findViewById(R.id.season_name);
        seasonNameLabel.setOnClickListener(seasonClickListener);
        seasonNameView = seasonNameLabel;
        seasonNameLabel.setVisibility(seasonName != null ? View.VISIBLE : View.GONE);
        if (seasonName != null) {
            seasonNameLabel.setText(LocaleManager.get(seasonName));
        }
        // The switch starts on only when a season is stored and the screen is not following the
        // current location. In current-location mode it starts off even if geoLocationInfo has a
        // season.
        hasSeasonOverride = locationSeason != null && !isCurrentLocationEnabled();

        seasonOverrideSwitch = findViewById(R.id.switch_geo_location);
        // The listener is detached, so setChecked below cannot open the override confirmation.
        seasonOverrideSwitch.setOnCheckedChangeListener(null);
        seasonOverrideSwitch.setChecked(hasSeasonOverride);
        seasonOverrideSwitch.setOnCheckedChangeListener(seasonOverrideSwitchListener);
        setSeasonViewsEnabled(hasSeasonOverride);

        // Rebuilt on each refresh so the labels follow the current locale.
        seasonItems = new String[SeasonMap.SEASONS.size()];
        for(int i = 0; i < SeasonMap.SEASONS.size(); i++) {
            String id = SeasonMap.SEASONS.get(i);
            seasonItems[i] = LocaleManager.get(SeasonMap.SEASON_NAMES.get(id));
        }

        // The normalized location id is shown only in developer or test mode; a record without an
        // id stops the activity with an exception.
        boolean devMode = Logger.isDeveloperMode || Logger.isTestMode;
        findViewById(R.id.locationIdBlock).setVisibility(devMode ? View.VISIBLE : View.GONE);
        if (devMode && (info != null)) {

            TextView titleId = this.findViewById(R.id.locationIdLabel);
            titleId.setText(LocaleManager.get("Location ID") + ": ");
            TextView labelId = this.findViewById(R.id.locationId);
            String locationId = info.getId();
            if (locationId == null) {
                throw new RuntimeException("locationId is null, resolvedInfo...\n" + info + ", myResolvedId=" + resolvedLocationId);
            }
            String id = LocationUtil.normalizeId(locationId);
            labelId.setText(id);
            labelId.setVisibility(devMode ? View.VISIBLE : View.GONE);

        }
        updateHomeSection();
    }

    private String getTitleText() {
        LocationInfo info = resolveLocationInfo();
        // Priority: "Current Location" in geolocation mode, then "Home" for the home screen, then
        // the record's name, then "?".
        return isCurrentLocationEnabled() ? LocaleManager.get("Current Location") : isHome ? LocaleManager.get("Home") : info != null ? info.getName() : "?";
    }

    private boolean isCurrentLocationEnabled() {
        // Geolocation mode applies only to the home screen; for other locations the manager's
        // setting is ignored.
        return isHome && locationManager.isGeoLocationEnabled();
    }

    public static Intent createIntent(Context context, String id) {
        // Rejects both null and empty ids. The extra_is_home and canDelete extras are not set, so
        // both read as false.
        if (TextUtils.isEmpty(id)) throw new RuntimeException("locationId can't be null");
        Intent intent = new Intent(context, LocationPropertiesActivity.class);
        intent.putExtra("id", id);
        return intent;
    }

    private void handleLandscapeResult(int resultCode, Intent data) {
        // The result code is not checked; any result carrying selectedLandscapeId is applied to
        // the resolved record, and the label is refreshed.
        if (data != null) {
            String selectedLandscapeId = data.getStringExtra("selectedLandscapeId");
            if (selectedLandscapeId != null) {
                LocationInfo info = resolveLocationInfo();
                if (info != null) {
                    info.setLandscapeId(selectedLandscapeId);
                }
                landscapeNameView.setText(getLandscapeTitle());
            }
        }
    }
}
