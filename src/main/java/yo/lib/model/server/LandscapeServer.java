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
     * A file of the photo landscape with this short id: "landscape.ywlj" (its manifest), ...;
     * null gives null.
     */
    public static String resolvePhotoFileUrl(String shortId, String fileName) {
        if (shortId == null) {
            return null;
        }
        return resolvePhotoLandscapeUrl(shortId) + "/" + fileName;
    }

    public static String resolvePhotoThumbnailUrl(String shortId) {
        return resolvePhotoFileUrl(shortId, "thumbnail.png");
    }

    /**
     * The short id in a photo landscape's id (".../landscape/<short id>"); null for other ids.
     */
    public static String getShortId(String landscapeId) {
        int i = landscapeId == null ? -1 : landscapeId.lastIndexOf("/landscape/");
        return i == -1 ? null : landscapeId.substring(i + "/landscape/".length());
    }
}
