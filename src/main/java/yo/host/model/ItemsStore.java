package yo.host.model;

import java.util.Map;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The landscapes the locations show, by id. When landscape files move, putInfoMap points the
 * locations that showed an old file at its new one.
 */
public class ItemsStore {
    /**
     * map: old landscape id to new; on the main thread.
     */
    public void putInfoMap(Map<String, String> map) {
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            String id = map.get(info.getLandscapeId());
            if (id != null) {
                info.setLandscapeId(id);
                info.apply();
            }
        }
    }
}
