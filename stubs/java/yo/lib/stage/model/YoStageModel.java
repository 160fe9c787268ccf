// Stand-in for the renderer's stage model: it holds the moment model (the real one) the stage shows, and the egg hunt's state.
package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModel;

public class YoStageModel {
    public MomentModel momentModel;
    public final EggHuntModel eggHuntModel = new EggHuntModel();

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    /**
     * The holiday features are always on.
     */
    public boolean haveFun() {
        return true;
    }

    public static class EggHuntModel {
        public boolean welcomeSeen;
    }
}
