package rs.lib.gl.dragonBones;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dragonBones.ArmatureFactory;
import rs.lib.RsSystemContext;
import rs.lib.concurrent.BackgroundTask;

/**
 * Loads skeleton files from an assets folder into an ArmatureFactoryCollection, on a background
 * thread: each file "<dir>/<name>.json" lists the names of its armatures under "armatures". The
 * scale is the one the armatures are built at.
 */
public class ArmatureFactoryCollectionLoadTask extends BackgroundTask<ArmatureFactoryCollection> {
    private final String dir;
    private final ArrayList<String> names = new ArrayList<>();
    private float scale = 1;

    public ArmatureFactoryCollectionLoadTask(String dir) {
        this.dir = dir;
    }

    public void add(String[] fileNames, float scale) {
        for (String name : fileNames) {
            names.add(name);
        }
        this.scale = scale;
    }

    @Override
    protected void doRun() throws Exception {
        ArmatureFactoryCollection collection = new ArmatureFactoryCollection();
        for (String name : names) {
            try (InputStream in = RsSystemContext.geti().getContext().getAssets().open(dir + "/" + name + ".json")) {
                JSONArray armatures = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("armatures");
                ArrayList<String> armatureNames = new ArrayList<>();
                for (int i = 0; i < armatures.length(); i++) {
                    armatureNames.add(armatures.getString(i));
                }
                collection.put(name, new ArmatureFactory(armatureNames));
            }
        }
        setResult(collection);
    }
}
