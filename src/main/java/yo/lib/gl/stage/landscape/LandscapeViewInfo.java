package yo.lib.gl.stage.landscape;

/**
 * A view of a landscape: its manifest entry and the landscape it belongs to. ID_NIGHT is the id
 * of a landscape's night view.
 */
public class LandscapeViewInfo {
    public static final String ID_NIGHT = "night";

    private final LandscapeInfo landscapeInfo;
    private final LandscapeViewManifest manifest;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo, LandscapeViewManifest manifest) {
        this.landscapeInfo = landscapeInfo;
        this.manifest = manifest;
    }

    public LandscapeInfo getLandscapeInfo() {
        return landscapeInfo;
    }

    public LandscapeViewManifest getManifest() {
        return manifest;
    }

    public String getId() {
        return manifest.getId();
    }
}
