/*
 * Checks that ViewItemRepository reloads a single landscape category off the calling thread. The
 * test creates the repository with default settings from an empty Bundle and collects every
 * CategoryResult it publishes. It then imports a zipped landscape on disk and reloads the "recent"
 * category. It checks the placeholder shown at once, the finished item list, and where the
 * category ends up in the list. A local stub server runs for each test and is stopped afterwards.
 */
package yo.host.ui.landscape.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.LocalServer;
import yo.TestApp;
import yo.host.ui.landscape.LandscapeSource;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.viewmodel.data.category.CategoryResult;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.core.LandscapeFolder;

@RunWith(RobolectricTestRunner.class)
public class ViewItemRepositoryTest {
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
     * An imported landscape file, as the import leaves it: a zip holding the manifest.
     */
    private static File importLandscape(String name) throws Exception {
        File dir = new File(new LandscapeFolder(RuntimeEnvironment.getApplication()).getPath(4));
        dir.mkdirs();
        File file = new File(dir, name + ".yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(("{\"name\": \"" + name + "\", \"views\": [{\"id\": \"day\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void aCategoryReloadsInTheBackgroundAndComesBackWithItsItems() throws Exception {
        // as the category page makes it
        ViewItemRepository repository = new ViewItemRepository();
        repository.setLandscapeSettings(LandscapeSource.fromBundle(new Bundle()));
        List<CategoryResult> results = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every CategoryResult posted during the test
        // ends up in results, in the order it arrived.
        repository.getCategoryResultLiveData().observeForever(results::add);
        repository.loadItems();
        // nothing imported yet: "recent" loads empty and goes
        TestApp.waitUntil(() -> results.stream().anyMatch(r -> r.categoryId.equals("recent")));
        // With nothing imported, "recent" reports empty, and the next assertion shows it then has
        // no category item at all.
        assertTrue(results.stream().filter(r -> r.categoryId.equals("recent")).findFirst().get().empty);
        assertNull(repository.getCategoryItem("recent"));

        File file = importLandscape("Beach");
        // The list is cleared so that the checks below see only what the reload itself publishes.
        results.clear();
        repository.reloadCategory("recent");
        // reloadCategory returns with a placeholder already in the item list: it is marked loading
        // and has no items. The empty results list shows that the category's result has not been
        // published yet, so the load runs in the background.
        LandscapeViewItem recent = repository.getCategoryItem("recent");
        assertTrue(recent.loading);
        assertTrue(recent.items.isEmpty());
        assertTrue(repository.getItemsLiveData().getValue().contains(recent));
        assertTrue(results.isEmpty());

        TestApp.waitUntil(() -> !results.isEmpty());
        assertEquals("recent", results.get(0).categoryId);
        assertFalse(results.get(0).empty);
        assertFalse(recent.loading);
        assertEquals(1, recent.items.size());
        LandscapeItem item = recent.items.get(0);
        assertEquals("Beach", item.name);
        // An imported landscape is identified by the file URI of its .yla file. It is editable,
        // and its manifest name has been registered in LandscapeInfoCollection under that id.
        assertEquals(android.net.Uri.fromFile(file).toString(), item.landscapeId);
        assertTrue(item.editable);
        assertEquals("Beach", LandscapeInfoCollection.geti().get(item.landscapeId).getManifest().getName());
        // back in its place, after "author"
        List<LandscapeViewItem> categories = repository.getItemsLiveData().getValue();
        // The reloaded category sits directly after "author": its index is exactly one greater.
        assertEquals(categories.indexOf(repository.getCategoryItem("author")) + 1, categories.indexOf(recent));
    }
}
