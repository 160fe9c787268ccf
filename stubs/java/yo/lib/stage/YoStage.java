// Stand-in for the renderer's stage: it holds its model and the landscape it shows, and draws nothing.
package yo.lib.stage;

import rs.lib.Logger;
import rs.lib.RsError;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.model.YoStageModel;

/**
 * With no landscape selected the stage shows its stub, the sky landscape; a failed load leaves
 * it showing what it did.
 */
public class YoStage {
    private final YoStageModel myModel;
    private final Landscape myStubLandscape = new SkyLandscape();
    private Landscape myLandscape;
    private boolean myIsVisible = true;

    public YoStage(YoStageModel model) {
        myModel = model;
        myStubLandscape.init(this, LandscapeInfoCollection.geti().get(LandscapeInfoCollection.SKY_ID));
        myLandscape = myStubLandscape;
    }

    public YoStageModel getModel() {
        return myModel;
    }

    public void setVisible(boolean visible) {
        myIsVisible = visible;
    }

    public Landscape getStubLandscape() {
        return myStubLandscape;
    }

    public Landscape getLandscape() {
        return myLandscape;
    }

    /**
     * Disposes the landscape shown, unless it is the stub, and shows the stub.
     */
    public void closeLandscape() {
        if (myLandscape != myStubLandscape) myLandscape.dispose();
        myLandscape = myStubLandscape;
    }

    /**
     * After a load error the stage keeps what it shows; a null landscape leaves the stub shown.
     */
    public void selectLandscape(Landscape landscape, RsError error) {
        if (error != null) {
            Logger.log("YoStage.selectLandscape(), load error=" + error);
            return;
        }
        if (landscape == null) landscape = myStubLandscape;
        if (myLandscape != landscape) closeLandscape();
        myLandscape = landscape;
    }
}
