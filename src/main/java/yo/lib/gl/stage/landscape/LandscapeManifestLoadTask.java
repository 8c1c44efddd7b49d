package yo.lib.gl.stage.landscape;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;
import yo.lib.model.server.LandscapeServer;

/**
 * Reads the manifest of a landscape into its LandscapeInfo, which LandscapeInfoCollection gets
 * when it has none: a built-in landscape's from its assets folder, a remote one's from the server,
 * a landscape file's from its zip. The info is then no longer marked for reload.
 */
public class LandscapeManifestLoadTask extends BackgroundTask<LandscapeManifest> {
    private final String landscapeId;

    public LandscapeManifestLoadTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    @Override
    protected void doRun() throws Exception {
        InputStream in;
        // Declared outside the try so that finally can release whichever source was opened; each
        // stays null on the paths that do not use it.
        HttpURLConnection connection = null;
        ZipFile zip = null;
        try {
            if (LandscapeInfo.isRemote(landscapeId)) {
                String url = LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(landscapeId), LandscapeManifest.FILE_NAME);
                connection = (HttpURLConnection) new URL(url).openConnection();
                in = connection.getInputStream();
            } else if (landscapeId.startsWith("file://")) {
                zip = new ZipFile(new LandscapeInfo(landscapeId).getLocalPath());
                in = zip.getInputStream(zip.getEntry(LandscapeManifest.FILE_NAME));
            } else {
                // A built-in landscape's manifest is read from the app's assets, at
                // "landscape/<resolved name>/landscape.ywlj".
                String path = new LandscapeInfo(landscapeId).getLocalPath() + "/" + LandscapeManifest.FILE_NAME;
                in = RsSystemContext.geti().getContext().getAssets().open(path);
            }
            // The stream is closed here, before finally disconnects or closes the zip that it was
            // read from.
            try (InputStream stream = in) {
                setResult(new LandscapeManifest(new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8))));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (zip != null) {
                zip.close();
            }
        }
    }

    @Override
    protected void doAfterRun() {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        // The collection may not hold this id yet; the new info is put there so that later lookups
        // find its manifest.
        LandscapeInfo info = collection.get(landscapeId);
        if (info == null) {
            info = new LandscapeInfo(landscapeId);
            collection.put(info);
        }
        info.setManifest(getResult());
        info.setReloadPending(false);
        // The setters above only collect a delta; listeners hear nothing until apply.
        info.apply();
        super.doAfterRun();
    }
}
