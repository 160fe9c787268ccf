/*
 * Picks the tablet UI for large or special screens and the phone UI otherwise, and runs a UiLoader
 * for it as this task's child. When this task finishes, a cancelled loader marks the task itself
 * cancelled. The result is read through getLoadResult.
 */
package yo.host;

import rs.lib.ScreenInfo;
import rs.lib.display.Stage;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.ui.LoadResult;
import rs.lib.ui.UiLoader;

public class UiPreloadTask extends Task {
	private Stage stage;
	private UiLoader uiLoadTask;

	public UiPreloadTask(Stage stage) {
		this.stage = stage;
	}

	@Override
	protected void doInit() {
		setName("uiPreload");
		
		String uiType;
		if (ScreenInfo.isLargeScreen || ScreenInfo.isSpecial)
			uiType = "tablet";
		else
			uiType = "phone";
		
		uiLoadTask = new UiLoader(stage, "ui/" + uiType + "/ui");
		uiLoadTask.uiDpiId = ScreenInfo.uiDpiId;
		
		// dpi id 5 is loaded with the resources of id 4, scaled by the density ratio
		if (uiLoadTask.uiDpiId == 5) {
            uiLoadTask.uiDpiId = 4;
            uiLoadTask.densityScale = ScreenInfo.getDensityScale(5) / ScreenInfo.getDensityScale(4);
        }
		
		add(uiLoadTask);

	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (uiLoadTask.isCancelled()) {
			// Carries the loader's cancellation over to this task.
			myIsCancelled = true;
		}
		else if (e.getTask().isCancelled()) {
		}
	}
	
	public void releaseLoadTask() {
		uiLoadTask = null;
	}
	
	/**
	 * Valid only before releaseLoadTask, which drops the loader.
	 */
	public LoadResult getLoadResult() {
		return uiLoadTask.getResult();
	}
}
