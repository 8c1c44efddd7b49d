package yo.lib.model.server;

/**
 * Where the server keeps landscapes; under the base URL of YoServer.
 */
public final class LandscapeServer {
    private LandscapeServer() {
    }

    /**
     * The landscape id (a URL) of the photo landscape with this short id; null gives null.
     */
    public static String resolvePhotoLandscapeUrl(String shortId) {
        if (shortId == null) {
            return null;
        }
        return YoServer.geti().getServerUrl() + "landscape/" + shortId;
    }
}
