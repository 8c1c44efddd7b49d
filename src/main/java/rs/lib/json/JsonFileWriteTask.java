package rs.lib.json;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import rs.lib.concurrent.BackgroundTask;

/**
 * Writes a JSON object to a file on a background thread (on the executor when one is set),
 * making the file's folder when it is missing.
 */
public class JsonFileWriteTask extends BackgroundTask<Void> {
    private final File file;
    private final String text;

    public JsonFileWriteTask(String path, JSONObject data) {
        file = new File(path);
        text = data.toString();
    }

    @Override
    protected void doRun() throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
