package yo.lib.model.server;

/**
 * Where the app's downloadable data (appdata) lives: under "landscape/" on the server, and in the
 * same relative paths on the device.
 */
public final class AppdataServer {
    private AppdataServer() {
    }

    /**
     * The relative path of a landscape resource: "landscape/<path>".
     */
    public static String buildRelativePathForLandscapeResource(String path) {
        return "landscape/" + path;
    }

    /**
     * The server path of a built-in landscape: the last part of its dotted id, "station" for
     * "com.yowindow.station".
     */
    public static String resolveNativeLandscapePath(String landscapeId) {
        return landscapeId.substring(landscapeId.lastIndexOf('.') + 1);
    }
}
