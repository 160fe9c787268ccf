/*
 * Decides which single onboarding or promotional guide to show when showNextGuide is called. It
 * walks a fixed priority ladder of location state, preferences and offer schedules, and starts the
 * first guide whose conditions hold. The chosen guide is held in myCurrentGuide, the one slot that
 * every start path writes and every finish listener clears. The first stages (location search,
 * welcome, inspector tutorial) are chained: each finish listener disposes its guide and starts the
 * next stage itself, re-checking the same preferences, so one call can run them in sequence. Most
 * later guides go through startGuide, and the class also builds the alert dialogs that guides and
 * the activity open.
 */
package yo.app.activity.guide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.RsFlags;
import rs.lib.Engine;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ThrowableUtil;

import yo.app.AppController;
import yo.app.R;
import yo.app.activity.LandscapeInfo2;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.options.HostPreferences;
import yo.host.model.options.OfferPreferences;
import yo.host.model.options.OfferState;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.model.YoStageModel;

public class GuideManager {
	/**
	 * The one guide this manager tracks, or null when none is running. showNextGuide, startGuide
	 * and the chain listeners write it, and the finish listeners and destroy clear it.
	 */
	private Guide myCurrentGuide;
	private final MainActivity myActivity;

	public GuideManager(MainActivity activity) {
		myActivity = activity;
	}

	/**
	 * Shows the next pending guide, if any.
	 */
	@MainThread
	public void showNextGuide() {
		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();

		// With no home location nothing else can run, so the location search comes first. Its
		// listener may chain straight into the welcome guide.
		if(lm.getHomeId() == null){
			myCurrentGuide = new InitialLocationSearchGuide(this);
			myCurrentGuide.onFinish.add(initialSearchListener);
			myCurrentGuide.start();
			return;
		}
		
		if(RsFlags.isHouseMode){
			// no guides in this mode
		}
		else if(!HostPreferences.isWelcomeSeen()){
			myCurrentGuide = new WelcomeGuide(this);
			myCurrentGuide.onFinish.add(welcomeGuideListener);
			myCurrentGuide.start();
		}
		else if(!HostPreferences.isDescriptionSeen() && !OfferState.isActive()){
			myCurrentGuide = new WaitForStageGuide(this);
			myCurrentGuide.onFinish.add(inspectorTutorialListener);
			myCurrentGuide.start();
		}
		else {
			
			YoStageModel stageModel = myActivity.getApp().getView().screen.stage.getModel();

			// The egg hunt welcome is assigned and started directly rather than through
			// startGuide.
			if(stageModel.momentModel.day.isNotableDate(MomentModel.Day.EASTER) && stageModel.haveFun() && !stageModel.eggHuntModel.welcomeSeen) {
				myCurrentGuide = new EggHuntWelcomeGuide(this);
				myCurrentGuide.start();
			}
			else if(lm.findLandscapesThatRequireNotification(lm.getHomeId()).length != 0) {
				startGuide(new NewLandscapesGuide(this));
			}
			else if(!HostPreferences.isFeatureSuggestSeen() && !HostPreferences.isMoment3dTutorialSeen()) {
				startGuide(new LandscapeCollectionGuide(this));
			}
			else {

				// Every call that reaches this branch reports the storage location to analytics,
				// whether or not the warning is shown.
				boolean isAppOnExternalPartition = myActivity.isOnExternalStorage();
				HitBuilders.EventBuilder e = new HitBuilders.EventBuilder()
					.setCategory("externalStorage")
					.setAction(Boolean.toString(isAppOnExternalPartition));
				Host.getInstance().getTracker().send(e.build());
				// The warning stays enabled until the user confirms the dialog with its checkbox
				// unchecked.
				if(HostPreferences.isExternalStorageWarningEnabled() && isAppOnExternalPartition){
					startGuide(new ExternalStorageGuide(this));
				}
				else if(!(HostPreferences.isRateSuggestedAfterUpdate() && HostPreferences.isRateSeen() || HostPreferences.getUsageCount() < 2)){
					startGuide(new ShowSettingsGuide(this));
				}
				else {
					// All four gates must pass before the usage threshold is compared. Below the
					// threshold, control falls through to the landscape offer instead of
					// returning.
					if(!HostModel.isFullVersion && !OfferPreferences.isFreeTrialSeen() && !HostPreferences.isAdSuggestionSeen() && HostModel.canShowOffers()){
						if(HostPreferences.getUsageCount() >= OfferPreferences.getFreeTrialThreshold()){
							startGuide(new ResetSettingsGuide(this));
							return;
						}
					}

					// The offered landscape comes from a static field on MainActivity and must be
					// non-null here. It is offered while unseen and while the global offer count
					// is below its showLimit.
					LandscapeInfo2 li = MainActivity.offeredLandscape;
					if(!HostPreferences.isLandscapeSeen(li.id) && HostPreferences.getOfferCount() < li.showLimit){
						startGuide(new LandscapeOfferGuide(this, li));
					}
					else {
						SunRiseSetTime time = myActivity.getModel().getMomentModel().day.getSunRiseSetTime();
                        Date current = new Date();
                        // Date.getHours gives the whole local hour (0 to 23). Day time is
                        // therefore an hour more than one hour after sunrise and less than one
                        // hour before sunset. Example: rise 6.5 and set 20.0 accept hours 8
                        // through 18.
                        float hours = current.getHours();
                        boolean isDayTime = (hours > time.getRiseHour() + 1.0 && hours < time.getSetHour() - 1.0);

						// This value is read once and gates both the reminder and the sale below.
						// Once it is set, neither can start from this method.
						boolean haveTryYoWindowView = HostPreferences.isTryYoWindowViewSeen();
						if(!haveTryYoWindowView){
							// A value of -1 is treated as not scheduled. Any other value is the
							// usage count to wait for.
							long time2reminder = OfferPreferences.getNextTime(OfferPreferences.REMINDER);
							if(time2reminder != -1  && HostPreferences.getUsageCount() >= time2reminder && isDayTime){
								startGuide(new ReminderGuide(this));
								return;
							}
						}
						
						// A positive discount_percent from the app controller marks a running
						// sale.
						boolean isSale = Host.getInstance().getAppController().getLong("discount_percent") > 0;
						if(isSale){
							Date now = new Date();
						    Date saleDate = OfferPreferences.getSaleDate();
		                    // The 30L keeps the product in long arithmetic, because 30*24*3600000
		                    // is 2,592,000,000 ms, which is above Integer.MAX_VALUE. A null date,
		                    // or one more than 30 days old, counts as a new sale.
		                    boolean isResetSales = saleDate == null || ((saleDate.getTime() + 30L * 24 * 3600000) < now.getTime());
		                    if(isResetSales){
		                    	// a new sale restarts the offer schedule
		                    	OfferPreferences.setSaleDate(now);
		                    	// Setting next time to 0 makes the sale due at any usage count,
		                    	// and SaleGuide reads that 0 to tag its events as the first
		                    	// showing. Interval 4 is the starting spacing, which each skip
		                    	// with the reminder checked doubles.
		                    	OfferPreferences.setNextTime(OfferPreferences.SALE, 0);
		                    	OfferPreferences.setInterval(OfferPreferences.SALE, 4);
		                    }
		                    if(!haveTryYoWindowView){
	                            long time2sale = OfferPreferences.getNextTime(OfferPreferences.SALE);
	                            // SaleGuide sets this to -1 when it opens. After that, only a
	                            // cancel with the reminder box checked, or a new sale, makes it
	                            // due again.
	                            if(time2sale != -1  && HostPreferences.getUsageCount() >= time2sale) {
	                                Guide g = new SaleGuide(this);
	                                startGuide(g);
	                            }
		                    }
						}
					}

				}
			}
		}

	}

	/**
	 * Handles the finish of the location search guide. It reads the cancelled flag before dispose
	 * and before nulling the slot. A cancelled search ends the chain; otherwise the welcome guide
	 * follows, unless house mode is on or the welcome was already seen.
	 */
	private EventListener initialSearchListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			Logger.log("onInitialLocationSearchGuideFinish(), cancelled=" + myCurrentGuide.isCancelled());
			boolean cancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;

			if(cancelled) return;
			
			if(RsFlags.isHouseMode) return;
			if(HostPreferences.isWelcomeSeen()) return;

			WelcomeGuide g = new WelcomeGuide(GuideManager.this);
			g.isAfterLocationSearch = true;
			myCurrentGuide = g;
			myCurrentGuide.onFinish.add(welcomeGuideListener);
			myCurrentGuide.start();
		}
		
	};

	/**
	 * This is the second link of the chain. After a welcome that was not cancelled, it starts
	 * WaitForStageGuide under the same description-seen and active-offer checks as showNextGuide.
	 */
	private EventListener welcomeGuideListener = new EventListener() {
		@Override
		public void onEvent(Event e){
			boolean cancelled = myCurrentGuide.isCancelled();
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			if(cancelled) return;
			if(HostPreferences.isDescriptionSeen()) return;
			if(OfferState.isActive()) return;
			
			myCurrentGuide = new WaitForStageGuide(GuideManager.this);
			myCurrentGuide.onFinish.add(inspectorTutorialListener);
			myCurrentGuide.start();
		}
	};
	
	/**
	 * This is the last link of the chain, and unlike the others it does not check cancellation. It
	 * starts LandscapeCollectionGuide whenever both feature flags are unset, and attaches no
	 * finish listener to it.
	 */
	private EventListener inspectorTutorialListener = new EventListener() {
		@Override
		public void onEvent (Event e){
			// A null here means the guide was already cleared, for example by destroy or by
			// startGuide replacing it.
			if(myCurrentGuide == null){
				Logger.error("Inspector tutorial was interrupted");
				return;
			}
			myCurrentGuide.dispose();
			myCurrentGuide = null;
			
			if(HostPreferences.isFeatureSuggestSeen()) return;
			if(HostPreferences.isMoment3dTutorialSeen()) return;
			
			myCurrentGuide = new LandscapeCollectionGuide(GuideManager.this);
			myCurrentGuide.start();
		}
	};
	
	/**
	 * Attached by startGuide so that a finished guide frees the slot for the next one.
	 */
	private EventListener guideClearListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myCurrentGuide = null;
		}
	};
	
	private boolean myIsDestroyRequested = false;
	
	/**
	 * Disposes and drops any running guide, and flags the manager as destroyed.
	 */
	public void destroy() {
		myIsDestroyRequested = true;
		if(myCurrentGuide != null){
			myCurrentGuide.dispose();
			myCurrentGuide = null;
		}
	}
	
	public MainActivity getActivity() {
		return myActivity;
	}
	

	/**
	 * These inner steps reach the activity through the outer myActivity. Each calls finish
	 * immediately after its action instead of waiting for user input.
	 */
	private class ShowSettingsGuide extends GuideStep {
		public ShowSettingsGuide(GuideManager manager) {
			super(manager);
		}

		@Override
		protected void performAction() {
			myActivity.showSettings();
			finish();
		}
	}

	private class ExternalStorageGuide extends GuideStep {
		public ExternalStorageGuide(GuideManager manager) {
			super(manager);
		}

		@Override
		protected void performAction() {
			showExternalStorageWarning();
			finish();
		}
	}

	/**
	 * Opens the offer controller. showNextGuide picks this step once the usage count reaches the
	 * free-trial threshold.
	 */
	private class ResetSettingsGuide extends GuideStep {

		public ResetSettingsGuide(GuideManager manager) {
			super(manager);
		}

		@Override
		protected void performAction() {
			myActivity.getOfferController().open(false);
			finish();
		}
		
	}

	/**
	 * Runs the inspector tutorial on the app thread and finishes on the main thread once that
	 * tutorial ends.
	 */
	private class WaitForStageGuide extends GuideStep {
		// finishes the guide when the inspector tutorial is over
		private EventListener tutorialListener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				if(isFinished()) return;
				// The listener removes itself first. Finishing is then posted to the main thread
				// and re-checked there, because the step may complete or finish in between.
				getApp().getTutorialController().getInspectorTutorial().onFinish.remove(this);
				Engine.getInstance().mainThread.post(new Runnable() {
					@Override
					public void run() {
						if(!isComplete && !isFinished()) {
							finish();
						}
					}
				});
			}
		};

		public WaitForStageGuide(GuideManager manager) {
			super(manager);
		}

		@Override
		protected void performAction() {
			// The tutorial is started on the app thread. The isFinished check covers a stop that
			// happens before this post runs.
			getApp().thread.post(new Runnable() {
				@Override
				public void run() {
					if(isFinished()) return;
					InspectorTutorial tutorial = getApp().getTutorialController().getInspectorTutorial();
					tutorial.onFinish.add(tutorialListener);
					tutorial.start();
				}
			});
		}

		@Override
		protected void doStop() {
			// Detaches from the tutorial if the step stops before the tutorial finishes, so a
			// later tutorial finish does not call into this step.
			getApp().getTutorialController().getInspectorTutorial().onFinish.remove(tutorialListener);
		}
	}

	/**
	 * The checkbox starts checked, and OK stores its state as the warning-enabled preference, so
	 * unchecking it suppresses future warnings. Cancelling leaves the preference unchanged.
	 */
	private void showExternalStorageWarning () {
		View view = View.inflate(myActivity.getActivity(), R.layout.alert_check_box, null);
		final CheckBox checkBox = view.findViewById(R.id.alert_checkbox);
		checkBox.setChecked(true);
		checkBox.setText(LocaleManager.get("Show again"));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity.getActivity());
		String title = LocaleManager.get("YoWindow installed on an external storage.");
		String message = LocaleManager.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card).");
		dialogBuilder.setMessage(message)
		.setView(view)
		.setCancelable(true)
		.setTitle(title)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				boolean checked = checkBox.isChecked();
				HostPreferences.setExternalStorageWarningEnabled(checked);
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Keeps at most one tracked guide: a guide still in the slot is cancelled and replaced, not
	 * queued. The clear listener empties the slot when the new guide finishes.
	 */
	public void startGuide(Guide g){
		if(myCurrentGuide != null){
			Logger.error("startGuide(), myCurrentGuide is not null, value=" + myCurrentGuide + ", cancelled");
			myCurrentGuide.cancel();
		}
		myCurrentGuide = g;
		myCurrentGuide.onFinish.add(guideClearListener);
		myCurrentGuide.start();
	}

	/**
	 * The changelog text becomes the title and a fixed localized line becomes the message. The
	 * Update button hands off to the activity's update page.
	 */
	public void showUpdateDialog(String changelog) {
		String message = LocaleManager.get("You need to update YoWindow");
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity.getActivity());
		dialogBuilder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
				.setTitle(changelog).setPositiveButton(LocaleManager.get("Update"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						myActivity.openUpdatePage();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = dialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Logs the offer with the landscape id, then shows the rich dialog. onDismiss is passed
	 * through to run when that dialog closes.
	 */
	public void showLandscapeOffer (LandscapeInfo2 info, Runnable onDismiss){
		Host host = Host.getInstance();
		HitBuilders.EventBuilder e = new HitBuilders.EventBuilder()
				.setCategory("offers")
				.setAction("new landscape id=" + info.id);
		host.getTracker().send(e.build());

		String name = LocaleManager.get("New landscape") + " - " + LocaleManager.get("Americana");
		openRichLandscapeOffer(name, info.id, info.imageId, onDismiss);
	}
	
	/**
	 * Both the Open button and a tap on the image post selectLandscape to the app controller
	 * thread instead of calling it directly.
	 */
	private Dialog openRichLandscapeOffer(String name, final String landscapeId, int imageId, final Runnable onDismiss) {
	    final AlertDialog.Builder builder;
	    try{
	        builder = new AlertDialog.Builder(myActivity.getActivity());
	    }
	    catch(NullPointerException ne){
	        throw new RuntimeException("openRichLandscapeOffer(), myIsDestroyRequested=" + myActivity.isDestroyRequested() +  ", caused by...\n" + ThrowableUtil.getStackTrace(ne));
	    }

		LayoutInflater inflater = LayoutInflater.from(myActivity.getActivity());
		View view = inflater.inflate(R.layout.new_feature_dialog_layout, null);
		builder.setView(view).setTitle(name).setCancelable(true).setPositiveButton(LocaleManager.get("Open"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final AppController controller = myActivity.getApp();
                controller.thread.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.selectLandscape(landscapeId, false);
                    }
                });
			}
		});
		// The dialog is created before the image listener is set, because that listener dismisses
		// it. The positive button dismisses the dialog by itself.
		final Dialog dialog = builder.create();

		ImageView imageView = view.findViewById(R.id.image);
		Drawable drawable = ResourcesCompat.getDrawable(myActivity.getResources(), imageId, null);
		imageView.setImageDrawable(drawable);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                final AppController controller = myActivity.getApp();
                controller.thread.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.selectLandscape(landscapeId, false);
                    }
                });
				dialog.dismiss();
			}
		});

		// Button, image and cancel closes all end in dismissal, so the caller's callback runs
		// whichever way the dialog ends.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(onDismiss != null) onDismiss.run();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * A plain alert with the app icon. Open posts selection of the given landscape to the app
	 * controller thread.
	 */
	public void showLandscapeMessage(String title, String message, final String landscapeId) {
	
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity.getActivity());
		dialogBuilder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
				.setPositiveButton(LocaleManager.get("Open"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final AppController controller = myActivity.getApp();
                        controller.thread.post(new Runnable() {
                            @Override
                            public void run() {
                                controller.selectLandscape(landscapeId, false);
                            }
                        });
					}
				});

		// create alert dialog
		AlertDialog alertDialog = dialogBuilder.create();

		// show it
		alertDialog.show();

	}

	public Guide getCurrentGuide() {
		return myCurrentGuide;
	}
}
