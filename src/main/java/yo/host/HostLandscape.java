package yo.host;

/**
 * The landscape that the home screen shows: its id, and the photo landscape shown when the id
 * leaves the choice to the server.
 */
public class HostLandscape {
    private final String id;
    private final String photoId;
    private final boolean photoSelected;

    public HostLandscape(String id, String photoId, boolean photoSelected) {
        this.id = id;
        this.photoId = photoId;
        this.photoSelected = photoSelected;
    }

    public String getId() {
        return id;
    }

    public String getPhotoId() {
        return photoId;
    }

    public boolean isPhotoSelected() {
        return photoSelected;
    }
}
