/*
 * Drives the landscape organizer and the sky-eraser editor under Robolectric on real files. The
 * tests write landscape zip archives holding a JSON descriptor, a photo and a mask, open the
 * organizer and act through its views. They forward started intents' results back with
 * receiveResult, then read the zips and the view model's categories back. The helpers share the
 * organizer field set by open, so open must run before category, item, view or nextStarted. Native
 * graphics mode makes Bitmap encoding and decoding produce real pixels, which the JPEG, PNG and
 * thumbnail checks rely on.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.LocalServer;
import yo.TestApp;
import yo.app.R;
import yo.host.ui.landscape.repository.LandscapeMigrationHelper;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.transfer.LandscapeMigrationController;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.host.ui.landscape.viewmodel.state.LandscapeProgressState;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.LandscapeFolder;

/**
 * The organizer's jobs on the user's own landscape files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeFilesTest {
    private LocalServer server;
    /**
     * Set by open; every lookup below reads the view model of this activity's fragment.
     */
    private LandscapeOrganizerActivity organizer;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.createProviders();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Storage permissions are granted only in tests that call this; the restore test starts
     * without them so it reaches the permission prompt.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private void open(Intent intent) throws Exception {
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
        // Waits until the author category exists and has finished loading, so later lookups see
        // its items.
        TestApp.waitUntil(() -> category("author") != null && !category("author").loading);
    }

    private LandscapeViewModel vm() {
        return ViewModelProviders.of(organizer.getFragment()).get(LandscapeViewModel.class);
    }

    /**
     * Linear search by id. Returns null both when no list has been published yet and when no
     * category matches.
     */
    private LandscapeViewItem category(String id) {
        List<LandscapeViewItem> list = vm().getCategories().getValue();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).id.equals(id)) return list.get(i);
        }
        return null;
    }

    private LandscapeItem item(String categoryId, String landscapeId) {
        LandscapeViewItem category = category(categoryId);
        for (int i = 0; category != null && i < category.items.size(); i++) {
            if (category.items.get(i).landscapeId.equals(landscapeId)) return category.items.get(i);
        }
        return null;
    }

    /**
     * The row of the category or the cell of its item, scrolled to.
     */
    private View view(String categoryId, int index) throws Exception {
        // A negative index returns the category's row itself. Otherwise it returns the cell at
        // that position in the row's inner list, once bound. Only the outer list is scrolled, so
        // the inner index must already be laid out.
        androidx.recyclerview.widget.RecyclerView list = organizer.findViewById(R.id.categories_list);
        // The row position is the category's index in the published list, which the adapter is
        // expected to mirror.
        int row = vm().getCategories().getValue().indexOf(category(categoryId));
        list.scrollToPosition(row);
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
        View rowView = list.findViewHolderForAdapterPosition(row).itemView;
        if (index < 0) return rowView;
        androidx.recyclerview.widget.RecyclerView items = rowView.findViewById(R.id.list);
        TestApp.waitUntil(() -> items.findViewHolderForAdapterPosition(index) != null);
        return items.findViewHolderForAdapterPosition(index).itemView;
    }

    private Intent nextStarted() {
        // Idles first, so a start that was posted to the main looper has happened before the
        // shadow is asked.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(organizer).getNextStartedActivityForResult().intent;
    }

    private static byte[] jpeg() {
        return jpeg(40, 30);
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel with one opaque colour before encoding at JPEG quality 90.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A landscape file as the editor writes it, with a photo and a mask.
     */
    private static File landscapeFile(File file, String name, byte[] photo) throws Exception {
        // Creates the parent folders first, because FileOutputStream fails when the folder is
        // missing.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are written in the order the save check expects: descriptor, photo, then
            // mask.
            zip.putNextEntry(new ZipEntry("landscape.ywlj"));
            zip.write(("{\"name\": \"" + name + "\", \"type\": \"picture\", \"views\": [{\"id\": \"day\"}]}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(photo);
            zip.putNextEntry(new ZipEntry("mask.png"));
            // The mask is a fresh 40×30 ARGB bitmap with every pixel zero, written as lossless PNG
            // straight into the open entry.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file;
    }

    private static File myFile(String name) {
        // Resolves a name inside the folder LandscapeFolder returns for 1, which is where files
        // listed in the author category are saved.
        return new File(new LandscapeFolder(RuntimeEnvironment.getApplication()).getPath(1), name);
    }

    private static List<String> entries(File file) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            // Names are collected in the archive's entry order, so comparing them with a list also
            // checks that order.
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    private static byte[] entry(File file, String name) throws Exception {
        // Reads the whole entry into memory; both the zip and the entry stream are closed when
        // done.
        try (ZipFile zip = new ZipFile(file); InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    /**
     * The editor saves; the organizer gets its result and lists the saved landscape again.
     */
    private Uri saveInEditor(Intent editorIntent, String name) throws Exception {
        // The editor is built directly from the intent the organizer started, since Robolectric
        // does not launch it.
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText(name);
        editor.findViewById(R.id.button).performClick();
        // Saving completes asynchronously, so the helper waits for the editor to finish before
        // reading its result.
        TestApp.waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // Delivers the result to the organizer for the same intent, as the system would.
        shadowOf(organizer).receiveResult(editorIntent, Activity.RESULT_OK, result);
        String id = result.getData().toString();
        // Waits for the name as well as the id, because after a rename the id is already listed
        // under its old name.
        TestApp.waitUntil(() -> item("author", id) != null && name.equals(item("author", id).name));
        return result.getData();
    }

    /**
     * Taps add on the organizer's own list and hands the picker's result back: a photo of these bytes.
     */
    private File pickPhoto(String name, byte[] jpeg) throws Exception {
        // Permissions are granted before opening, so Add goes straight to the content picker
        // instead of a permission request.
        grantStorage();
        open(null);
        view("author", -1).findViewById(R.id.add_button).performClick();
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The picked photo is a real file in the cache folder, returned to the organizer as a file
        // Uri.
        Files.write(photo.toPath(), jpeg);
        shadowOf(organizer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    @Test
    public void addLeadsFromThePickedPhotoThroughTheEditorToANewLandscapeFile() throws Exception {
        File photo = pickPhoto("photo.jpg", jpeg());

        Intent editorIntent = nextStarted();
        // The organizer answers the pick by starting the editor in new-photo mode on the picked
        // Uri.
        assertEquals(SkyEraserActivity.class.getName(), editorIntent.getComponent().getClassName());
        assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, editorIntent.getAction());
        assertEquals(Uri.fromFile(photo), editorIntent.getData());
        File saved = new File(saveInEditor(editorIntent, "Garden").getPath());
        // The saved file lands in the user's own folder under the name the editor chose.
        assertEquals(myFile(saved.getName()), saved);
        assertEquals(List.of("landscape.ywlj", "photo.jpg", "mask.png"), entries(saved));
        // The photo is stored byte for byte, not re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), entry(saved, "photo.jpg"));
        assertTrue(new String(entry(saved, "landscape.ywlj"), StandardCharsets.UTF_8).contains("\"Garden\""));
        Bitmap mask = BitmapFactory.decodeByteArray(entry(saved, "mask.png"), 0, entry(saved, "mask.png").length);
        // The mask keeps the 40 pixel width, and its centre pixel is 0, that is fully transparent.
        assertEquals(40, mask.getWidth());
        assertEquals(0, mask.getPixel(20, 15));
        // the organizer lists it with the thumbnail of its photo
        View cell = view("author", 0);
        // The thumbnail loads asynchronously, so the check waits until the image holds a
        // BitmapDrawable.
        TestApp.waitUntil(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    /**
     * Long press selects one of the user's landscapes; its action mode offers the action.
     */
    private Intent itemAction(String title) throws Exception {
        // Long-presses the first cell of the author category, which in these tests holds the
        // single file created beforehand.
        assertTrue(view("author", 0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // The action is found by its visible text anywhere in the window, so it is reached without
        // knowing its view id; the first match is clicked.
        organizer.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return nextStarted();
    }

    @Test
    public void anOwnLandscapeOpensInTheEditorAndItsPropertiesRenameIt() throws Exception {
        grantStorage();
        byte[] photo = jpeg();
        // The mask is read back before editing, so that later checks can show a properties save
        // leaves it untouched.
        File file = landscapeFile(myFile("beach"), "Beach", photo);
        byte[] mask = entry(file, "mask.png");
        open(null);

        Intent edit = itemAction("Edit");
        assertEquals(SkyEraserActivity.ACTION_OPEN_LANDSCAPE, edit.getAction());
        assertEquals(Uri.fromFile(file), edit.getData());
        // Opening the existing landscape shows its image and fills the title from the descriptor's
        // name.
        SkyEraserActivity editor = Robolectric.buildActivity(SkyEraserActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.image).getVisibility());
        assertEquals("Beach", ((EditText) editor.findViewById(R.id.title)).getText().toString());

        Intent properties = itemAction("Properties");
        assertEquals(SkyEraserActivity.ACTION_OPEN_PROPERTIES, properties.getAction());
        // Saving the properties returns the same Uri, so the rename rewrites the file in place.
        assertEquals(Uri.fromFile(file), saveInEditor(properties, "Sea"));
        assertArrayEquals(photo, entry(file, "photo.jpg"));
        assertArrayEquals(mask, entry(file, "mask.png"));
        // Exactly one file, beach, remains in the folder, so no extra file or copy is left beside
        // it.
        assertEquals(Collections.singletonList("beach"), List.of(file.getParentFile().list()));
    }

    @Test
    public void shareSendsTheLandscapeFileWithTheTexts() throws Exception {
        grantStorage();
        landscapeFile(myFile("beach"), "Beach", jpeg());
        open(null);
        Intent chooser = itemAction("Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/skyview", send.getType());
        // The subject must end with the landscape suffix, and the text must carry the download
        // address.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" | Landscape"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(" https://download.example/app"));
        // the file through the app's FileProvider
        assertEquals(Uri.parse("content://yo.app.fileprovider/landscape/my/beach"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aHandedOverFileIsImportedIntoTheRecentLandscapesAndABrokenOneFails() throws Exception {
        grantStorage();
        // The source zip lives in the cache folder; the organizer only sees it through the content
        // Uri below.
        File source = landscapeFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "x"), "Dunes", jpeg());
        Uri uri = Uri.parse("content://mail/attachment/1");
        // The shadow content resolver returns this stream when the organizer opens the Uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(source));
        // An ACTION_VIEW intent with that Uri makes the organizer import the file on start.
        open(new Intent(Intent.ACTION_VIEW, uri));
        TestApp.waitUntil(() -> category("recent") != null && !category("recent").items.isEmpty());
        LandscapeItem item = category("recent").items.get(0);
        assertEquals("Dunes", item.name);
        File imported = new File(Uri.parse(item.landscapeId).getPath());
        // The import is placed in the folder LandscapeFolder returns for 4, as an exact copy of
        // the source.
        assertEquals(new LandscapeFolder(RuntimeEnvironment.getApplication()).getPath(4), imported.getParent());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(imported.toPath()));

        Uri broken = Uri.parse("content://mail/attachment/2");
        // This stream fails on its first read, so the copy cannot complete.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("truncated");
            }
        });
        // Called on the view model directly. The failure is reported by a toast naming the Uri's
        // path.
        vm().importLandscape(broken);
        TestApp.waitUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem saving file path=/attachment/2", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The failed import adds nothing, so recent still holds only the first import.
        assertEquals(1, category("recent").items.size());
    }

    @Test
    public void restoreAsksForThePermissionAgainAfterADenialAndCopiesThePickedFolder() throws Exception {
        // Storage is not granted here, so Restore must ask for it first.
        open(null);
        View restore = view("author", -1).findViewById(R.id.find_button);
        assertEquals("Restore...", ((android.widget.Button) restore).getText().toString());
        restore.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Delivers the permission callback with -1, PackageManager.PERMISSION_DENIED, which brings
        // up a dialog offering Retry.
        organizer.getFragment().onRequestPermissionsResult(124, permissions, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry asks again. This time the permission is granted, and the callback reports 0,
        // PERMISSION_GRANTED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        grantStorage();
        organizer.getFragment().onRequestPermissionsResult(124, permissions, new int[]{0});

        Intent picker = nextStarted();
        // With the permission granted, the organizer opens the system folder-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup");
        // The backup folder holds one .yla file. After the copy, its listing id is the same name
        // without that extension, inside the user's folder.
        landscapeFile(new File(backup, "beach.yla"), "Beach", jpeg());
        shadowOf(organizer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        String id = Uri.fromFile(myFile("beach")).toString();
        TestApp.waitUntil(() -> item("author", id) != null);
        assertEquals("Beach", item("author", id).name);
    }

    @Test
    public void aThinPhotoSavesWithAThumbnailOnePixelHigh() throws Exception {
        // Scaling a 1200×4 photo to the 256 pixel thumbnail width gives 4 × 256 / 1200 ≈ 0.85
        // pixels of height. The test expects 1, not a zero-height bitmap.
        pickPhoto("thin.jpg", jpeg(1200, 4));
        String id = saveInEditor(nextStarted(), "Thin").toString();
        Bitmap thumbnail = BitmapFactory.decodeFile(Uri.parse(item("author", id).thumbnailUrl).getPath());
        assertEquals(256, thumbnail.getWidth());
        assertEquals(1, thumbnail.getHeight());
    }

    @Test
    public void legacyFilesAreMigratedIntoTheUsersLandscapesAndTheLocationsFollowThem() throws Exception {
        grantStorage();
        // The legacy folder name is private to LandscapeMigrationHelper. It is read by reflection
        // from a new instance and joined to the external storage root.
        java.lang.reflect.Field source = LandscapeMigrationHelper.class.getDeclaredField("sourceFolder");
        source.setAccessible(true);
        File legacy = landscapeFile(new File(android.os.Environment.getExternalStorageDirectory(), source.get(new LandscapeMigrationHelper()) + "/landscape/beach.yla"), "Beach", jpeg());
        // Builds a location whose landscape id points at the legacy file and registers it in the
        // shared location collection before the organizer starts.
        org.json.JSONObject node = new org.json.JSONObject().put("id", "777").put("name", "Lake").put("path", "UK").put("latitude", "51").put("longitude", "0");
        LocationInfo lake = LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(node)));
        lake.setLandscapeId("file://" + legacy.getAbsolutePath());
        open(null);
        // Opening the organizer runs the migration: the file moves into the user's folder, keeps
        // its name, and is gone from the old path.
        String id = "file://" + myFile("beach").getAbsolutePath();
        assertEquals("Beach", item("author", id).name);
        assertFalse(legacy.exists());
        // The location's id is updated some time after the move, so the test waits for it.
        TestApp.waitUntil(() -> id.equals(lake.getLandscapeId()));
    }

    @Test
    public void theMigrationToTheStorageReportsItsProgressAndCanBeCancelled() throws Exception {
        // The controller moves this file out of the user's folder into the app's external files
        // folder.
        File file = landscapeFile(myFile("beach"), "Beach", jpeg());
        // The controller publishes its progress into this LiveData, which is set before the
        // migration starts.
        MutableLiveData<LandscapeProgressState> progress = new MutableLiveData<>();
        LandscapeMigrationController controller = new LandscapeMigrationController();
        controller.setProgressViewState(progress);
        // A one-element array lets the listener lambda count finish events.
        int[] finished = {0};
        controller.migrationFinished.add(e -> finished[0]++);
        controller.startMigration();
        // Right after the start, progress is visible and offers cancelling.
        assertTrue(progress.getValue().isVisible);
        assertTrue(progress.getValue().cancelable);
        TestApp.waitUntil(() -> finished[0] == 1);
        assertFalse(progress.getValue().isVisible);
        assertFalse(file.exists());
        // getMigratedFiles maps the old file Uri to an entry whose newUri points at the moved
        // file.
        File moved = new File(Uri.parse(controller.getMigratedFiles().get(Uri.fromFile(file).toString()).newUri).getPath());
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "my/beach"), moved);
        assertEquals(List.of("landscape.ywlj", "photo.jpg", "mask.png"), entries(moved));

        // A second run, cancelled at once, hides the progress and still fires the finish listener,
        // bringing the count to 2.
        controller.startMigration();
        controller.cancelMigration();
        assertFalse(progress.getValue().isVisible);
        assertEquals(2, finished[0]);
    }
}
