package yo.host.ui.landscape;

import android.os.Bundle;

/**
 * What the organizer is opened for: the location and its landscape; readOnly leaves out the
 * actions that change the user's own landscapes.
 */
public class LandscapeSource {
    public String landscapeId;
    public String locationId;
    public boolean readOnly;

    /**
     * Reads the extras "landscapeId", "locationId" and "readOnly".
     */
    public static LandscapeSource fromBundle(Bundle bundle) {
        LandscapeSource source = new LandscapeSource();
        source.landscapeId = bundle.getString("landscapeId");
        source.locationId = bundle.getString("locationId");
        source.readOnly = bundle.getBoolean("readOnly");
        return source;
    }

    public String getSelectedLandscapeId() {
        return landscapeId;
    }
}
