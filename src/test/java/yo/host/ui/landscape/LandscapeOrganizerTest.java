/*
 * Drives the landscape organizer as the main activity's menu opens it, against the local stub
 * server. Helpers find categories and cells through the view model and the nested RecyclerViews.
 * Started intents are replayed by hand into the next activity, and results go back with
 * receiveResult to check what reaches the organizer and the launcher. The tests cover picking, the
 * category page, the landscape card, paid landscapes with the store's purchase flag set by
 * reflection, recreation after handled requests, and showcase failures with Retry. openOrganizer
 * must run before the helpers that read organizer, unless a test builds the organizer itself.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.LocalServer;
import stub.store.PlayStore;
import yo.TestApp;
import yo.activity.MainActivity;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.category.LandscapeCategoryItemsActivity;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.lib.model.location.LocationInfo;

/**
 * The organizer as the launcher's menu opens it, for the home location (London, by IP).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeOrganizerTest {
    private LocalServer server;
    private MainActivity main;
    private LandscapeOrganizerActivity organizer;
    /**
     * Kept so tests can recreate the same organizer and check what survives the recreation.
     */
    private ActivityController<LandscapeOrganizerActivity> organizerController;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        TestApp.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The purchase flag is static and would carry into later tests, so it is reset after each
        // one.
        setLicensed(false);
    }

    /**
     * Writes PlayStore's private static fullVersionPurchased through reflection; the target is
     * null because the field is static.
     */
    private static void setLicensed(boolean value) throws Exception {
        Field field = PlayStore.class.getDeclaredField("fullVersionPurchased");
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, its clock too, until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        // Each of up to 300 rounds advances the main looper's clock by 20 ms, checks the
        // condition, then sleeps 10 ms of real time so background threads can progress. After 6 s
        // of looper time, and at least 3 s of real time, an unmet condition fails with an
        // AssertionError.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met");
    }

    private void openOrganizer() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is used only once the home location's info is known, so the organizer opens for
        // that location.
        waitUntil(() -> Host.geti().getModel().getHomeLocation().getInfo() != null);
        shadowOf(main).clickMenuItem(R.id.landscapes);
        // Main starts the organizer for a result; that intent is reused so the organizer sees the
        // same extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        organizerController = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup();
        organizer = organizerController.get();
        // The presence of the featured showcase shows that the server's showcase has loaded into
        // the categories.
        waitUntil(() -> categoryIds().contains("showcase_featured"));
    }

    private List<String> categoryIds() {
        List<String> ids = new ArrayList<>();
        // Ids follow the order of the published category list, which is also the adapter's row
        // order.
        for (LandscapeViewItem category : viewModel().getCategories().getValue()) {
            ids.add(category.id);
        }
        return ids;
    }

    private LandscapeViewModel viewModel() {
        return androidx.lifecycle.ViewModelProviders.of(((LandscapeOrganizerActivity) organizer).getFragment()).get(LandscapeViewModel.class);
    }

    private LandscapeItem item(String categoryId, int index) {
        // Throws when the category is absent, because indexOf then gives -1.
        return viewModel().getCategories().getValue().get(categoryIds().indexOf(categoryId)).items.get(index);
    }

    /**
     * The cell of the item, scrolled to.
     */
    private View cell(String categoryId, int index) {
        // The outer list is scrolled to the category's row, then the inner list to the item. The
        // helper waits after each scroll, because holders exist only for laid-out positions.
        RecyclerView categories = organizer.findViewById(R.id.categories_list);
        int row = categoryIds().indexOf(categoryId);
        categories.scrollToPosition(row);
        waitUntil(() -> categories.findViewHolderForAdapterPosition(row) != null);
        RecyclerView list = categories.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.list);
        list.scrollToPosition(index);
        waitUntil(() -> list.findViewHolderForAdapterPosition(index) != null);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Returns the outer list's row at position, scrolled to and waited for; it is used for
     * headers, buttons and the error row.
     */
    private View row(int position) {
        RecyclerView categories = organizer.findViewById(R.id.categories_list);
        categories.scrollToPosition(position);
        waitUntil(() -> categories.findViewHolderForAdapterPosition(position) != null);
        return categories.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A pick's result: the activity is finishing with RESULT_OK, and the extras carry both the
     * landscape id and the category id.
     */
    private void assertReturned(Activity activity, String categoryId, String landscapeId) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(landscapeId, shadow.getResultIntent().getStringExtra("landscapeId"));
        assertEquals(categoryId, shadow.getResultIntent().getStringExtra("categoryId"));
    }

    @Test
    public void browseListsTheCategoriesWithThumbnailsAndATapReturnsTheLandscapeToTheLauncher() throws Exception {
        openOrganizer();
        // Seven categories in this order: the built-in and user rows first, then the three
        // showcase groups from the server.
        assertEquals(List.of("native", "random", "near", "author", "showcase_featured", "showcase_nature", "showcase_cities"), categoryIds());
        // the home's place has one landscape nearby, from the server
        assertTrue(item("near", 0).landscapeId.endsWith("/landscape/near-2643743"));
        // The second featured cell shows that item's title from the showcase.
        assertEquals("Featured 2", ((TextView) cell("showcase_featured", 1).findViewById(R.id.title)).getText().toString());
        // Thumbnails load asynchronously, so the check waits for a bitmap.
        waitUntil(() -> ((ImageView) cell("showcase_featured", 1).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        // the built-in landscapes have their placeholder thumbnails
        for (int i = 0; i < 3; i++) {
            // Copied into an effectively final local so the lambda can capture it.
            int index = i;
            waitUntil(() -> ((ImageView) cell("native", index).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        }

        LandscapeItem picked = item("showcase_featured", 1);
        cell("showcase_featured", 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap marks the item selected and highlighted, activates its cell, shows the selector
        // and finishes the organizer with the pick.
        assertTrue(picked.selected);
        assertTrue(picked.highlighted);
        assertTrue(cell("showcase_featured", 1).isActivated());
        assertEquals(View.VISIBLE, cell("showcase_featured", 1).findViewById(R.id.selector).getVisibility());
        assertReturned(organizer, "showcase_featured", picked.landscapeId);

        // the launcher makes it the home's landscape
        shadowOf(main).receiveResult(organizer.getIntent().setComponent(organizer.getComponentName()), Activity.RESULT_OK, shadowOf(organizer).getResultIntent());
        LocationInfo home = Host.geti().getModel().getHomeLocation().getInfo();
        assertEquals(picked.landscapeId, home.getLandscapeId());
    }

    @Test
    public void theCategoryPageOpensFromTheHeaderAndItsPickComesBackThroughTheOrganizer() throws Exception {
        openOrganizer();
        // Tapping the nature row's header starts the category page for a result, with the category
        // id as an extra.
        row(categoryIds().indexOf("showcase_nature")).findViewById(R.id.header_section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pageIntent = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(LandscapeCategoryItemsActivity.class.getName(), pageIntent.getComponent().getClassName());
        assertEquals("showcase_nature", pageIntent.getStringExtra("categoryId"));

        // the page reads the showcase that the organizer has loaded
        server.stop();
        LandscapeCategoryItemsActivity page = Robolectric.buildActivity(LandscapeCategoryItemsActivity.class, pageIntent).setup().get();
        RecyclerView list = page.findViewById(R.id.list);
        // Waits for all four items and for the third to be bound before clicking it.
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Nature", page.getTitle().toString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        String landscapeId = shadowOf(page).getResultIntent().getStringExtra("landscapeId");
        assertTrue(landscapeId.endsWith("/landscape/nature-2"));
        assertReturned(page, "showcase_nature", landscapeId);
        // The page also sets the result's data to the landscape id as a Uri.
        assertEquals(Uri.parse(landscapeId), shadowOf(page).getResultIntent().getData());

        // Forwarding the page's result makes the organizer finish with the same pick.
        shadowOf(organizer).receiveResult(pageIntent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertReturned(organizer, "showcase_nature", landscapeId);
    }

    @Test
    public void theCardShowsTheManifestAndDownloadsAndOpenReturnsTheLandscape() throws Exception {
        openOrganizer();
        LandscapeItem item = item("showcase_featured", 1);
        // A long press opens the card instead of picking.
        assertTrue(cell("showcase_featured", 1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Intent cardIntent = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(LandscapeCardActivity.class.getName(), cardIntent.getComponent().getClassName());

        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup().get();
        TextView author = card.findViewById(R.id.author);
        // The manifest is fetched after the card starts, so the author text is awaited.
        waitUntil(() -> author.getText().length() > 0);
        assertEquals("Featured 2", card.getTitle().toString());
        assertEquals("Photographer 2", author.getText().toString());
        waitUntil(() -> ((ImageView) card.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, card.findViewById(R.id.night).getVisibility());
        // With a count above 2000, the shown text goes through the locale's integer format, which
        // may group digits; this checks more than plain digits.
        assertTrue(item.downloadCount > 2000);
        assertEquals(java.text.NumberFormat.getIntegerInstance().format(item.downloadCount),
                ((TextView) card.findViewById(R.id.downloads).findViewById(R.id.text)).getText().toString());

        // The card's button returns the landscape id as data, and the organizer turns it into its
        // own pick result.
        card.findViewById(R.id.button).performClick();
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals(Uri.parse(item.landscapeId), shadowOf(card).getResultIntent().getData());
        shadowOf(organizer).receiveResult(cardIntent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        assertReturned(organizer, "showcase_featured", item.landscapeId);
    }

    /**
     * "Unlock" starts the purchase; the landscape opens only when the store then says it is paid.
     */
    private Intent unlock(Activity activity) {
        // Expects the unlock dialog to be showing. Taps its button, then checks that the dialog
        // closes and that a market Uri is started for result by the given activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unlock landscape", ((TextView) dialog.findViewById(R.id.install_full_version)).getText().toString());
        dialog.findViewById(R.id.install_full_version).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared, because the bits above may be set
        // when the request goes through a fragment.
        assertEquals(11, purchase.requestCode & 0xffff);
        assertEquals("market", purchase.intent.getData().getScheme());
        return purchase.intent;
    }

    @Test
    public void aPaidLandscapeAsksToUnlockAndTheUnpaidPurchaseLeavesItClosed() throws Exception {
        openOrganizer();
        LandscapeItem paid = item("showcase_featured", 3);
        // The fourth featured item is paid, and its cell shows the key view.
        assertTrue(paid.paid);
        assertEquals(View.VISIBLE, cell("showcase_featured", 3).findViewById(R.id.key).getVisibility());
        cell("showcase_featured", 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A paid tap keeps the organizer open and shows the unlock dialog instead.
        assertFalse(organizer.isFinishing());
        Intent purchase = unlock(organizer);
        // RESULT_OK alone does not open it. The store's flag is still false, so nothing is
        // selected.
        shadowOf(organizer).receiveResult(purchase, Activity.RESULT_OK, null);
        assertFalse(organizer.isFinishing());
        assertFalse(paid.selected);

        // bought in the store: the same path now opens it
        cell("showcase_featured", 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        purchase = unlock(organizer);
        // The flag is set before the result arrives, so the check that runs on the result finds
        // the landscape paid.
        setLicensed(true);
        shadowOf(organizer).receiveResult(purchase, Activity.RESULT_OK, null);
        assertReturned(organizer, "showcase_featured", paid.landscapeId);
    }

    @Test
    public void onTheCategoryPageUnlockGoesBackToTheOrganizerForThePurchase() throws Exception {
        // Opens the featured page and expects its four items.
        LandscapeCategoryItemsActivity page = openPage("showcase_featured", 4).get();
        Intent pageIntent = page.getIntent();
        RecyclerView list = page.findViewById(R.id.list);
        waitUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On the page, Unlock does not start the purchase itself. The page finishes with result
        // code 11, handing the purchase to the organizer.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.install_full_version).performClick();
        assertTrue(page.isFinishing());
        assertEquals(11, shadowOf(page).getResultCode());

        // On receiving that code, the organizer starts the market purchase itself.
        shadowOf(organizer).receiveResult(pageIntent, 11, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market", shadowOf(organizer).getNextStartedActivityForResult().intent.getData().getScheme());
    }

    @Test
    public void afterARecreateNoHandledRequestRepeatsButAShowingUnlockDialogShowsAgain() throws Exception {
        // Read access is granted but write access is not, so Add asks for permission while Restore
        // does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openOrganizer();
        // The card is started and never answered, so its request stays handled but unresolved.
        assertTrue(cell("showcase_featured", 1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(organizer).getNextStartedActivityForResult());
        // Add asks for the storage permission, which is denied; the restore picker is cancelled
        row(categoryIds().indexOf("author")).findViewById(R.id.add_button).performClick();
        // Add's permission request shows up as a started activity, with 123 in the low bits of its
        // request code.
        ShadowActivity.IntentForResult ask = shadowOf(organizer).getNextStartedActivityForResult();
        assertEquals(123, ask.requestCode & 0xffff);
        // The reply uses the request-permissions intent's extras, with -1 for denied, which brings
        // up a dialog.
        shadowOf(organizer).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Restore goes straight to the folder-tree picker, which is then cancelled.
        row(categoryIds().indexOf("author")).findViewById(R.id.find_button).performClick();
        Intent picker = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(organizer).receiveResult(picker, Activity.RESULT_CANCELED, null);
        cell("showcase_featured", 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        // The unlock dialog is dismissed by cancel, so it should not return after the recreate.
        unlock.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating keeps the view model, so the categories are present without waiting.
        organizer = organizerController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(categoryIds().contains("showcase_featured"));
        // neither the card, the permission request nor the picker opens again, and the dismissed
        // unlock dialog does not come back
        assertNull(shadowOf(organizer).getNextStartedActivityForResult());
        // The latest dialog is still the cancelled one, so no new dialog was created by the
        // recreate.
        assertSame(unlock, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(unlock.isShowing());

        // one showing during a recreate shows again after it
        cell("showcase_featured", 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unlock.isShowing());
        // Recreated while the dialog is showing, the organizer shows a new dialog instance, and
        // its Unlock button works as before.
        organizer = organizerController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(unlock, ShadowAlertDialog.getLatestAlertDialog());
        unlock(organizer);
    }

    /**
     * Opens the organizer, taps the category's header and builds the page from the started intent.
     * It waits until the page's list holds count items. The controller is returned so tests can
     * recreate the page.
     */
    private ActivityController<LandscapeCategoryItemsActivity> openPage(String categoryId, int count) throws Exception {
        openOrganizer();
        row(categoryIds().indexOf(categoryId)).findViewById(R.id.header_section).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<LandscapeCategoryItemsActivity> page = Robolectric.buildActivity(LandscapeCategoryItemsActivity.class,
                shadowOf(organizer).getNextStartedActivityForResult().intent).setup();
        waitUntil(() -> ((RecyclerView) page.get().findViewById(R.id.list)).getAdapter().getItemCount() == count);
        return page;
    }

    @Test
    public void aLoadedCategoryPageTurnedShowsItsItems() throws Exception {
        // After the recreate, the loaded items come back and the progress view stays hidden.
        LandscapeCategoryItemsActivity page = openPage("showcase_nature", 4).recreate().get();
        RecyclerView list = page.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
        assertEquals("Nature", page.getTitle().toString());
    }

    @Test
    public void onATurnedCategoryPageAPaidPickAsksToUnlockAndAFreePickReturnsTheLandscape() throws Exception {
        // The same flow after a recreate: the paid fourth item asks to unlock, cancelling keeps
        // the page open, and a free item is returned at once.
        LandscapeCategoryItemsActivity page = openPage("showcase_featured", 4).recreate().get();
        RecyclerView list = page.findViewById(R.id.list);
        waitUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unlock.isShowing());
        unlock.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());

        // The free item is looked up in the organizer's view model, which must agree with the
        // page's ids.
        LandscapeItem free = item("showcase_featured", 1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertReturned(page, "showcase_featured", free.landscapeId);
        shadowOf(organizer).receiveResult(page.getIntent(), Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertReturned(organizer, "showcase_featured", free.landscapeId);
    }

    @Test
    public void aFailedImportsToastShowsOnceAlsoAfterATurn() throws Exception {
        // The organizer is started to view a file Uri, which it cannot import.
        organizerController = Robolectric.buildActivity(LandscapeOrganizerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/broken.yla"))).setup();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        // The toast names the unsupported scheme.
        assertEquals("Unknown uri scheme file", ShadowToast.getTextOfLatestToast());
        organizer = organizerController.recreate().get();
        waitUntil(() -> categoryIds().contains("showcase_featured"));
        // After the recreate, no second toast is shown, so the error is reported only once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aShowcaseFailureOnTheCategoryPageShowsTheErrorAlsoAfterATurnAndRetryLoadsIt() throws Exception {
        // With the server down and no showcase loaded, the page, built only from its category id,
        // must fail.
        server.stop();
        // the page as Android restores it on its own, before any showcase is loaded
        Intent intent = new Intent().putExtra("categoryId", "showcase_nature");
        ActivityController<LandscapeCategoryItemsActivity> pageController = Robolectric.buildActivity(LandscapeCategoryItemsActivity.class, intent).setup();
        View failed = pageController.get().findViewById(R.id.error);
        waitUntil(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals("Error", ((TextView) failed.findViewById(R.id.text)).getText().toString());
        // The error row replaces the progress view.
        assertEquals(View.GONE, pageController.get().findViewById(R.id.progress).getVisibility());
        // turned, it shows the error row again
        LandscapeCategoryItemsActivity page = pageController.recreate().get();
        View error = page.findViewById(R.id.error);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);

        // A new server comes up before Retry, so the reload can succeed.
        server = TestApp.startServer();
        Button retry = error.findViewById(R.id.button);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        RecyclerView list = page.findViewById(R.id.list);
        // Retry fills in the four items and hides the error.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Nature", page.getTitle().toString());
    }

    @Test
    public void aFailedShowcaseShowsTheErrorRowAndRetryLoadsIt() throws Exception {
        // Started without the menu's intent and with the server down, the showcase load ends in
        // error.
        server.stop();
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().get();
        waitUntil(() -> viewModel().getLoadingState().getValue() != null && viewModel().getLoadingState().getValue().isError());
        RecyclerView categories = organizer.findViewById(R.id.categories_list);
        // The last adapter row has view type 3, and the showcase categories are absent.
        int last = categories.getAdapter().getItemCount() - 1;
        assertEquals(3, categories.getAdapter().getItemViewType(last));
        assertFalse(categoryIds().contains("showcase_featured"));

        server = TestApp.startServer();
        Button retry = row(last).findViewById(R.id.button);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // Retry switches the state to loading at once, before the reload completes.
        assertTrue(viewModel().getLoadingState().getValue().isLoading());
        waitUntil(() -> categoryIds().contains("showcase_featured"));
        assertFalse(viewModel().getLoadingState().getValue().isError());
        // After the reload, the adapter has exactly one row per category, with no extra error row.
        assertEquals(categoryIds().size(), categories.getAdapter().getItemCount());
    }

    @Test
    public void theOrganizerOpenedAgainAfterAFailedShowcaseLoadsIt() throws Exception {
        server.stop();
        // A first organizer fails its load and is then taken through pause, stop and destroy.
        ActivityController<LandscapeOrganizerActivity> failed = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup();
        organizer = failed.get();
        waitUntil(() -> viewModel().getLoadingState().getValue() != null && viewModel().getLoadingState().getValue().isError());
        failed.pause().stop().destroy();

        server = TestApp.startServer();
        // A fresh organizer, with the server back, loads the showcase instead of keeping the
        // earlier error.
        organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().get();
        waitUntil(() -> categoryIds().contains("showcase_featured"));
        assertFalse(viewModel().getLoadingState().getValue().isError());
    }
}
