package yo.lib.gl.stage.landscape;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;
import yo.lib.model.server.LandscapeServer;

/**
 * Reads the manifest of a landscape into its LandscapeInfo, which LandscapeInfoCollection gets
 * when it has none: a built-in landscape's from its assets folder, a remote one's from the server.
 */
public class LandscapeManifestLoadTask extends BackgroundTask<LandscapeManifest> {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @Override
    protected void doRun() throws Exception {
        InputStream in;
        HttpURLConnection connection = null;
        if (LandscapeInfo.isRemote(landscapeId)) {
            String url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(landscapeId), LandscapeManifest.FILE_NAME);
            connection = (HttpURLConnection) new URL(url).openConnection();
            in = connection.getInputStream();
        } else {
            String path = new LandscapeInfo(landscapeId).getLocalPath() + "/" + LandscapeManifest.FILE_NAME;
            in = RsSystemContext.geti().getContext().getAssets().open(path);
        }
        try (InputStream stream = in) {
            setResult(new LandscapeManifest(new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8))));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void doAfterRun() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo info = collection.get(landscapeId);
        if (info == null) {
            info = new LandscapeInfo(landscapeId);
            collection.put(info);
        }
        info.setManifest(getResult());
        info.apply();
        super.doAfterRun();
    }
}
