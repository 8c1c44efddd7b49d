package yo.lib.gl.stage.landscape;

import java.util.HashMap;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * The LandscapeInfo of each known landscape, by landscape id. apply() tells onChange listeners
 * that infos were changed and applied.
 */
public final class LandscapeInfoCollection {
    private static final LandscapeInfoCollection instance = new LandscapeInfoCollection();

    public final Signal<Event> onChange = new Signal<>();
    private final HashMap<String, LandscapeInfo> map = new HashMap<>();

    private LandscapeInfoCollection() {
    }

    public static LandscapeInfoCollection geti() {
        return instance;
    }

    /**
     * Null when the id is unknown.
     */
    public LandscapeInfo get(String id) {
        return map.get(id);
    }

    public void put(LandscapeInfo info) {
        map.put(info.getId(), info);
    }

    public void apply() {
        onChange.dispatch(null);
    }
}
