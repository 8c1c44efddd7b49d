package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the landscape server:
 * <ul>
 * <li>"showcase?version=2": the showcase, groups of photo landscapes, each {"id" (short id),
 * "name", "downloads", "paid"}; every fourth landscape of a group is paid;</li>
 * <li>"landscape/<short id>/landscape.ywlj": its manifest, {"name", "type": "picture", "version",
 * "views": [{"id", "photoAuthor", "width", "height", "horizonLevel"}]}, with a night view for every
 * second landscape; a short id ending in "-v<n>" gives version n, any other version 1;</li>
 * <li>"landscape/<short id>/thumbnail.png": its thumbnail, one colour made from the short id;</li>
 * <li>"landscape/<short id>/photo.jpg" and "night_photo.jpg": the photos of its day and night
 * views, as large as the views, in that colour and a darker one.</li>
 * </ul>
 * Short ids are "<group>-<number>" for the showcase, "near-<place id>" for the landscape of a place
 * (LocationRoute). Other files, and other versions of the showcase, get 404.
 */
final class LandscapeRoute {
    static final String[][] GROUPS = {{"featured", "Featured"}, {"nature", "Nature"}, {"cities", "Cities"}};
    static final int GROUP_SIZE = 4;

    private LandscapeRoute() {
    }

    static void register(LocalServer server) {
        server.route("/showcase", LandscapeRoute::showcase);
        server.route("/landscape/", LandscapeRoute::file);
    }

    private static void showcase(HttpExchange exchange) throws IOException {
        String version = Query.parse(exchange.getRequestURI()).get("version");
        if (!"2".equals(version)) {
            LocalServer.sendText(exchange, 404, "text/plain", "no showcase version " + version);
            return;
        }
        try {
            JSONArray groups = new JSONArray();
            for (String[] group : GROUPS) {
                JSONArray landscapes = new JSONArray();
                for (int i = 0; i < GROUP_SIZE; i++) {
                    String shortId = group[0] + "-" + i;
                    landscapes.put(new JSONObject().put("id", shortId).put("name", name(shortId))
                            .put("downloads", 1000 * (i + 1) + shortId.hashCode() % 100 + 100).put("paid", i == GROUP_SIZE - 1));
                }
                groups.put(new JSONObject().put("id", group[0]).put("name", group[1]).put("new", group == GROUPS[0]).put("landscapes", landscapes));
            }
            LocalServer.sendText(exchange, 200, "application/json", new JSONObject().put("groups", groups).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/landscape/".length()).split("/");
        String file = parts.length == 2 ? parts[1] : "";
        String shortId = parts[0];
        if ("landscape.ywlj".equals(file)) {
            try {
                JSONArray views = new JSONArray().put(view("day", "Photographer " + (number(shortId) + 1)));
                if (number(shortId) % 2 == 1) {
                    views.put(view("night", ""));
                }
                int v = shortId.lastIndexOf("-v");
                int version = v != -1 && shortId.substring(v + 2).matches("\\d+") ? Integer.parseInt(shortId.substring(v + 2)) : 1;
                LocalServer.sendText(exchange, 200, "application/json", new JSONObject().put("name", name(shortId))
                        .put("type", "picture").put("version", version).put("views", views).toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if ("thumbnail.png".equals(file)) {
            LocalServer.send(exchange, 200, "image/png", image(64, 64, new Color(shortId.hashCode() & 0xffffff), "png"));
        } else if ("photo.jpg".equals(file) || "night_photo.jpg".equals(file)) {
            Color color = new Color(shortId.hashCode() & 0xffffff);
            LocalServer.send(exchange, 200, "image/jpeg", image(1000, 750, file.startsWith("night") ? color.darker().darker() : color, "jpg"));
        } else {
            LocalServer.sendText(exchange, 404, "text/plain", "no file " + file + " of " + shortId);
        }
    }

    /**
     * An image of one colour.
     */
    private static byte[] image(int width, int height, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static JSONObject view(String id, String photoAuthor) throws JSONException {
        return new JSONObject().put("id", id).put("photoAuthor", photoAuthor).put("width", 1000).put("height", 750).put("horizonLevel", 500);
    }

    /**
     * "Nature 2" for "nature-1", "lake" for "lake-v2", the short id itself otherwise.
     */
    static String name(String shortId) {
        for (String[] group : GROUPS) {
            if (shortId.startsWith(group[0] + "-")) {
                return group[1] + " " + (number(shortId) + 1);
            }
        }
        int v = shortId.lastIndexOf("-v");
        return v != -1 ? shortId.substring(0, v) : shortId;
    }

    /**
     * The number after the last "-", 0 when there is none.
     */
    private static int number(String shortId) {
        try {
            return Integer.parseInt(shortId.substring(shortId.lastIndexOf('-') + 1)) % 1000;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
