package rs.lib.json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import rs.lib.concurrent.BackgroundTask;

/**
 * Reads a file on a background thread (on the executor when one is set). In JSON mode the text
 * is parsed; a missing file leaves no JSON, and an unreadable or invalid one fails the task.
 */
public class FileLoadTask extends BackgroundTask<String> {
    private final File file;
    private boolean jsonMode;
    private volatile JSONObject json;

    public FileLoadTask(File file) {
        this.file = file;
    }

    public void setJsonMode(boolean jsonMode) {
        this.jsonMode = jsonMode;
    }

    @Override
    protected void doRun() throws Exception {
        if (!file.exists()) {
            return;
        }
        setResult(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (jsonMode) {
            json = new JSONObject(getResult());
        }
    }

    public JSONObject getJson() {
        return json;
    }
}
