/*
 * Shows one landscape's card: thumbnail, title, optional download count, photo author, night-view
 * marker, and an Open button that hands the landscape back to the calling activity. doCreateView
 * reads the required LandscapeItem from the "item" argument and fills what it can from that item
 * and from LandscapeInfoCollection. It then starts a manifest load, and the load's finish listener
 * fills the author and night views through bindLandscapeInfo. The running load is kept in
 * manifestTask, and onDestroyView finishes and cancels it. View creation, the load listener and
 * teardown share the item, view and task fields.
 */
package yo.host.ui.landscape.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.BuildFlags;
import rs.lib.dates.LocaleStrings;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.util.TextFormat;

import yo.app.R;
import yo.host.ui.landscape.BackNavigationListener;
import yo.host.ui.landscape.holders.LandscapeItem;
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader;
import yo.lib.android.YoFragment;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

public final class LandscapeCardFragment extends YoFragment {
    private LandscapeItem landscapeItem;
    private ImageView imageView;
    private LandscapeInfo landscapeInfo;
    private TextView authorView;
    private View nightView;
    private LandscapeManifestLoadTask manifestTask;

    /**
     * Gives the manifest-load listener access to landscapeItem. It throws the
     * uninitialized-property exception if doCreateView has not yet set the field, so the listener
     * must only run after that.
     */
    public static final LandscapeItem access$getLandscapeItem$p(LandscapeCardFragment fragment) {
        LandscapeItem landscapeItem1 = fragment.landscapeItem;

        if (landscapeItem1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
        }

        return landscapeItem1;
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        View rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false);
        // The cast requires an AppCompatActivity host, because the toolbar is installed as its
        // support action bar. Any other host type fails with ClassCastException, and a detached
        // fragment fails with the IllegalStateException below.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            throw new IllegalStateException("Required value was null.");
        } else {
            View foundView = rootView.findViewById(R.id.toolbar);

            Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.toolbar)");
            Toolbar toolbar = (Toolbar) foundView;
            activity.setSupportActionBar(toolbar);
            // The navigation click is wired to BackNavigationListener whether or not the
            // home-as-up arrow is turned on below.
            toolbar.setNavigationOnClickListener(new BackNavigationListener(this.getActivity()));
            if (BuildFlags.homeAsUpEnabled) {
                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }

            // LandscapeCardActivity copies its intent extras into these arguments. Missing
            // arguments and a missing "item" both end in the same IllegalStateException.
            Bundle arguments = this.getArguments();

            LandscapeItem parcelableItem;

            if (arguments != null) {
                parcelableItem = (LandscapeItem) arguments.getParcelable("item");
            } else {
                parcelableItem = null;
            }

            if (parcelableItem == null) {
                throw new IllegalStateException("Required value was null.");
            }

            this.landscapeItem = parcelableItem;
            final LandscapeItem item = this.landscapeItem;

            if (item == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
            }

            // itemId is captured for the Open button and the collection lookup below, while the
            // manifest listener reads the id back through the field instead.
            final String itemId = item.landscapeId;
            foundView = rootView.findViewById(R.id.image);

            Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.image)");
            this.imageView = (ImageView) foundView;
            Context context = activity;
            LandscapeThumbnailLoader thumbnailLoader = new LandscapeThumbnailLoader(context);
            LandscapeItem currentItem = this.landscapeItem;

            if (currentItem == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
            }

            ImageView image = this.imageView;

            if (image == null) {
                Intrinsics.throwUninitializedPropertyAccessException("image");
            }

            // Draws whatever the loader can give right away. The listener added next calls load
            // again for each ready update, passing the update's item rather than currentItem.
            thumbnailLoader.load(context, 0, currentItem, image);
            // A thumbnail loaded later is put in place from the loader's memory.
            thumbnailLoader.onThumbnailReady.add(update -> thumbnailLoader.load(context, 0, update.item, image));
            // Titles are set in rising priority, each later call overriding the earlier: the
            // generic "Landscape" string, then the item title when hasTitle is set, then the
            // manifest name when the collection already holds a manifest for this id.
            this.setTitle(LocaleStrings.get("Landscape"));
            currentItem = this.landscapeItem;

            if (currentItem == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
            }

            if (currentItem.hasTitle) {
                currentItem = this.landscapeItem;

                if (currentItem == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
                }

                this.setTitle(currentItem.title);
            }

            foundView = rootView.findViewById(R.id.author);

            Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.author)");
            this.authorView = (TextView) foundView;
            foundView = rootView.findViewById(R.id.night);

            Intrinsics.checkExpressionValueIsNotNull(foundView, "rootView.findViewById(R.id.night)");
            this.nightView = foundView;

            final View downloadsSection = rootView.findViewById(R.id.downloads);

            Intrinsics.checkExpressionValueIsNotNull(downloadsSection, "downloadsSection");
            currentItem = this.landscapeItem;

            if (currentItem == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
            }

            // With no downloads the whole section is GONE and its text is never filled. Otherwise
            // the count is shown as formatted by TextFormat.
            downloadsSection.setVisibility(currentItem.hasDownloads ? View.VISIBLE : View.GONE);
            currentItem = this.landscapeItem;

            if (currentItem == null) {
                Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
            }

            if (currentItem.hasDownloads) {
                foundView = downloadsSection.findViewById(R.id.text);

                Intrinsics.checkExpressionValueIsNotNull(foundView, "downloadsSection.findViewById<TextView>(R.id.text)");
                TextView downloadsText = (TextView) foundView;
                TextFormat formatter = TextFormat.INSTANCE;
                LandscapeItem downloadsItem = this.landscapeItem;

                if (downloadsItem == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
                }

                downloadsText.setText(formatter.format(downloadsItem.downloadCount));
            }

            Button button = (Button) rootView.findViewById(R.id.button);

            Intrinsics.checkExpressionValueIsNotNull(button, "button");
            button.setText(LocaleStrings.get("Open"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The result intent carries every argument of this fragment plus the landscape
                    // id parsed as its data Uri. The activity then ends with RESULT_OK, so the
                    // caller gets back the extras it sent, together with the id.
                    Intent intent = new Intent();
                    Bundle args = LandscapeCardFragment
                            .this.getArguments();

                    if (args == null) {
                        throw new IllegalStateException("Required value was null.");
                    } else {
                        intent.putExtras(args);
                        intent.setData(Uri.parse(itemId));
                        FragmentActivity fragmentActivity = LandscapeCardFragment.this.getActivity();

                        if (fragmentActivity == null) {
                            throw new IllegalStateException("Required value was null.");
                        } else {
                            fragmentActivity.setResult(Activity.RESULT_OK, intent);
                            fragmentActivity.finish();
                        }
                    }
                }
            });

            // A manifest already in the collection only sets the title here. The author and night
            // views wait for the load to finish, since only bindLandscapeInfo fills them.
            LandscapeInfo info = LandscapeInfoCollection.geti().get(itemId);

            if (info != null) {
                Intrinsics.checkExpressionValueIsNotNull(info, "it");
                this.landscapeInfo = info;

                if (info.hasManifest()) {
                    this
                            .setTitle(info.getManifest().getName());
                }
            }

            // The load starts last, after authorView and nightView are assigned, because its
            // finish listener calls bindLandscapeInfo, which throws if those fields are still
            // unset.
            this.loadManifest();
            Intrinsics.checkExpressionValueIsNotNull(rootView, "rootView");
            return rootView;
        }
    }

    @Override
    public void onDestroyView() {
        LandscapeManifestLoadTask task = this.manifestTask;

        if (task != null) {
            // Dispatching the finish signal before cancel runs the loadManifest listener once
            // more. It binds any manifest the collection holds while the views still exist, and it
            // clears manifestTask. Then cancel stops the task, and the field is cleared here as
            // well.
            task.onFinishSignal.dispatch();
            task.cancel();
            this.manifestTask = null;
        }

        super.onDestroyView();
    }

    /**
     * The listener reads the info back from LandscapeInfoCollection by item id rather than from
     * the task. Nothing is bound when the collection has no entry, or its entry has no manifest
     * yet, as when the load is cancelled.
     */
    private final void loadManifest() {
        LandscapeItem item = this.landscapeItem;

        if (item == null) {
            Intrinsics.throwUninitializedPropertyAccessException("landscapeItem");
        }

        final String id = item.landscapeId;
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(id);
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                this.onManifestLoaded((Event) event);
            }

            public void onManifestLoaded(Event event) {
                LandscapeInfo info = LandscapeInfoCollection.geti().get(LandscapeCardFragment.
                        access$getLandscapeItem$p(LandscapeCardFragment.this).landscapeId);

                if (info != null && info.hasManifest()) {
                    Intrinsics.checkExpressionValueIsNotNull(info, "it");
                    LandscapeCardFragment.this.bindLandscapeInfo(info);
                }

                // Clearing the field marks that no load is pending, so onDestroyView then finds
                // nothing to finish or cancel.
                LandscapeCardFragment.this.manifestTask = null;
            }
        });
        task.start();
        this.manifestTask = task;
    }

    /**
     * Fills the author text and the night marker from the manifest's default view and view list. A
     * manifest must be present, which the only caller checks with hasManifest first.
     */
    private final void bindLandscapeInfo(LandscapeInfo landscapeInfo) {
        String photoAuthor = landscapeInfo.getManifest().getDefaultView().getPhotoAuthor();

        Intrinsics.checkExpressionValueIsNotNull(photoAuthor, "landscapeInfo.manifest.defaultView.photoAuthor");
        // The text is set either way, but only a non-empty author keeps the row. For example, ""
        // gives empty text and GONE, while any name gives that text and VISIBLE.
        boolean hasAuthor = photoAuthor.length() > 0;
        TextView textView = this.authorView;

        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("author");
        }

        textView.setText(landscapeInfo.getManifest().getDefaultView().getPhotoAuthor());
        textView = this.authorView;

        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("author");
        }

        textView.setVisibility(hasAuthor ? View.VISIBLE : View.GONE);

        // the night view is shown only when the manifest has a night view
        boolean hasNight = false;

        // A null view list leaves hasNight false. Otherwise the search stops at the first view
        // whose id equals LandscapeViewInfo.ID_NIGHT, and only whether one was found matters.
        if (landscapeInfo.getManifest().getViews() != null) {
            ArrayList<LandscapeViewManifest> views = landscapeInfo.getManifest().getViews();
            Intrinsics.checkExpressionValueIsNotNull(views, "landscapeInfo.manifest.views");
            LandscapeViewManifest nightManifest = null;

            for (Iterator<LandscapeViewManifest> iterator = views.iterator(); iterator.hasNext(); ) {
                LandscapeViewManifest it = iterator.next();

                if (Intrinsics.areEqual(it.getId(), LandscapeViewInfo.ID_NIGHT)) {
                    nightManifest = it;
                    break;
                }
            }

            hasNight = nightManifest != null;
        }

        View night = this.nightView;

        if (night == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nightView");
        }

        night.setVisibility(hasNight ? View.VISIBLE : View.GONE);
    }
}
