package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * A photo landscape in the editor: its info and manifest, the photo, the mask of the sky erased
 * from it, and where it comes from: the source photo for a new landscape, else the landscape's
 * file or document.
 */
public class PhotoData {
    public LandscapeInfo landscapeInfo;
    public Uri sourcePhotoUri;
    public Bitmap photo;
    public Bitmap mask;
    private Uri landscapeUri;

    /**
     * A landscape that has no file or document yet.
     */
    public boolean isNewLandscape() {
        return landscapeUri == null;
    }

    public Uri getLandscapeUri() {
        return landscapeUri;
    }

    public void setLandscapeUri(Uri landscapeUri) {
        this.landscapeUri = landscapeUri;
    }

    @Override
    public String toString() {
        return "PhotoData(id=" + (landscapeInfo == null ? null : landscapeInfo.getId()) + ", source=" + sourcePhotoUri + ", landscape=" + landscapeUri + ")";
    }
}
