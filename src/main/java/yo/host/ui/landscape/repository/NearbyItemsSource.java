/*
 * Turns the server landscape list of the location set by setLocationId() into "near"
 * LandscapeItems. Their ids and thumbnails are URLs that LandscapeServer builds from each short
 * id.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.List;

import yo.host.ui.landscape.holders.LandscapeItem;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

/**
 * The photo landscapes that the server gives for the location, in the "near" category.
 */
public class NearbyItemsSource {
    private String locationId;

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public List<LandscapeItem> getItems() {
        List<LandscapeItem> items = new ArrayList<>();
        // No location id, a location missing from LocationInfoCollection, or a null server list
        // each give an empty list; the result is never null.
        LocationInfo info = locationId == null ? null : LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo.LandscapeItem[] landscapes = info == null ? null : info.getServerInfo().getLandscapeItems();
        if (landscapes == null) {
            return items;
        }
        for (ServerLocationInfo.LandscapeItem landscape : landscapes) {
            // Only the name is set from the server entry; title, paid and download fields keep
            // their defaults.
            LandscapeItem item = new LandscapeItem("near", LandscapeServer.resolvePhotoLandscapeUrl(landscape.shortId));
            item.name = landscape.name;
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscape.shortId);
            items.add(item);
        }
        return items;
    }
}
