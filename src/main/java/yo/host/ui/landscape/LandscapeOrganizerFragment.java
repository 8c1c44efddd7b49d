/*
 * Shows the landscape organizer: a vertical list of landscape categories, each holding a
 * horizontal row of thumbnails, plus toolbar, progress overlay, dialogs and two child fragments.
 * LandscapeViewModel, obtained per fragment through ViewModelProviders, drives the screen through
 * LiveData observers and event listeners registered in doCreateView. The fragment turns what it
 * receives into adapter notifications, scrolls, dialogs, permission requests, toasts and activity
 * launches. User input flows back into vm. CategoryListAdapter builds outer rows, and each
 * CategoryViewHolder owns a CategoryItemsAdapter for its row. While binding, the adapters fill
 * three shared maps that later item, thumbnail and banner updates use to reach the right
 * RecyclerView.
 */
package yo.host.ui.landscape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.core.BuildFlags;
import rs.lib.Log;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.android.utils.DrawableUtil;
import rs.lib.android.utils.IntentUtil;
import rs.lib.collections.ListUtil;
import rs.lib.core.ErrorReporter;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.dates.LocaleStrings;
import rs.lib.geom.Size;
import rs.lib.util.GeneralUtil;

import yo.app.ActivityResultHandler;
import yo.app.PermissionCallback;
import yo.app.PermissionRequester;
import yo.app.R;
import yo.host.RestoreHelper;
import yo.host.ui.IntentHelper;
import yo.host.ui.landscape.actionmode.ActionModelStatUiController;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.category.LandscapeCategoryItemsActivity;
import yo.host.ui.landscape.holders.BannerViewHolder;
import yo.host.ui.landscape.holders.BaseCategoryViewHolder;
import yo.host.ui.landscape.holders.ErrorViewHolder;
import yo.host.ui.landscape.holders.ItemListener;
import yo.host.ui.landscape.holders.ItemViewHolder;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.holders.LandscapeViewHolder;
import yo.host.ui.landscape.holders.LandscapeViewItem;
import yo.host.ui.landscape.holders.LoadingViewHolder;
import yo.host.ui.landscape.holders.RandomLandscapeViewHolder;
import yo.host.ui.landscape.holders.StubItemViewHolder;
import yo.host.ui.landscape.holders.ThumbnailsViewHolder;
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader;
import yo.host.ui.landscape.thumbnail.ThumbnailUtils;
import yo.host.ui.landscape.unlock.UnlockLandscapeDialog;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;
import yo.host.ui.landscape.viewmodel.data.category.CategoryResult;
import yo.host.ui.landscape.viewmodel.state.ConfirmDialogState;
import yo.host.ui.landscape.viewmodel.state.LandscapeAction;
import yo.host.ui.landscape.viewmodel.state.LandscapeItemEvent;
import yo.host.ui.landscape.viewmodel.state.LandscapeProgressState;
import yo.host.ui.landscape.viewmodel.state.ListLoadingState;
import yo.host.ui.landscape.viewmodel.state.PermissionState;
import yo.host.ui.landscape.viewmodel.state.ScrollState;
import yo.host.ui.landscape.viewmodel.state.ToastMessage;
import yo.host.ui.landscape.viewmodel.state.event.LandscapeItemUpdate;
import yo.host.ui.landscape.viewmodel.state.event.ViewVisibilityEvent;
import yo.lib.android.YoFragment;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.anim.HintAnimation;
import yo.skyeraser.ui.view.ProgressView;

/**
 * The fragment owns views and dialogs only; every decision about categories, items and actions is
 * read from or forwarded to vm, whose lifetime ends in doDestroy rather than with the view.
 */
public class LandscapeOrganizerFragment extends YoFragment {
    private static final String TAG = "LandscapeOrganizerFragment";

    static {
        // Runs once when the class loads, before any layout of this fragment inflates, so vector
        // drawables referenced from resources can be loaded through the compat library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Holds only the unlock dialog built by showActionDialog, so updateConfirmDialog can dismiss
     * it later. The yes/no dialog from showConfirmDialog is never stored here.
     */
    private AlertDialog dialog;
    private LinearLayoutManager layoutManager;
    private RecyclerView categoriesList;
    private Drawable keyIcon;
    private Drawable backIcon;
    /**
     * Side length in pixels of a square thumbnail. It sizes the loader's output, item cell widths,
     * the tiles-per-row count in isWithinFirstScreen and the half-tile scroll offsets.
     */
    private int thumbnailSize;
    private LandscapeThumbnailLoader thumbnailController;
    private View contentSection;
    private View topSection;
    private Button actionButton;
    /**
     * Views disabled on click, such as a category's Edit button. onResume enables them again and
     * empties the list. onDestroyView also empties it, because the views belong to the destroyed
     * hierarchy.
     */
    private List<View> pendingEnableViews = new ArrayList<View>();
    private ActionModelStatUiController menuController;
    /**
     * One pool shared by every inner row, so item holders scrolled out of one category can be
     * reused by another instead of being inflated again.
     */
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    private ProgressView progressView;
    private LandscapeViewModel vm;
    private ItemListener itemListener;
    private CategoryListAdapter categoryAdapter;
    private PermissionRequester permissions;
    /**
     * Category id to the inner RecyclerView currently bound for it, written on every bindCategory.
     * Thumbnail and item updates look rows up here. An id with no entry makes those updates log
     * and return. The entry is removed when a category becomes empty.
     */
    private Map<String, RecyclerView> categoryListsByName = new HashMap();
    /**
     * Outer adapter position to inner RecyclerView, written only when an inner list gets its
     * adapter for the first time. scrollToItem reads it to find the row to scroll.
     */
    private SparseArray<RecyclerView> listsByPosition = new SparseArray();
    /**
     * Outer adapter position to banner holder, written on each bind of a banner row. forEachBanner
     * walks it to release banners on stop and on the close animation.
     */
    private SparseArray<BannerViewHolder> bannerViews = new SparseArray();
    private RestoreHelper restoreHelper;
    /**
     * Stays null until startRestoration runs. Until then, every activity result goes straight to
     * vm.onActivityResult.
     */
    private ActivityResultHandler activityResultHandler;
    /**
     * Becomes true once a scroll to the saved item is done or judged unnecessary. After that,
     * bindCategory stops scrolling inner rows on its own.
     */
    private boolean initialScrollDone;

    public LandscapeOrganizerFragment() {
        setName("LandscapeOrganizerFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than with the view, so one controller spans view recreation. It is
        // bound to the action-mode state in doCreateView and disposed only in doDestroy.
        this.menuController = new ActionModelStatUiController((AppCompatActivity) getActivity());
    }

    /**
     * Builds the view in a fixed order: toolbar, permission callbacks, thumbnail loader, outer
     * list with its adapter, then vm and its subscriptions, and finally vm.init and vm.start. The
     * adapter is attached before vm is assigned. It reads vm in getItemCount, so that call must
     * not happen before vm is set later in this method.
     */
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, container, false);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's action bar for as long as this view exists;
        // onDestroyView sets it back to null.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackNavigationListener(getActivity()));
        if (BuildFlags.homeAsUpEnabled) {
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        setTitle(LocaleStrings.get("Landscapes"));
        this.permissions = new PermissionRequester(this);
        // Callback for request code 123, paired with vm's primary permission state. A denial opens
        // showPermissionError with that state, whose Retry asks again.
        this.permissions.register(123, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // An empty result means the request was interrupted and is ignored. Only the first
                // entry is read because requestPermission always asks for a single permission.
                if (grantResults.length == 0) {
                    return;
                }
                // The primary state comes from a plain getter, but the secondary one below is read
                // from LiveData with requireValue, so it must hold a value by the time a result
                // arrives.
                PermissionState state = LandscapeOrganizerFragment.this.vm.getPrimaryPermissionState();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    state.callback.onResult(grantResults);
                } else {
                    LandscapeOrganizerFragment.this.showPermissionError(state);
                }
            }
        });
        // Callback for request code 124, paired with vm's secondary permission state. It follows
        // the same grant-or-error logic as the 123 callback.
        this.permissions.register(124, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) {
                    return;
                }
                PermissionState state = LandscapeOrganizerFragment.this.vm.getSecondaryPermissionState().requireValue();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    state.callback.onResult(grantResults);
                } else {
                    LandscapeOrganizerFragment.this.showPermissionError(state);
                }
            }
        });
        this.contentSection = rootView.findViewById(R.id.content_section);
        this.progressView = (ProgressView) rootView.findViewById(R.id.progress_view);
        this.topSection = rootView.findViewById(R.id.top_section);
        // Computed once per view creation from the activity, so after a configuration change that
        // recreates the view the size is recalculated.
        this.thumbnailSize = ThumbnailUtils.getThumbnailSize(getActivity());
        this.thumbnailController = new LandscapeThumbnailLoader(getActivity());
        this.thumbnailController.setThumbnailSize(new Size(this.thumbnailSize, this.thumbnailSize));
        // A general change event from the loader is only forwarded to vm. A ready thumbnail
        // instead notifies the single cell that waits for it, through onThumbnailReady.
        this.thumbnailController.onChange.add((EventListener<Event>) event -> onThumbnailLoaderEvent(event));
        this.thumbnailController.onThumbnailReady.add(update -> onThumbnailReady(update));
        this.categoriesList = (RecyclerView) rootView.findViewById(R.id.categories_list);
        // Space under the final outer row. For example, on a 2.0 density screen 92dp is 184px. The
        // decoration compares against getItemCount, which counts loading and error rows, so the
        // space goes under whichever row is last, category or not.
        final int bottomMargin = DisplayUtil.dpToPx(getActivity(), 92);
        this.categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomMargin;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        // The categories scroll vertically, and each inner list scrolls horizontally.
        this.layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        this.categoriesList.setLayoutManager(this.layoutManager);
        // Nested scrolling stays on for the outer list, so it can take part in nested scroll with
        // a scrolling parent in the layout.
        this.categoriesList.setNestedScrollingEnabled(true);
        this.categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // A touch during a fling stops the fling at once. Returning false never consumes
                // the event, so the same touch still reaches the rows underneath.
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Log.debug(LandscapeOrganizerFragment.TAG, "stopScroll", new Object[0]);
                    rv.stopScroll();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Starts empty and is filled by refresh() once vm reports categories through
        // getCategoriesUpdate. No category row can bind before that.
        this.categoryAdapter = new CategoryListAdapter(Collections.emptyList());
        this.categoriesList.setAdapter(this.categoryAdapter);
        this.categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            // lastState starts at 0, which equals SCROLL_STATE_IDLE, so the first drag after
            // creation counts as a change and fires onCategoriesScrollStart.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The start callback fires once when a drag begins, not on repeated callbacks for
                // the same state.
                if (this.lastState != newState) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        LandscapeOrganizerFragment.this.vm.onCategoriesScrollStart();
                    }
                    this.lastState = newState;
                }
            }
        });
        // With a zero change duration, notifyItemChanged on a category row swaps its content at
        // once instead of cross-fading old and new rows.
        this.categoriesList.getItemAnimator().setChangeDuration(0L);
        // ViewModelProviders.of(this) scopes the model to this fragment, so the same instance
        // comes back when the view or fragment is recreated for a configuration change.
        this.vm = ViewModelProviders.of(this).get(LandscapeViewModel.class);
        // Every observe call uses the fragment as the lifecycle owner, so delivery pauses while
        // the fragment is stopped and resumes with the latest value.
        this.vm.getProgress().observe(this, state -> updateProgress(state));
        this.vm.getTopSectionVisibility().observe(this, e -> onTopSectionVisibility(e));
        this.vm.getCategoriesUpdate().observe(this, aBoolean -> onCategoriesChanged(aBoolean));
        // These two are plain event listeners, not lifecycle-aware. onDestroyView removes all
        // itemUpdateEvent listeners, so item updates do not reach a destroyed view.
        this.vm.getActionModeEvent().add(event -> onItemEvent(event));
        this.vm.itemUpdateEvent.add(update -> onItemUpdated(update));
        this.vm.getCategoryUpdate().observe(this, update -> onCategoryUpdated(update));
        this.vm.getPermissionRequest().observe(this, state -> onPermissionRequested(state));
        this.vm.getAction().observe(this, state -> onActionEvent(state));
        this.vm.getToast().observe(this, toast -> onToastRequested(toast));
        // Category scroll requests are posted instead of run in the callback; see
        // postScrollToCategory.
        this.vm.getScrollToCategory().observe(this, categoryIndex -> postScrollToCategory(categoryIndex));
        this.vm.getScrollState().observe(this, state -> onScrollStateRequested(state));
        this.vm.getHintVisibility().observe(this, visible -> onHintVisibilityChanged(visible));
        this.vm.getUnlockDialog().observe(this, state -> onConfirmDialogUpdated(state));
        this.vm.getConfirmDialog().observe(this, state -> onConfirmDialogShown(state));
        this.vm.getRestoreRequest().observe(this, restore -> onRestoreRequested(restore));
        // The controller observes action-mode state directly, while action-mode item events reach
        // it through onItemEvent.
        this.menuController.bind(this.vm.getActionModeModel().state);
        // The test section is always hidden. Its button remains wired to onTestClick.
        rootView.findViewById(R.id.test_section).setVisibility(View.GONE);
        rootView.findViewById(R.id.test_button).setOnClickListener(v -> onTestClick(v));
        // The key icon is built once per view and handed to every LandscapeViewHolder. The back
        // icon goes to each category's more button.
        this.keyIcon = DrawableUtil.getColoredDrawable(getActivity(), R.drawable.ic_key_24dp, -1040187393);
        this.backIcon = DrawableUtil.getTintedDrawable(activity, R.drawable.ic_arrow_back_grey_24dp, R.color.default_icon_color);
        // saveState in onSaveInstanceState writes the bundle that init reads back here after
        // recreation.
        this.vm.init(getArguments(), savedInstanceState);
        this.vm.start();
        // Child fragments are added only on a fresh start. After recreation the child
        // FragmentManager restores them by itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            TopSectionFragment topSectionFragment = new TopSectionFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.speed_dial_section, new SpeedDialFragment()).replace(R.id.top_section, topSectionFragment).commit();
        }
        return rootView;
    }

    private void onThumbnailLoaderEvent(Event event) {
        this.vm.onThumbnailsChanged();
    }

    /**
     * Notifies only the cell at the reported position in the category's current inner list. If
     * that category has no bound row, the update is logged and dropped.
     */
    private void onThumbnailReady(LandscapeThumbnailLoader.ThumbnailUpdate update) {
        int index = update.position;
        LandscapeItem item = update.item;
        RecyclerView list = this.categoryListsByName.get(item.categoryId);
        if (list == null) {
            Log.log(TAG, "onThumbnailReady: list NOT found for %s", item.categoryId);
            return;
        }
        list.getAdapter().notifyItemChanged(index);
    }

    /**
     * A null state is ignored, so LiveData holding no value does not hide or show the overlay.
     */
    private void updateProgress(LandscapeProgressState state) {
        if (state == null) {
            return;
        }
        if (state.isVisible) {
            showProgress(state);
        } else {
            hideProgress();
        }
    }

    /**
     * Item updates arrive as events rather than LiveData, so this runs for every update even while
     * the fragment is stopped.
     */
    private void onItemUpdated(LandscapeItemUpdate update) {
        onItemStateChanged(update);
    }

    private void onCategoryUpdated(CategoryResult update) {
        onCategoryStateChanged(update);
    }

    private void onCategoriesChanged(Boolean aBoolean) {
        refreshCategories();
    }

    private void onItemEvent(LandscapeItemEvent event) {
        this.menuController.handle(event);
    }

    private void onTopSectionVisibility(ViewVisibilityEvent e) {
        setTopSectionVisibility(e);
    }

    private void onPermissionRequested(PermissionState state) {
        requestPermission(state);
    }

    private void onActionEvent(LandscapeAction event) {
        dispatchAction(event);
    }

    private void onToastRequested(ToastMessage toast) {
        showToast(toast);
    }

    /**
     * The scroll runs later from the list's message queue, not inside the LiveData callback. It
     * then sees any layout that a data change queued ahead of it.
     */
    private void postScrollToCategory(final Integer categoryIndex) {
        this.categoriesList.post(new Runnable() {
            public void run() {
                LandscapeOrganizerFragment.this.onScrollToCategoryRequested(categoryIndex);
            }
        });
    }

    private void onScrollToCategoryRequested(Integer categoryIndex) {
        scrollToCategory(categoryIndex.intValue(), false);
    }

    private void onScrollStateRequested(ScrollState state) {
        onItemScrollStateChanged(state);
    }

    private void onHintVisibilityChanged(Boolean visible) {
        showHintIfVisible(visible.booleanValue());
    }

    private void onConfirmDialogUpdated(ConfirmDialogState state) {
        updateConfirmDialog(state);
    }

    private void onConfirmDialogShown(ConfirmDialogState event) {
        showConfirmDialog(event);
    }

    private void onRestoreRequested(Boolean restore) {
        startRestoration(restore);
    }

    /**
     * Forces a visible, cancelable progress state through the same LiveData, which drives
     * updateProgress and showProgress exactly as a real request would.
     */
    private void onTestClick(View v) {
        MutableLiveData<LandscapeProgressState> progress = (MutableLiveData) this.vm.getProgress();
        LandscapeProgressState state = new LandscapeProgressState(true);
        state.cancelable = true;
        progress.setValue(state);
    }

    /**
     * Banner rows are notified so they bind again and become registered in bannerViews, after
     * onStop or the close animation released them.
     */
    @Override
    public void onStart() {
        super.onStart();
        notifyBannerItemChanged();
    }

    /**
     * Banners are released before super.onStop, while the fragment still counts as started.
     */
    @Override
    public void onStop() {
        releaseBanners();
        super.onStop();
    }

    /**
     * Tears down only view-bound parts. The loader is deactivated, disposed and nulled, so a
     * repeated call skips it. Pending views are dropped and item listeners removed. vm itself
     * lives on until doDestroy.
     */
    @Override
    public void onDestroyView() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(null);
        if (this.thumbnailController != null) {
            this.thumbnailController.setActive(false);
            this.thumbnailController.dispose();
            this.thumbnailController = null;
        }
        this.pendingEnableViews.clear();
        this.vm.itemUpdateEvent.removeAll();
        super.onDestroyView();
    }

    /**
     * Releases objects that outlive the view. Fields are nulled after disposal, and
     * onRequestPermissionsResult checks permissions for null so a late result after this point is
     * ignored.
     */
    @Override
    public void doDestroy() {
        this.menuController.dispose();
        if (this.permissions != null) {
            this.permissions.dispose();
            this.permissions = null;
        }
        if (this.vm != null) {
            this.vm.dispose();
            this.vm = null;
        }
    }

    /**
     * Results whose code is pending or registered, such as 123 and 124, go to the requester, which
     * calls the matching callback. Any other code is reported to ErrorReporter.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.permissions != null) {
            if (this.permissions.isRequestPending(requestCode) || this.permissions.isRegistered(requestCode)) {
                this.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            String message = "Unexpetcted permission result for RC=" + requestCode;
            GeneralUtil.requireTrue(this.permissions.isRequestPending(requestCode), message);
            ErrorReporter.instance.report(new Exception(message));
        }
    }

    /**
     * The restore handler gets first chance at a result. vm receives it when no handler exists yet
     * or the handler returns false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHandler activityResultHandler = this.activityResultHandler;
        if (activityResultHandler == null || !activityResultHandler.handle(requestCode, resultCode, data, new Object[0])) {
            this.vm.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.vm.onConfigurationChanged();
    }

    /**
     * For any transit other than close, the animation from super, possibly null, is returned
     * unchanged.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);
        // Closing uses a 10ms fade, and banners are released when it ends. Every other transition
        // keeps the default animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            a = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            a.setDuration(10);
            a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    LandscapeOrganizerFragment.this.releaseBanners();
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return a;
    }

    /**
     * Fires for show and hide transactions, which keep the view alive. Hiding only informs vm.
     * Showing first rebinds banner rows, as onStart does, and then informs vm.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            this.vm.onHidden();
            return;
        }
        notifyBannerItemChanged();
        this.vm.onShown();
    }

    /**
     * Returning true consumes the back press. The result simply mirrors vm.onBackPressed.
     */
    @Override
    public boolean doBackPressed() {
        Log.log(TAG, "doBackPressed");
        if (this.vm.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * The bundle is filled only by vm.saveState. doCreateView hands it back to vm.init on
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        this.vm.saveState(bundle);
    }

    /**
     * Views disabled in a click handler are enabled only here. For example, Edit stays disabled
     * until the fragment resumes, typically after the activity it triggered returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.vm.onResume();
        int n = this.pendingEnableViews.size();
        for (int i = 0; i < n; i++) {
            this.pendingEnableViews.get(i).setEnabled(true);
        }
        this.pendingEnableViews.clear();
    }

    /**
     * Request codes REQUEST_UNLOCK, 12 and 13 all use the same action intent. Only the request
     * code tells their results apart in onActivityResult.
     */
    private void startActivityByCode(int requestCode) {
        startActivityForResult(IntentUtil.createActionIntent(), requestCode);
    }

    private void startSettingsActivity(int requestId) {
        startActivityForResult(IntentHelper.createSettingsIntent(), requestId);
    }

    /**
     * Extras prepared by vm are copied into the intent unchanged, and the action's request code
     * routes the result back.
     */
    private void startCardActivity(LandscapeAction action) {
        Intent intent = new Intent(getActivity(), LandscapeCardActivity.class);
        intent.putExtras(action.extras);
        startActivityForResult(intent, action.requestCode);
    }

    private void startCategoryItemsActivity(LandscapeAction action) {
        Intent intent = new Intent(getActivity(), LandscapeCategoryItemsActivity.class);
        intent.putExtras(action.extras);
        startActivityForResult(intent, action.requestCode);
    }

    private void refreshCategories() {
        this.categoryAdapter.refresh();
    }

    /**
     * GONE rather than INVISIBLE, so the top section takes no space while hidden.
     */
    private void setTopSectionVisibility(ViewVisibilityEvent e) {
        this.topSection.setVisibility(e.visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes an item change to the right list. The "random" category has no inner list in the
     * maps, so its whole outer row is rebound instead. Other categories get a single-position
     * change or removal on their inner adapter. When both flags are set, updated wins.
     */
    private void onItemStateChanged(LandscapeItemUpdate event) {
        Log.log(TAG, "onItemStateChanged: cat=%s, item=%d, updated=%b, removed=%b", event.categoryId, Integer.valueOf(event.position), Boolean.valueOf(event.updated), Boolean.valueOf(event.removed));
        if (event.categoryId.equals("random")) {
            int index = ListUtil.indexOf(this.vm.getCategories().getValue(), new ListUtil.Condition<LandscapeViewItem>() {
                // ListUtil.Condition takes no parameter. condition() reads this.item, the element
                // currently under test.
                @Override
                protected boolean condition() {
                    return this.item.id.equals("random");
                }
            });
            this.categoryAdapter.notifyItemChanged(index);
            return;
        }
        RecyclerView list = this.categoryListsByName.get(event.categoryId);
        String message = String.format("onItemStateChanged: no list for category %s", new Object[]{event.categoryId});
        if (list == null) {
            Log.log(TAG, message);
            return;
        }
        if (event.updated) {
            list.getAdapter().notifyItemChanged(event.position);
        } else if (event.removed) {
            list.getAdapter().notifyItemRemoved(event.position);
        }
    }

    /**
     * Handles three cases in order. A changed category rebinds its outer row. An empty category
     * reloads the outer list and drops its name mapping. Otherwise the inner row's items are
     * replaced from vm's list and the row scrolls to the first selected item.
     */
    private void onCategoryStateChanged(CategoryResult update) {
        Log.debug(TAG, "onCategoryStateChanged: onCategoryStateChanged %s", update.categoryId);
        if (update.changed) {
            Log.log(TAG, "onCategoryStateChanged: updating category view");
            this.categoryAdapter.notifyItemChanged(this.categoryAdapter.findCategoryPosition(update.categoryId));
            return;
        } else if (update.empty) {
            Log.log(TAG, "onCategoryStateChanged: removing category %s", update.categoryId);
            this.categoryAdapter.refresh();
            // Without this mapping, later thumbnail and item updates for the removed id log and
            // return instead of notifying a row that may now show another category.
            this.categoryListsByName.remove(update.categoryId);
            return;
        } else {
            RecyclerView itemListView = this.categoryListsByName.get(update.categoryId);
            if (itemListView == null) {
                Log.debug(TAG, "onCategoryStateChanged: item list NOT found", new Object[0]);
                return;
            }
            CategoryItemsAdapter listAdapter = (CategoryItemsAdapter) itemListView.getAdapter();
            List<LandscapeViewItem> categories = this.vm.getCategories().getValue();
            if (categories == null) {
                Log.debug(TAG, "onCategoryStateChanged: categories NOT loaded");
                Log.severe("categories NOT loaded");
                return;
            }
            int index = ListUtil.indexOf(categories, new ListUtil.Condition<LandscapeViewItem>() {
                @Override
                protected boolean condition() {
                    return this.item.id.equals(update.categoryId);
                }
            });
            // index is the category's position in vm's list, which is the same list refresh()
            // installs in the outer adapter, so it doubles as the outer row position.
            LandscapeViewItem category = index == -1 ? null : categories.get(index);
            if (category == null) {
                Log.debug(TAG, "onCategoryStateChanged: category NOT found");
                Log.severe("category NOT found");
                return;
            }
            listAdapter.updateItems(category, category.items);
            // Finds the first item flagged selected. For example, a selected item at position 5 in
            // the category at index 2 leads to scrollToItem(2, 5). With no selection, the row
            // keeps its scroll.
            int scrollPosition = ListUtil.indexOf(category.items, new ListUtil.Condition<LandscapeItem>() {
                @Override
                protected boolean condition() {
                    if (this.item.selected) {
                        return true;
                    }
                    return false;
                }
            });
            if (scrollPosition != -1) {
                scrollToItem(index, scrollPosition);
                return;
            }
            return;
        }
    }

    /**
     * Posted so that it runs after pending layout, by which time the activity may be gone, hence
     * the null check. The outer list moves first when asked, then the inner row scrolls to the
     * item.
     */
    private void onItemScrollStateChanged(final ScrollState state) {
        Log.log(TAG, "onItemScrollStateChanged: state=%s", state);
        this.categoriesList.post(new Runnable() {
            public void run() {
                if (LandscapeOrganizerFragment.this.getActivity() == null) {
                    Log.log(LandscapeOrganizerFragment.TAG, "onItemScrollStateChanged: skipping cause activity is null!");
                    return;
                }
                if (state.scrollCategory) {
                    LandscapeOrganizerFragment.this.scrollToCategory(state.categoryIndex, state.center);
                }
                LandscapeOrganizerFragment.this.scrollToItem(state.categoryIndex, state.itemIndex);
            }
        });
    }

    /**
     * Releases every banner holder recorded in bannerViews, whether or not it is still attached.
     */
    private void releaseBanners() {
        forEachBanner(new ActionCallback<BannerViewHolder>() {
            public void performAction(BannerViewHolder item) {
                releaseBanner(item);
            }
        });
    }

    private static void releaseBanner(BannerViewHolder banner) {
        banner.release();
    }

    /**
     * Gives the positions of all "banner" categories in vm's list, which match outer adapter
     * positions once refresh has run. When categories are not loaded yet, it does nothing.
     */
    private void forEachBannerIndex(ActionCallback<Integer> callback) {
        LiveData<List<LandscapeViewItem>> cats = this.vm.getCategories();
        if (cats.getValue() != null) {
            List<LandscapeViewItem> categories = cats.getValue();
            for (int i = 0; i < categories.size(); i++) {
                LandscapeViewItem category = categories.get(i);
                if ("banner".equals(category.id)) {
                    callback.performAction(Integer.valueOf(i));
                }
            }
        }
    }

    private void notifyCategoryChanged(Integer position) {
        this.categoriesList.getAdapter().notifyItemChanged(position.intValue());
    }

    /**
     * Rebinding a banner position runs bindHolder again, which re-registers the holder in
     * bannerViews and binds it.
     */
    private void notifyBannerItemChanged() {
        forEachBannerIndex(new ActionCallback<Integer>() {
            public void performAction(Integer item) {
                LandscapeOrganizerFragment.this.notifyCategoryChanged(item);
            }
        });
    }

    /**
     * Walks the SparseArray by index and reads each value through keyAt. Null values are skipped.
     * Entries are never removed here, so a holder released once can be released again on the next
     * pass.
     */
    private void forEachBanner(ActionCallback<BannerViewHolder> callback) {
        int i = 0;
        while (i < this.bannerViews.size()) {
            BannerViewHolder holder = this.bannerViews.get(this.bannerViews.keyAt(i));
            if (holder != null) {
                callback.performAction(holder);
            }
            i++;
        }
    }

    /**
     * Turns a vm action into a launch chosen by its request code. A code with no case launches
     * nothing. vm.onActionHandled runs after every action, whether or not an activity actually
     * started.
     */
    private void dispatchAction(LandscapeAction action) {
        switch (action.requestCode) {
            case 2:
                openImageCapture(action);
                break;
            case 3:
                startSettingsActivity(action.requestCode);
                break;
            case LandscapeViewModel.REQUEST_PICK_PHOTO:
                startPhotoPicker(action);
                break;
            case LandscapeViewModel.REQUEST_PROPERTIES:
                openSkyEraserProperties(action);
                break;
            case LandscapeViewModel.REQUEST_SHARE:
                shareLandscape(action);
                break;
            // REQUEST_EDIT and code 8 both open the landscape in the editor activity. Their
            // results are told apart by request code.
            case LandscapeViewModel.REQUEST_EDIT:
            case 8:
                openSkyEraserLandscape(action);
                break;
            case LandscapeViewModel.REQUEST_NEW_PHOTO:
                openSkyEraserNewPhoto(action);
                break;
            case 10:
                IntentHelper.openUri(getActivity(), action.uri);
                break;
            case LandscapeViewModel.REQUEST_UNLOCK:
            case 12:
            case 13:
                startActivityByCode(action.requestCode);
                break;
            case LandscapeViewModel.REQUEST_CARD:
                startCardActivity(action);
                break;
            case LandscapeViewModel.REQUEST_CATEGORY:
                startCategoryItemsActivity(action);
                break;
        }
        // Runs after the launch call returns, not when the launched activity finishes; its result
        // still arrives in onActivityResult.
        this.vm.onActionHandled(action);
    }

    /**
     * These three editor launches differ only in their action string. Only the new-photo variant
     * also copies the action's extras.
     */
    private void openSkyEraserNewPhoto(LandscapeAction action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(action.uri);
        intent.putExtras(action.extras);
        startActivityForResult(intent, action.requestCode);
    }

    private void openSkyEraserLandscape(LandscapeAction action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE");
        intent.setData(action.uri);
        startActivityForResult(intent, action.requestCode);
    }

    private void openSkyEraserProperties(LandscapeAction action) {
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES");
        intent.setData(action.uri);
        startActivityForResult(intent, action.requestCode);
    }

    /**
     * "output" is the standard extra telling the camera where to write the image. When no app can
     * resolve the intent, nothing starts and no result comes back, though dispatchAction still
     * reports the action handled.
     */
    private void openImageCapture(LandscapeAction action) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            intent.putExtra("output", action.uri);
            startActivityForResult(intent, action.requestCode);
        }
    }

    private void startPhotoPicker(LandscapeAction action) {
        startActivityForResult(IntentUtil.createPickImageIntent(), action.requestCode);
    }

    /**
     * Builds a send intent with a custom MIME type, a localized subject, plain and HTML bodies
     * with a download link, and any clip data prepared by vm. It is wrapped in a chooser launched
     * for a result, with the action's extras copied first.
     */
    private void shareLandscape(LandscapeAction action) {
        String shareTitle = LocaleStrings.get("Share");
        String subject = LocaleStrings.get("YoWindow Weather") + " | " + LocaleStrings.get("Landscape");
        String plainText = LocaleStrings.get("YoWindow Weather app required to open the landscape.") + "\n" + LocaleStrings.get("Download YoWindow Weather") + " https://download.example/app\n";
        String htmlText = LocaleStrings.get("YoWindow Weather app required to open the landscape.") + "\n<br/><a href=\"https://download.example/app\">Download Skyview Weather</a>\n<br/>";
        Intent intent = new Intent();
        intent.putExtras(action.extras);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.setType("application/skyview");
        intent.putExtra("android.intent.extra.TEXT", plainText);
        intent.putExtra("android.intent.extra.HTML_TEXT", htmlText);
        if (action.clipData != null) {
            intent.setClipData(action.clipData);
        }
        // The flag is OR'ed in so the flags already on the intent are kept.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(Intent.createChooser(intent, shareTitle), action.requestCode);
    }

    /**
     * A visible state builds and shows a new unlock dialog. A hidden state dismisses the stored
     * one, if any, and forgets it. A null value is ignored.
     */
    private void updateConfirmDialog(ConfirmDialogState state) {
        if (state == null) {
            return;
        }
        if (state.isVisible) {
            showActionDialog();
            return;
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = null;
    }

    /**
     * The dialog's two events map to vm.onUnlockConfirmed and onActionDismissed. The reference is
     * kept so a later hidden state can dismiss it.
     */
    private void showActionDialog() {
        UnlockLandscapeDialog unlockLandscapeDialog = new UnlockLandscapeDialog(getActivity());
        final LandscapeOrganizerFragment fragment = this;
        unlockLandscapeDialog.unlockClicked.add(object -> fragment.onActionConfirmed(object));
        unlockLandscapeDialog.dismissed.add(object -> fragment.onActionDismissed(object));
        this.dialog = unlockLandscapeDialog.createDialog();
        this.dialog.show();
    }

    private void onActionConfirmed(Object event) {
        this.vm.onUnlockConfirmed();
    }

    /**
     * The reference is cleared before vm hears about the dismissal, so a hidden state that follows
     * does not dismiss the dialog again.
     */
    private void onActionDismissed(Object object) {
        this.dialog = null;
        this.vm.onUnlockDismissed();
    }

    /**
     * Builds a fresh yes/no dialog each time a visible event arrives and does not store it. Only
     * Yes reaches vm. No and cancel just close the dialog. A hidden or null event does nothing.
     */
    private void showConfirmDialog(ConfirmDialogState event) {
        if (event == null) {
            return;
        }
        if (event.isVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(event.message);
            builder.setPositiveButton(LocaleStrings.get("Yes"), (dialog, which) -> LandscapeOrganizerFragment.this.onConfirmYes(dialog, which));
            builder.setNegativeButton(LocaleStrings.get("No"), (dialog, which) -> LandscapeOrganizerFragment.onConfirmCancel(dialog, which));
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnCancelListener(dialog -> LandscapeOrganizerFragment.onDialogCancel(dialog));
            alertDialog.show();
        }
    }

    private static void onConfirmCancel(DialogInterface dialog, int which) {
    }

    private static void onPermissionCancel(DialogInterface dialog, int which) {
    }

    private static void onDialogCancel(DialogInterface dialog) {
    }

    private void onConfirmYes(DialogInterface dialog, int which) {
        this.vm.onConfirmYes();
    }

    private void showHintIfVisible(boolean visible) {
        if (this.actionButton == null) {
            return;
        }
        if (this.actionButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!visible) {
            new HintAnimation(this.actionButton).start();
        }
    }

    /**
     * Only a true value starts anything. Each start creates a new result handler, constructed with
     * 15, and a new RestoreHelper, replacing earlier ones. The handler then receives activity
     * results first in onActivityResult.
     */
    private void startRestoration(Boolean restore) {
        if (restore.booleanValue()) {
            this.activityResultHandler = new ActivityResultHandler(15);
            this.restoreHelper = new RestoreHelper(this, this.activityResultHandler);
            this.restoreHelper.onFinish.add(result -> onRestoreResult(result));
            this.restoreHelper.start(RestoreHelper.Mode.RESTORATION);
        }
    }

    /**
     * Only RestoreHelper.Result.OK counts as success. Any other result leaves vm untouched.
     */
    private void onRestoreResult(RestoreHelper.Result result) {
        boolean succeeded;
        if (result == RestoreHelper.Result.OK) {
            succeeded = true;
        } else {
            succeeded = false;
        }
        onRestoreConfirmed(succeeded);
    }

    private void onRestoreConfirmed(boolean success) {
        if (success) {
            this.vm.onRestored();
        }
    }

    /**
     * The text and duration come straight from vm's message.
     */
    private void showToast(ToastMessage toast) {
        Toast.makeText(getActivity(), toast.text, toast.duration).show();
    }

    /**
     * A null permission is treated as a broken state and throws. A request already pending for
     * this code is only logged, so at most one system dialog per code is open. Otherwise exactly
     * one permission is requested.
     */
    private void requestPermission(PermissionState event) {
        if (event.permission == null) {
            throw new IllegalStateException("state.permission is null");
        } else if (this.permissions.isRequestPending(event.requestCode)) {
            Log.log(TAG, "showPermissionDialog: permission dialog already shown");
        } else {
            this.permissions.request(event.requestCode, new String[]{event.permission});
        }
    }

    /**
     * Shows a cancelable dialog with vm's localized message. Retry calls requestPermission again
     * with the same state. Cancel just closes it.
     */
    private void showPermissionError(PermissionState event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(LocaleStrings.get(event.message)).setCancelable(true).setTitle(LocaleStrings.get(LocaleStrings.get("Landscapes")))
                .setNegativeButton(LocaleStrings.get("Cancel"), (dialog, which) -> LandscapeOrganizerFragment.onPermissionCancel(dialog, which))
                .setPositiveButton(LocaleStrings.get("Retry"), (dialog, which) -> retryPermission(event, dialog, which));
        builder.create().show();
    }

    private void retryPermission(PermissionState event, DialogInterface dialog, int which) {
        requestPermission(event);
    }

    /**
     * Every showProgress adds a cancel listener, and this removes them all, so listeners do not
     * pile up across show and hide cycles.
     */
    private void hideProgress() {
        this.progressView.setVisibility(View.GONE);
        this.progressView.onCancel.removeAll();
    }

    private void onDismissed(Object event) {
        this.vm.onProgressCancel();
    }

    /**
     * The text falls back to the localized "Please wait..." when the state's text is null or
     * empty. Cancel on the view reaches vm.onProgressCancel through onDismissed.
     */
    private void showProgress(LandscapeProgressState state) {
        this.progressView.onCancel.add(object -> onDismissed(object));
        this.progressView.setVisibility(View.VISIBLE);
        String text = LocaleStrings.get("Please wait...");
        if (!TextUtils.isEmpty(state.text)) {
            text = state.text.toString();
        }
        this.progressView.setText(text);
        this.progressView.setCancelable(state.cancelable);
    }

    /**
     * Created lazily and shared by every LandscapeViewHolder. Clicks reach vm only while
     * isVisible() is true, so taps during a hide or close are dropped. Long clicks are always
     * forwarded, and vm's return value reports whether the long click was consumed.
     */
    private ItemListener getItemListener() {
        if (this.itemListener == null) {
            this.itemListener = new ItemListener() {
                @Override
                public void onItemClick(int adapterPosition, LandscapeItem landscapeItem) {
                    if (LandscapeOrganizerFragment.this.isVisible()) {
                        LandscapeOrganizerFragment.this.vm.onItemClick(adapterPosition, landscapeItem);
                    }
                }

                @Override
                public boolean onItemLongClick(int adapterPosition, LandscapeItem landscapeItem) {
                    return LandscapeOrganizerFragment.this.vm.onItemLongClick(adapterPosition, landscapeItem);
                }

                @Override
                public void loadThumbnail(int index, LandscapeItem landscapeItem, ImageView targetView) {
                    LandscapeOrganizerFragment.this.thumbnailController.load(LandscapeOrganizerFragment.this.getActivity(), index, landscapeItem, targetView);
                }
            };
        }
        return this.itemListener;
    }

    /**
     * Decides whether an inner row needs scrolling. Positions 0 and 1 count as visible in any
     * category. For category 0 the answer instead comes from isWithinFirstScreen. A visible item
     * marks the initial scroll done. Otherwise the row is found by outer position, and the item is
     * placed half a tile from the start.
     */
    private void scrollToItem(int categoryIndex, int position) {
        Log.log(TAG, "scrollToItem: %d -> %d", Integer.valueOf(categoryIndex), Integer.valueOf(position));
        if (getActivity() == null) {
            return;
        }
        boolean alreadyVisible = false;
        if (position < 2) {
            alreadyVisible = true;
        }
        // This assignment overrides the position check above, so in category 0 the screen-width
        // rule alone decides.
        if (categoryIndex == 0) {
            alreadyVisible = isWithinFirstScreen(position);
        }
        if (alreadyVisible) {
            Log.log(TAG, "scrollToItem: category NOT loaded yet");
            this.initialScrollDone = true;
            return;
        }
        RecyclerView list = this.listsByPosition.get(categoryIndex);
        if (list == null) {
            Log.log(TAG, "scrollToItem: category NOT loaded yet");
            return;
        } else if (position == list.getAdapter().getItemCount() - 1) {
            list.scrollToPosition(position);
            return;
        } else {
            this.initialScrollDone = true;
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, Math.round(((float) this.thumbnailSize) / 2.0f));
            return;
        }
    }

    // The first category shows two rows of thumbnails across the screen width.
    private boolean isWithinFirstScreen(int tile) {
        // Integer division floors the count. With a 1080px-wide screen and 270px tiles, 4 fit per
        // row and 8 are visible, so tile 7 passes (8 <= 8) and tile 8 does not. A 1000px screen
        // gives only 3 per row.
        int tilesPerRow = DisplayUtil.getScreenSize(getActivity())[0] / Math.round((float) this.thumbnailSize);
        int visibleTiles = tilesPerRow * 2;
        if (tile + 1 <= visibleTiles) {
            return true;
        }
        return false;
    }

    /**
     * For index > 0, the row's height is estimated as thumbnailSize + 50dp, or as its measured
     * height plus base_content_margin once laid out. Without center, the row's top is placed so
     * the row ends at the bottom of the content area. For example, content 1600px and row 516px
     * put the top at 1084px. With center, the top sits at half the content height. Index 0 scrolls
     * to the very top.
     */
    private void scrollToCategory(int index, boolean center) {
        int scroll;
        Log.log(TAG, "scrollToCategory: %d", Integer.valueOf(index));
        FragmentActivity activity = getActivity();
        GeneralUtil.requireNotNull(activity, "Activity is null");
        if (activity == null) {
            ErrorReporter.instance.report(new IllegalStateException("Activity is null"));
        } else if (index > 0) {
            int bannerHeight = this.thumbnailSize + DisplayUtil.dpToPx(activity, 50);
            View v = this.categoriesList.getLayoutManager().findViewByPosition(index);
            if (v != null && v.getHeight() > 0) {
                bannerHeight = v.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            }
            int offset = this.contentSection.getHeight() - bannerHeight;
            if (center) {
                scroll = this.contentSection.getHeight() / 2;
            } else {
                scroll = offset;
            }
            this.layoutManager.scrollToPositionWithOffset(index, scroll);
        } else {
            this.categoriesList.scrollToPosition(0);
        }
    }

    /**
     * Single-method callback used by the banner walkers to run one action per banner index or
     * holder.
     */
    private interface ActionCallback<T> {
        void performAction(T item);
    }

    /**
     * Adapter for one category's thumbnail row. It keeps references to the category and its item
     * list and swaps both in updateItems. Stub items get type TYPE_EXPANDED and are built as stub
     * thumbnails; all others use the regular landscape cell.
     */
    private class CategoryItemsAdapter extends RecyclerView.Adapter {
        private LandscapeViewItem category;
        private int TYPE_DEFAULT = 0;
        private int TYPE_EXPANDED = 1;
        private List<LandscapeItem> items;

        public CategoryItemsAdapter(LandscapeViewItem category, List<LandscapeItem> items) {
            this.category = category;
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            if (this.items.get(position).isStub) {
                return this.TYPE_EXPANDED;
            }
            return this.TYPE_DEFAULT;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Regular cells are inflated and forced to a thumbnailSize square thumbnail area and
         * thumbnailSize width, so every cell in a row matches the loader's output. On TV builds
         * cells are focusable in touch mode. Each holder shares the fragment's listener and key
         * icon.
         */
        public ItemViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
            if (viewType == this.TYPE_EXPANDED) {
                return new StubItemViewHolder(ThumbnailsViewHolder.Companion.inflateThumbnail(LandscapeOrganizerFragment.this.thumbnailSize, parent));
            }
            View v = ((LayoutInflater) parent.getContext().getSystemService("layout_inflater")).inflate(R.layout.landscape_organizer_landscape_item, parent, false);
            android.view.ViewGroup.LayoutParams layoutParams = v.findViewById(R.id.thumbnail_section).getLayoutParams();
            layoutParams.width = Math.round(LandscapeOrganizerFragment.this.thumbnailSize);
            layoutParams.height = Math.round(LandscapeOrganizerFragment.this.thumbnailSize);
            v.getLayoutParams().width = Math.round(LandscapeOrganizerFragment.this.thumbnailSize);
            if (BuildFlags.isTv) {
                v.setFocusableInTouchMode(true);
            }
            LandscapeViewHolder holder = new LandscapeViewHolder(v, LandscapeOrganizerFragment.this.getItemListener());
            holder.setKeyIcon(LandscapeOrganizerFragment.this.keyIcon);
            return holder;
        }

        /**
         * The holder gets the position, the category and the item, so it can report clicks with
         * its adapter position.
         */
        public void bindCategoryViewHolder(ItemViewHolder holder, int position) {
            holder.bind(position, this.category, this.items.get(position));
        }

        /**
         * The log shows the previous category id, because it runs before the fields are replaced.
         * notifyDataSetChanged rebinds every visible cell.
         */
        public void updateItems(LandscapeViewItem category, List<LandscapeItem> items) {
            Log.debug(LandscapeOrganizerFragment.TAG, "updateItems: %s", this.category.id);
            this.category = category;
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategoryViewHolder((ItemViewHolder) holder, position);
        }
    }

    /**
     * Outer adapter. Positions below categoryCount map one to one to categories. Extra trailing
     * rows follow for loading and error states. For example, 5 categories while loading give 6
     * rows, with the loading row at position 5.
     */
    private class CategoryListAdapter extends RecyclerView.Adapter {
        private List<LandscapeViewItem> categories;
        /**
         * Cached with the list and changed only in refresh, so the count stays consistent with the
         * list the adapter binds from.
         */
        private int categoryCount;

        public CategoryListAdapter(List<LandscapeViewItem> cats) {
            this.categories = cats;
            this.categoryCount = cats.size();
        }

        /**
         * The list size is read live from vm's loading state each time. A state change without a
         * notify call can make the count disagree with what is on screen.
         */
        @Override
        public int getItemCount() {
            int size = this.categoryCount;
            ListLoadingState state = LandscapeOrganizerFragment.this.vm.getLoadingState().getValue();
            if (state != null && state.isLoading()) {
                size++;
            }
            if (state == null || !state.isError()) {
                return size;
            }
            return size + 1;
        }

        /**
         * Banner holders get a recycle call before the base adapter's handling, so a banner
         * leaving the screen can drop its content.
         */
        public void recycleViewHolder(BaseCategoryViewHolder holder) {
            if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder) holder).recycle();
            }
            super.onViewRecycled(holder);
        }

        /**
         * View types: 0 loading row, 3 error row, 4 stub category, 5 random category, 6 banner.
         * Any other value, 1 or 2 from getItemViewType, becomes a regular CategoryViewHolder that
         * keeps the type for its layout choice.
         */
        public BaseCategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService("layout_inflater");
            View view;
            if (viewType == 0) {
                view = inflater.inflate(R.layout.landscape_category_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == 3) {
                return new ErrorViewHolder(inflater.inflate(R.layout.landscape_category_error_loading_item, parent, false), LandscapeOrganizerFragment.this.vm);
            } else {
                if (viewType == 4) {
                    return new ThumbnailsViewHolder(inflater.inflate(R.layout.landscape_category_stub_view_item, parent, false), LandscapeOrganizerFragment.this.thumbnailSize);
                }
                if (viewType == 5) {
                    view = inflater.inflate(R.layout.random_landscape_category_view_item, parent, false);
                    return new RandomLandscapeViewHolder(view, LandscapeOrganizerFragment.this.vm);
                } else if (viewType == 6) {
                    view = inflater.inflate(R.layout.banner_category_view_item, parent, false);
                    return new BannerViewHolder(view);
                } else {
                    view = inflater.inflate(R.layout.landscape_category_view_item, parent, false);
                    return new CategoryViewHolder(view, viewType);
                }
            }
        }

        /**
         * Banners are registered at their position before anything else. Loading rows bind
         * nothing, and error rows bind without category data. The remaining types bind the
         * category at this position. Binding the final category row, not a loading or error row,
         * notifies vm.onLastCategoryBound.
         */
        public void bindHolder(BaseCategoryViewHolder holder, int position) {
            if (holder instanceof BannerViewHolder) {
                LandscapeOrganizerFragment.this.bannerViews.put(position, (BannerViewHolder) holder);
            }
            if (holder.getViewType() == 0) {
                return;
            }
            if (holder.getViewType() == 3) {
                ((ErrorViewHolder) holder).bind();
                return;
            }
            if (holder.getViewType() == 2 || holder.getViewType() == 1) {
                ((CategoryViewHolder) holder).bindCategory(position, this.categories.get(position));
            }
            if (holder.getViewType() == 5) {
                ((RandomLandscapeViewHolder) holder).bind(this.categories.get(position));
            }
            if (holder.getViewType() == 6) {
                ((BannerViewHolder) holder).bind(position, this.categories.get(position));
            }
            if (this.categoryCount - 1 == position) {
                LandscapeOrganizerFragment.this.vm.onLastCategoryBound();
            }
        }

        /**
         * Positions past the categories show the error row when the state is an error, else the
         * loading row. Neither state there throws. Among categories, stubs come first, then ids
         * "random" and "banner", then layoutType 0 for the two-row grid (2) or the single row (1).
         */
        @Override
        public int getItemViewType(int position) {
            if (position > this.categoryCount - 1) {
                ListLoadingState state = LandscapeOrganizerFragment.this.vm.getLoadingState().getValue();
                if (state.isError()) {
                    return 3;
                }
                if (state.isLoading()) {
                    return 0;
                }
                throw new IllegalStateException("Inavalid loading state");
            } else if (this.categories.get(position).isStub) {
                return 4;
            } else {
                if (this.categories.get(position).id.equals("random")) {
                    return 5;
                }
                if (this.categories.get(position).id.equals("banner")) {
                    return 6;
                }
                if (this.categories.get(position).layoutType == 0) {
                    return 2;
                }
                return 1;
            }
        }

        /**
         * Takes whatever list vm currently holds, which must not be null, and rebinds every row.
         */
        public void refresh() {
            this.categories = LandscapeOrganizerFragment.this.vm.getCategories().getValue();
            this.categoryCount = this.categories.size();
            LandscapeOrganizerFragment.this.categoryAdapter.notifyDataSetChanged();
        }

        /**
         * Returns -1 when no category has that id, and the position in the adapter's current list
         * otherwise.
         */
        public int findCategoryPosition(final String name) {
            return ListUtil.indexOf(this.categories, new ListUtil.Condition<LandscapeViewItem>() {
                @Override
                protected boolean condition() {
                    return this.item.id.equals(name);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BaseCategoryViewHolder) holder, position);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleViewHolder((BaseCategoryViewHolder) holder);
        }
    }

    /**
     * One regular category row: a header with title, badge and more button, optional Restore, Add,
     * Edit and link controls, and an inner horizontal list. Type 2 lays items out as a two-row
     * horizontal grid, and any other type as one row with key-focus limits.
     */
    private class CategoryViewHolder extends BaseCategoryViewHolder {
        private final View headerSection;
        private final TextView linkView;
        private final Button findButton;
        private final RecyclerView itemsList;
        private final RecyclerView.LayoutManager itemsLayoutManager;
        private final Button addButton;
        private final Button editButton;
        private int viewType;
        private final View categoryDivider;
        private final TextView titleView;
        private final ImageView newBadge;
        private final ImageView moreButton;

        public CategoryViewHolder(View itemView, int viewType) {
            super(itemView);
            this.moreButton = (ImageView) itemView.findViewById(R.id.more);
            this.moreButton.setImageDrawable(LandscapeOrganizerFragment.this.backIcon);
            this.newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
            this.viewType = viewType;
            this.headerSection = itemView.findViewById(R.id.header_section);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.categoryDivider = itemView.findViewById(R.id.category_buttons_divider);
            this.editButton = (Button) itemView.findViewById(R.id.edit_button);
            this.findButton = (Button) itemView.findViewById(R.id.find_button);
            this.addButton = (Button) itemView.findViewById(R.id.add_button);
            this.linkView = (TextView) itemView.findViewById(R.id.link);
            this.itemsList = (RecyclerView) itemView.findViewById(R.id.list);
            if (viewType == 2) {
                this.itemsLayoutManager = new GridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false);
            } else {
                this.itemsLayoutManager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                    // On a single-row list, directional focus stays inside the row at either end,
                    // and up or down is left to the outer list.
                    @Override
                    public View onInterceptFocusSearch(View focused, int direction) {
                        int pos = getPosition(focused);
                        // Returning the focused view keeps focus on the last or first item instead
                        // of jumping out of the row sideways.
                        if (pos == getItemCount() - 1 && direction == View.FOCUS_RIGHT) {
                            return focused;
                        }
                        if (pos == 0 && direction == View.FOCUS_LEFT) {
                            return focused;
                        }
                        // Returning null lets the normal search move focus to the neighbouring
                        // category.
                        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                            return null;
                        }
                        return super.onInterceptFocusSearch(focused, direction);
                    }
                };
            }
            this.itemsList.setLayoutManager(this.itemsLayoutManager);
            // The shared pool requires every inner adapter to use the same view type numbers for
            // the same holder kinds, which CategoryItemsAdapter does.
            this.itemsList.setRecycledViewPool(LandscapeOrganizerFragment.this.recycledViewPool);
            this.itemsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                // This listener shares one lastState per inner row, so a drag in one row does not
                // affect the start callback of another.
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (!LandscapeOrganizerFragment.this.categoriesList.isComputingLayout()) {
                        // While any inner row is being dragged or is settling, the outer vertical
                        // list is frozen so it cannot scroll or lay out under the horizontal
                        // gesture. It is unfrozen when the row becomes idle. The frozen flag is
                        // never toggled while the outer list is in a layout pass.
                        LandscapeOrganizerFragment.this.categoriesList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }
                    // lastState makes the start callback fire once per drag, not on repeated
                    // callbacks for the same state.
                    if (this.lastState != newState) {
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            LandscapeOrganizerFragment.this.vm.onItemsScrollStart();
                        }
                        this.lastState = newState;
                    }
                }
            });
        }

        private void onLandscapeClick(LandscapeViewItem category, View v) {
            LandscapeOrganizerFragment.this.vm.onCategoryHeaderClick(category);
        }

        private void onFindClick(View v) {
            LandscapeOrganizerFragment.this.vm.onRestoreClick();
        }

        private void onAddClick(View v) {
            LandscapeOrganizerFragment.this.vm.onAddClick();
        }

        private void onLinkClick(LandscapeViewItem category, View v) {
            LandscapeOrganizerFragment.this.vm.onLinkClick(category);
        }

        /**
         * The button stays disabled until onResume enables it again through pendingEnableViews, so
         * it can't be pressed again while the fragment is paused.
         */
        private void onEditClick(View v) {
            LandscapeOrganizerFragment.this.vm.onEditClick();
            this.editButton.setEnabled(false);
            LandscapeOrganizerFragment.this.pendingEnableViews.add(this.editButton);
        }

        /**
         * Holders are recycled between categories, so every visibility, text and listener is set
         * on each bind rather than once. The inner adapter is created on the first bind and
         * updated afterwards. Until initialScrollDone, the row also checks whether vm's saved
         * scroll state targets it.
         */
        public void bindCategory(int index, LandscapeViewItem category) {
            this.titleView.setText(LocaleStrings.get(category.name));
            // The more button and a clickable header need both the build flag and at least one
            // item. Otherwise the header listener is removed and the header made unclickable, so a
            // recycled header can't open another category.
            boolean moreVisible = BuildFlags.categoryPageEnabled && !category.items.isEmpty();
            this.moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
            if (moreVisible) {
                this.headerSection.setOnClickListener(view -> CategoryViewHolder.this.onLandscapeClick(category, view));
            } else {
                this.headerSection.setOnClickListener(null);
                this.headerSection.setClickable(false);
            }
            this.newBadge.setVisibility(category.isNew ? View.VISIBLE : View.GONE);
            // The divider is hidden first and shown again below only when Restore appears next to
            // Edit or Add.
            this.categoryDivider.setVisibility(View.GONE);
            int visibility;
            boolean hasOtherButtons = category.isAddable || category.isEditable;
            Button button = this.findButton;
            // Restore is INVISIBLE rather than GONE when Add or Edit is shown, so those
            // buttons keep their place. It is GONE when the category has no buttons at all.
            if (category.isRestorable) {
                visibility = View.VISIBLE;
            } else if (hasOtherButtons) {
                visibility = View.INVISIBLE;
            } else {
                visibility = View.GONE;
            }
            button.setVisibility(visibility);
            // Icon, padding, listener and text are set only when Restore is shown. A hidden button
            // keeps whatever it had from an earlier bind but cannot be tapped.
            if (category.isRestorable) {
                Drawable icon = DrawableUtil.getTintedDrawable(LandscapeOrganizerFragment.this.getActivity(), R.drawable.ic_search_grey_24dp, R.color.yobrand_text_color);
                this.findButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                this.findButton.setCompoundDrawablePadding(LandscapeOrganizerFragment.this.getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                this.findButton.setOnClickListener(view -> CategoryViewHolder.this.onFindClick(view));
                this.findButton.setText(LocaleStrings.get("Restore") + "...");
            }
            this.addButton.setVisibility(category.isAddable ? View.VISIBLE : View.GONE);
            if (category.isAddable) {
                Drawable icon = DrawableUtil.getTintedDrawable(LandscapeOrganizerFragment.this.getActivity(), R.drawable.ic_add_grey_24dp_v, R.color.yobrand_text_color);
                this.addButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                this.addButton.setCompoundDrawablePadding(LandscapeOrganizerFragment.this.getActivity().getResources().getDimensionPixelSize(R.dimen.half_content_margin));
                this.addButton.setOnClickListener(view -> CategoryViewHolder.this.onAddClick(view));
                this.addButton.setText(LocaleStrings.get("Add") + "...");
            }
            this.linkView.setVisibility(category.hasCreateLink ? View.VISIBLE : View.GONE);
            if (category.hasCreateLink) {
                String link = LocaleStrings.get("Create high quality landscapes");
                // The underline spans the whole localized text, from 0 to its length.
                SpannableString content = new SpannableString(link);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                this.linkView.setText(content);
                this.linkView.setOnClickListener(view -> CategoryViewHolder.this.onLinkClick(category, view));
            }
            this.editButton.setVisibility(category.isEditable ? View.VISIBLE : View.GONE);
            if (category.isEditable) {
                Drawable icon = DrawableUtil.getTintedDrawable(LandscapeOrganizerFragment.this.getActivity(), R.drawable.ic_edit_24dp, R.color.yobrand_text_color);
                this.editButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                this.editButton.setText(LocaleStrings.get("Edit") + "...");
                this.editButton.setOnClickListener(view -> CategoryViewHolder.this.onEditClick(view));
            }
            if (category.isEditable && category.isRestorable) {
                this.categoryDivider.setVisibility(View.VISIBLE);
            } else if (category.isAddable && category.isRestorable) {
                this.categoryDivider.setVisibility(View.VISIBLE);
            }
            List<LandscapeItem> landscapes = category.items;
            // A fresh holder gets its adapter and is registered by position and by id. A recycled
            // one keeps its adapter and only has its items replaced. The id map is refreshed on
            // every bind, so updates reach whichever list currently shows this category.
            if (this.itemsList.getAdapter() == null) {
                CategoryItemsAdapter adapter = new CategoryItemsAdapter(category, landscapes);
                LandscapeOrganizerFragment.this.listsByPosition.put(index, this.itemsList);
                LandscapeOrganizerFragment.this.categoryListsByName.put(category.id, this.itemsList);
                this.itemsList.setAdapter(adapter);
            } else {
                // A zero change duration makes item swaps on a recycled row appear at once instead
                // of cross-fading.
                this.itemsList.getItemAnimator().setChangeDuration(0L);
                LandscapeOrganizerFragment.this.categoryListsByName.put(category.id, this.itemsList);
                ((CategoryItemsAdapter) this.itemsList.getAdapter()).updateItems(category, category.items);
            }
            // This catches the case where a posted scrollToItem ran before this row existed. The
            // first row bound at the saved category index scrolls to the saved item, then the flag
            // blocks any further automatic scrolls.
            if (!LandscapeOrganizerFragment.this.initialScrollDone) {
                ScrollState scrollState = LandscapeOrganizerFragment.this.vm.getScrollState().getValue();
                if (scrollState != null && scrollState.categoryIndex == index) {
                    LandscapeOrganizerFragment.this.initialScrollDone = true;
                    scrollToLandscape(this.itemsList, scrollState.itemIndex);
                }
            }
        }

        /**
         * The cast holds for both row types, because GridLayoutManager extends
         * LinearLayoutManager. The item lands half a thumbnail from the start, for example 135px
         * for 270px tiles.
         */
        private void scrollToLandscape(RecyclerView categoryRecycler, int position) {
            Log.log(LandscapeOrganizerFragment.TAG, "scrollToLandscape: %d", Integer.valueOf(position));
            ((LinearLayoutManager) categoryRecycler.getLayoutManager()).scrollToPositionWithOffset(position, Math.round(((float) LandscapeOrganizerFragment.this.thumbnailSize) / 2.0f));
        }

        /**
         * Returns the type passed to the constructor, 1 or 2. bindHolder uses it to decide that
         * this holder takes the category bind path.
         */
        @Override
        public int getViewType() {
            return this.viewType;
        }
    }
}
