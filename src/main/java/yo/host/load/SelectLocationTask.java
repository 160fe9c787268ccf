/*
 * Switches the stage to a location. It hides the stage at start and points the moment model's
 * location at the new id. It then loads current weather when online, and a new landscape when it
 * differs from the one shown. When the location's info is not yet in the collection, a server info
 * load runs first, and the rest happens only after that load succeeds. On finish, unless
 * cancelled, the stage is shown again and any loaded landscape is selected.
 */
package yo.host.load;

import rs.lib.Engine;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.ObjectUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskLink;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

public class SelectLocationTask extends Task {
	private YoStage stage;
	private String locationId;
	private ServerLocationInfoLoadTask locationInfoTask;
	private LandscapeLoadTask landscapeTask;
	private String landscapeIdOverride;
	
	public SelectLocationTask(YoStage stage, String locationId) {
		this.stage = stage;
		this.locationId = locationId;
		// Lets the user cancel the whole switch.
		this.userCanCancel = true;
	}

	@Override
	protected void doInit() {
		super.doInit();

		LocationManager lm = Host.getInstance().getHostModel().getLocationManager();
		final String resolvedId = lm.resolveId(locationId);
		LocationInfoCollection collection = LocationInfoCollection.geti();
		// With cached info the child tasks are added during init; otherwise the info request is
		// added, and the rest follows once it has loaded.
		if (collection.get(resolvedId) != null) {
			applyLocation();
		} else {
			ServerLocationInfoRequest req = new ServerLocationInfoRequest(resolvedId);
			locationInfoTask = new ServerLocationInfoLoadTask(req, lm);
			locationInfoTask.onFinishSignal.add(locationInfoListener);
			add(new TaskLink(locationInfoTask), true);
		}
	}
	
	@Override
	protected void doStart() {
		// Hidden before the child tasks run; doFinish shows it again.
		stage.setVisible(false);
		super.doStart();
	}
	
	private void applyLocation() {
		MomentModel momentModel = stage.getModel().momentModel;
		Location location = momentModel.location;
		// The id is set as given, not the resolved one.
		location.setId(locationId);
		momentModel.apply();

		if (Engine.getInstance().isOnline()) {
			WeatherRequest weatherRequest = location.weather.current.createLoadRequest();
			WeatherTask weatherTask = new WeatherTask(weatherRequest);
			weatherTask.setName(weatherTask.getName() + " from onLocationInfoKnown.SelectLocationTask");
			// The weather load is held to 2000 ms and not retried after an error, so a slow or
			// failing weather request ends quickly.
			weatherTask.setTimeoutMs(2000);
			weatherTask.userCanRetryAfterError = false;
			add(new TaskLink(weatherTask), true);
		}

		landscapeTask = createLandscapeTask();
		if (landscapeTask != null) {
			// The current landscape is closed only when a different one will be loaded.
			stage.closeLandscape();
			add(landscapeTask, true);
		}
	}
	
	private LandscapeLoadTask createLandscapeTask() {
		HostModel model = Host.getInstance().getHostModel();
		String landscapeId = landscapeIdOverride;
		// An override from setLandscapeIdOverride takes precedence over the model's choice for the
		// location.
		if (landscapeId == null) landscapeId = model.findLandscapeId(locationId);
		// Returns null when the wanted landscape is already shown, so nothing is closed or loaded.
		if (ObjectUtil.equal(stage.getLandscape().info.getId(), landscapeId)) {
			return null;
		}
		
		return LandscapeLoadTaskFactory.build(stage, landscapeId);
	}
	
	private EventListener locationInfoListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			ServerLocationInfoLoadTask task = locationInfoTask;
			// The field is cleared and the listener detached, so this runs once per info load.
			locationInfoTask = null;
			task.onFinishSignal.remove(this);
			if (task.isCancelled()) return;
			// On cancel or error no weather or landscape task is added, and the location is never
			// applied.
			if (task.getError() != null) {
				return;
			}
			
			applyLocation();
		}
	};
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (!this.isCancelled()) {
			stage.setVisible(true);
			// The stage is shown even after an error, as long as the task was not cancelled; a
			// loaded landscape is selected together with its own load error.
			if (getError() == null && landscapeTask != null) {
				stage.selectLandscape(landscapeTask.landscape, landscapeTask.getError());
			}
		}
	}
	
	public String getLocationId() {
		return locationId;
	}

	/**
	 * The id is read when the location is applied, which happens during init when the info is
	 * cached, so set it before init to be sure it is used.
	 */
	public void setLandscapeIdOverride(String landscapeId) {
		this.landscapeIdOverride = landscapeId;
	}
}
