package rs.lib.util;

/**
 * Query arguments of a URL ("...?a=1&b&c=3"). An argument without "=" (a bare flag) has the
 * value "". A null URL gives null.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * The value of the first argument named key, or null when there is none.
     */
    public static String getUrlKeyValue(String url, String key) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q == -1) return null;
        for (String arg : url.substring(q + 1).split("&")) {
            int eq = arg.indexOf('=');
            String name = eq == -1 ? arg : arg.substring(0, eq);
            if (name.equals(key)) return eq == -1 ? "" : arg.substring(eq + 1);
        }
        return null;
    }

    /**
     * The URL without the arguments named key; the others keep their order. "?" goes too when no
     * argument is left.
     */
    public static String stripUrlKeyValue(String url, String key) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q == -1) return url;
        StringBuilder query = new StringBuilder();
        for (String arg : url.substring(q + 1).split("&")) {
            int eq = arg.indexOf('=');
            String name = eq == -1 ? arg : arg.substring(0, eq);
            if (name.equals(key)) continue;
            if (query.length() != 0) query.append('&');
            query.append(arg);
        }
        String base = url.substring(0, q);
        return query.length() == 0 ? base : base + "?" + query;
    }

    /**
     * The URL without its "no_cache" argument, which WeatherDownloadTask adds to miss HTTP caches.
     */
    public static String stripNoCache(String url) {
        return stripUrlKeyValue(url, "no_cache");
    }
}
