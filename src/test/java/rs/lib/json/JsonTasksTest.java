/*
 * Checks the async JSON tasks: writing a file, reading it back, and downloading. Each task is
 * started and waited on through run() before its result or error is read. A missing file succeeds
 * with null JSON. Unparseable content fails, and its error id is the exception's class name. The
 * download test uses the JDK's HttpServer on a free loopback port.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskTest;

@RunWith(RobolectricTestRunner.class)
public class JsonTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Blocks until the task is done and returns the same task, so checks can chain on it.
     */
    private static <T extends Task> T run(T task) throws InterruptedException {
        task.start();
        TaskTest.waitFor(task);
        return task;
    }

    @Test
    public void writtenJsonIsReadBack() throws Exception {
        // The cache folder does not exist yet, and the write still has to succeed.
        File file = new File(folder.getRoot(), "cache/record.json");
        JsonFileWriteTask write = run(new JsonFileWriteTask(file.getPath(), new JSONObject("{\"a\":{\"b\":2}}")));
        assertTrue(write.isSuccess());

        FileLoadTask load = new FileLoadTask(file);
        load.setJsonMode(true);
        run(load);
        assertEquals(2, load.getJson().getJSONObject("a").getInt("b"));
    }

    @Test
    public void aMissingFileGivesNoJsonAndABrokenOneFails() throws Exception {
        FileLoadTask missing = new FileLoadTask(new File(folder.getRoot(), "none.json"));
        missing.setJsonMode(true);
        // A missing file counts as success, with null JSON rather than an error.
        assertTrue(run(missing).isSuccess());
        assertNull(missing.getJson());

        File broken = folder.newFile("broken.json");
        Files.write(broken.toPath(), "{oops".getBytes(StandardCharsets.UTF_8));
        FileLoadTask load = new FileLoadTask(broken);
        load.setJsonMode(true);
        assertEquals("org.json.JSONException", run(load).getError().id);
    }

    @Test
    public void aDownloadDeliversTheParsedObjectOrTheError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Echoes the raw query string back inside a JSON object.
            byte[] body = ("{\"query\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JsonDownloadTask task = run(new JsonDownloadTask(base + "/echo?x=1"));
            assertEquals("x=1", task.getJson().getString("query"));

            JsonDownloadTask missing = run(new JsonDownloadTask(base + "/nothing"));
            // HttpServer answers a path with no context with 404, and the task's error id is then
            // FileNotFoundException.
            assertEquals("java.io.FileNotFoundException", missing.getError().id);
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            server.stop(0);
        }
    }
}
