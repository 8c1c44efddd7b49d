package yo.lib.gl.stage.landscape.parts;

import rs.lib.util.GeneralUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A part whose content depends on the season: the stage model's season of the day, or
 * debugSeasonId when that is set. mySeasonId is the season it shows; when the stage model's day
 * changes to another season, doPossibleSeasonChange() runs. assetsDir, when set, replaces the
 * landscape's folder of files; groupName names the landscapes that share them.
 */
public abstract class SeasonBook extends LandscapePart {
    protected String mySeasonId;
    public String assetsDir;
    protected final String groupName;
    private String debugSeasonId;

    public SeasonBook(String path, String groupName) {
        super(path);
        this.groupName = groupName;
    }

    public SeasonBook(String path) {
        this(path, null);
    }

    public String getDebugSeasonId() {
        return debugSeasonId;
    }

    public void setDebugSeasonId(String value) {
        debugSeasonId = value;
    }

    public String resolveSeasonId() {
        if (debugSeasonId != null) {
            return debugSeasonId;
        }
        return getStageModel().getDay().getSeasonId();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if ((delta.all || delta.day) && !GeneralUtil.equalsNullSafe(mySeasonId, resolveSeasonId())) {
            doPossibleSeasonChange();
        }
    }

    protected void doPossibleSeasonChange() {
    }
}
