// Stand-in for the renderer's sky-only landscape: the class of the stage's stub landscape.
package yo.lib.stage.landscape;

public class SkyLandscape extends Landscape {
}
