package yo.host;

import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;

/**
 * The home screen: the home location, and the landscape shown for it.
 */
public class Home {
    private final HostModel model;

    Home(HostModel model) {
        this.model = model;
    }

    /**
     * The landscape of the home location. A location that takes its landscape from the server
     * ("#global", or none set) shows the server's photo landscape for it.
     */
    public HostLandscape getLandscape() {
        Location location = model.getHomeLocation();
        LocationInfo info = location == null ? null : location.getInfo();
        if (info == null) {
            return new HostLandscape(null, null, false);
        }
        String id = info.findLandscapeId();
        String photoId = info.getServerInfo().findLandscapeId();
        return new HostLandscape(id, photoId, id == null || id.startsWith("#"));
    }
}
