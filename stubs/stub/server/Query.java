package stub.server;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query arguments of a request; a bare flag ("&manual") has the value "".
 */
final class Query {
    private Query() {
    }

    static Map<String, String> parse(URI uri) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        String query = uri.getRawQuery();
        if (query == null) return result;
        for (String arg : query.split("&")) {
            int eq = arg.indexOf('=');
            String name = eq == -1 ? arg : arg.substring(0, eq);
            String value = eq == -1 ? "" : arg.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
