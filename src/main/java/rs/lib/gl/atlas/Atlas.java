package rs.lib.gl.atlas;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.display.Bitmap;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;

/**
 * Named images of one texture: each a frame [x, y, w, h] of it, as its description lists them
 * under "frames".
 */
public class Atlas {
    private final HashMap<String, Texture> textures = new HashMap<>();
    private boolean disposed;

    public Atlas(JSONObject description) throws JSONException {
        JSONObject frames = description.getJSONObject("frames");
        for (Iterator<String> it = frames.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray f = frames.getJSONArray(name);
            textures.put(name, new Texture(new Rectangle((float) f.getDouble(0), (float) f.getDouble(1), (float) f.getDouble(2), (float) f.getDouble(3))));
        }
    }

    /**
     * Throws for a name the atlas does not have.
     */
    public Texture getTexture(String name) {
        Texture texture = textures.get(name);
        if (texture == null) {
            throw new IllegalArgumentException("no image \"" + name + "\" in the atlas");
        }
        return texture;
    }

    public Bitmap createImage(String name) {
        return new Bitmap(getTexture(name));
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        textures.clear();
    }
}
