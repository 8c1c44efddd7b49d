/*
 * Exercises CheckLandscapeServerVersionTask, which compares a landscape's local manifest version
 * with the one on the landscape server. Each check registers a LandscapeInfo with only a version
 * in its manifest, runs the task to completion, and requires it to succeed.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.task.TaskTest;
import stub.server.LocalServer;
import yo.TestApp;
import yo.lib.model.server.LandscapeServer;

@RunWith(RobolectricTestRunner.class)
public class CheckLandscapeServerVersionTaskTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The short id is turned into the server URL id. The info is applied and registered in
     * LandscapeInfoCollection before the task starts, so the task can find it by that id.
     */
    private static LandscapeInfo check(String shortId, int localVersion) throws Exception {
        String id = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
        LandscapeInfo info = new LandscapeInfo(id);
        info.setManifest(new LandscapeManifest(new JSONObject().put("version", localVersion)));
        info.apply();
        LandscapeInfoCollection.geti().put(info);
        CheckLandscapeServerVersionTask task = new CheckLandscapeServerVersionTask(id);
        task.start();
        TaskTest.waitFor(task);
        assertTrue(task.isSuccess());
        return info;
    }

    @Test
    public void aNewerManifestOnTheServerMarksTheLandscapeForReload() throws Exception {
        // A server version of 3 against a local 2 sets a pending reload. Equal versions, 2 and 2,
        // do not.
        assertTrue(check("lake-v3", 2).isReloadPending());
        assertFalse(check("hill-v2", 2).isReloadPending());

        // a manifest the server does not have changes nothing
        server.stop();
        // With the server stopped, the task still succeeds and sets no pending reload.
        assertFalse(check("lake-v5", 2).isReloadPending());
    }
}
