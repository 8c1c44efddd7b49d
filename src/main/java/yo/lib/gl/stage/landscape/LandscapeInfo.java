package yo.lib.gl.stage.landscape;

import android.net.Uri;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.event.DeltaEvent;
import yo.lib.model.server.AppdataServer;

/**
 * What the app keeps about one landscape: its id, the folder of its files (localPath: the assets
 * folder "landscape/<name>" of a built-in landscape, null for a remote one), its manifest once read, the transform the
 * user left it at in each orientation, and whether the user was told about it (notified) and a
 * newer version waits to be loaded (reloadPending). A remote landscape's id is the URL of its
 * folder on the server; a photo landscape's is the URI of its file (localPath: the file). apply() dispatches the changes made since the last apply() on onChange,
 * as a DeltaEvent with a LandscapeInfoDelta.
 */
public class LandscapeInfo {
    public final Signal<Event> onChange = new Signal<>();
    private final String id;
    private final String localPath;
    private LandscapeManifest manifest;
    private final OrientationInfo[] orientationInfos = {new OrientationInfo(), new OrientationInfo(), new OrientationInfo()};
    private boolean notified;
    private boolean reloadPending;
    private LandscapeInfoDelta delta;

    public LandscapeInfo(String id) {
        this(id, isRemote(id) ? null : id.startsWith("file://") ? Uri.parse(id).getPath() : "landscape/" + AppdataServer.resolveNativeLandscapePath(id));
    }

    /**
     * localPath: the landscape's file or folder, null when it has none yet.
     */
    public LandscapeInfo(String id, String localPath) {
        this.id = id;
        this.localPath = localPath;
    }

    /**
     * Whether the landscape comes from the server: its id is a URL.
     */
    public static boolean isRemote(String id) {
        return id != null && (id.startsWith("http://") || id.startsWith("https://"));
    }

    public String getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public boolean hasManifest() {
        return manifest != null;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest value) {
        if (manifest == value) return;
        manifest = value;
        requestDelta().all = true;
    }

    /**
     * The default view of the manifest.
     */
    public LandscapeViewInfo getDefaultView() {
        return new LandscapeViewInfo(this, manifest.getDefaultView());
    }

    /**
     * The view of the manifest with this id, or null.
     */
    public LandscapeViewInfo findViewById(String viewId) {
        for (LandscapeViewManifest view : manifest.getViews()) {
            if (viewId.equals(view.getId())) {
                return new LandscapeViewInfo(this, view);
            }
        }
        return null;
    }

    /**
     * Orientation 1 is portrait, 2 landscape.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientationInfos[orientation];
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean value) {
        if (notified == value) return;
        notified = value;
        requestDelta();
    }

    public boolean isReloadPending() {
        return reloadPending;
    }

    public void setReloadPending(boolean value) {
        if (reloadPending == value) return;
        reloadPending = value;
        requestDelta().all = true;
    }

    public void apply() {
        if (delta == null) return;
        LandscapeInfoDelta d = delta;
        delta = null;
        onChange.dispatch(new DeltaEvent(Event.defaultType(), d));
    }

    private LandscapeInfoDelta requestDelta() {
        if (delta == null) {
            delta = new LandscapeInfoDelta();
        }
        return delta;
    }

    /**
     * The user's transform of the land in one orientation; null while the default one is used.
     */
    public static class OrientationInfo {
        public LandscapeTransform transform;
    }
}
