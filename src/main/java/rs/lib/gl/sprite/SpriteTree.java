package rs.lib.gl.sprite;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.pixi.Sprite;

/**
 * A tree of named display objects read from a description, and a library of symbols to build
 * more of them from. In the description ("root" and "symbols" by name) a node with "children" is
 * a container; any other node is a solid shape "w" by "h" (a Sprite), filled with "color". Both
 * sit at "x", "y".
 */
public class SpriteTree {
    private final JSONObject description;
    private final Texture texture;
    private DisplayObjectContainer root;
    private boolean disposed;

    public SpriteTree(JSONObject description) {
        this.description = description;
        texture = new Texture(new Rectangle(0, 0, (float) description.optDouble("width", 0), (float) description.optDouble("height", 0)));
    }

    /**
     * The texture the tree's images are cut from, "width" by "height".
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * The tree, built on the first call.
     */
    public DisplayObjectContainer getRoot() {
        if (root == null) {
            root = (DisplayObjectContainer) build(description.optJSONObject("root"));
        }
        return root;
    }

    /**
     * A new display object of the symbol with this name, or null when there is none.
     */
    public DisplayObject buildDobForKey(String name) {
        JSONObject symbols = description.optJSONObject("symbols");
        JSONObject symbol = symbols == null ? null : symbols.optJSONObject(name);
        if (symbol == null) {
            return null;
        }
        DisplayObject ob = build(symbol);
        ob.name = name;
        return ob;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Disposes the tree, when it was built.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (root != null && !root.isDisposed()) {
            root.dispose();
        }
    }

    private static DisplayObject build(JSONObject node) {
        DisplayObject ob;
        JSONArray children = node.optJSONArray("children");
        if (children != null) {
            DisplayObjectContainer container = new DisplayObjectContainer();
            for (int i = 0; i < children.length(); i++) {
                container.addChild(build(children.optJSONObject(i)));
            }
            ob = container;
        } else {
            ob = new Sprite(new Texture(new Rectangle(0, 0, (float) node.optDouble("w", 0), (float) node.optDouble("h", 0))));
            String color = node.optString("color", null);
            if (color != null) {
                ob.setColor(Integer.parseInt(color.substring(1), 16));
            }
        }
        ob.name = node.optString("name", null);
        ob.setX((float) node.optDouble("x", 0));
        ob.setY((float) node.optDouble("y", 0));
        return ob;
    }
}
