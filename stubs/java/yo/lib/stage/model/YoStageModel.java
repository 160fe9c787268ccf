// Stand-in for the renderer's stage model: it holds the moment model (the real one) the stage shows.
package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModel;

public class YoStageModel {
    public MomentModel momentModel;

    public YoStageModel(MomentModel momentModel) {
        this.momentModel = momentModel;
    }
}
