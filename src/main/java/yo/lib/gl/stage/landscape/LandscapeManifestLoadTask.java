package yo.lib.gl.stage.landscape;

import rs.lib.json.JsonDownloadTask;
import yo.lib.model.server.LandscapeServer;

/**
 * Loads the manifest of a photo landscape from the server into its LandscapeInfo, which it adds
 * to LandscapeInfoCollection when there is none. Other landscapes have no server manifest: the
 * task is done at once.
 */
public class LandscapeManifestLoadTask extends JsonDownloadTask {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        super(LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(landscapeId), "landscape.ywlj"));
        this.landscapeId = landscapeId;
    }

    @Override
    protected boolean doNeed() {
        return myUrl != null;
    }

    @Override
    protected void doJsonComplete(Object json) {
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.readJson(getJson());
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo info = collection.get(landscapeId);
        if (info == null) {
            info = new LandscapeInfo(landscapeId);
            collection.put(info);
        }
        info.setManifest(manifest);
        done();
    }
}
