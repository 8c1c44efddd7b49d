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

    /**
     * The URL of a file of the photo landscape with this short id.
     */
    public static String resolvePhotoFileUrl(String shortId, String fileName) {
        return YoServer.geti().getServerUrl() + "landscape/" + shortId + "/" + fileName;
    }

    /**
     * The short id of a photo landscape, the last part of its id (resolvePhotoLandscapeUrl).
     */
    public static String getShortId(String landscapeId) {
        return landscapeId.substring(landscapeId.lastIndexOf('/') + 1);
    }
}
