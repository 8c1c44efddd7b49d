package yo.lib.gl.stage.landscape;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * What the app keeps about one landscape. isNotified tells that the user was told about it; apply()
 * tells onChange listeners of changes made since the last apply().
 */
public class LandscapeInfo {
    public final Signal<Event> onChange = new Signal<>();
    private final String id;
    private boolean notified;
    private boolean invalid;
    private LandscapeManifest manifest;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public boolean hasManifest() {
        return manifest != null;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean value) {
        if (notified == value) return;
        notified = value;
        invalid = true;
    }

    public void apply() {
        if (!invalid) return;
        invalid = false;
        onChange.dispatch(null);
    }
}
