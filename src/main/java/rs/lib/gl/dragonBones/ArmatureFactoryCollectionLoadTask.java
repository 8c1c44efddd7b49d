package rs.lib.gl.dragonBones;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dragonBones.ArmatureFactory;
import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;

/**
 * Loads skeleton files from an assets folder into an ArmatureFactoryCollection, on a background
 * thread: each file "<dir>/<name>.json" lists the names of its armatures under "armatures", and
 * of their bones under "bones", drawn "boneWidth" by "boneHeight". A name that holds a "/" is a
 * path from the assets root instead, and its factory is kept under the file's own name. Each
 * file's armatures are built at the scale it was added with.
 */
public class ArmatureFactoryCollectionLoadTask extends BackgroundTask<ArmatureFactoryCollection> {
    private final String dir;
    private final Map<String, Float> names = new LinkedHashMap<>();

    public ArmatureFactoryCollectionLoadTask(String dir) {
        this.dir = dir;
    }

    public void add(String[] fileNames, float scale) {
        for (String name : fileNames) {
            names.put(name, scale);
        }
    }

    @Override
    protected void doRun() throws Exception {
        ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
        for (Map.Entry<String, Float> entry : names.entrySet()) {
            String name = entry.getKey();
            String path = name.contains("/") ? name : dir + "/" + name;
            try (InputStream in = RsSystemContext.geti().getContext().getAssets().open(path + ".json")) {
                JSONObject skeleton = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                collection.put(name.substring(name.lastIndexOf('/') + 1), new ArmatureFactory(strings(skeleton.getJSONArray("armatures")),
                        strings(skeleton.optJSONArray("bones")), entry.getValue(),
                        (float) skeleton.optDouble("boneWidth", 10), (float) skeleton.optDouble("boneHeight", 10)));
            }
        }
        setResult(collection);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
