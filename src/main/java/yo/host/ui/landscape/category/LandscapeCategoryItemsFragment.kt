/*
 * Shows the landscapes of one category as a scrollable grid and returns the landscape the user
 * picks to the calling activity. doCreateView sets up the toolbar, the grid and the error row,
 * subscribes to the view model's events, asks it to load the category named by the "categoryId"
 * argument, and creates the thumbnail loader. Item lists from the view model replace the adapter's
 * list, while preview and thumbnail events rebind single rows. Taps and long presses go from each
 * row holder through one shared listener to the view model. The view model then either opens the
 * item, which finishes the activity with the result, or asks for the unlock dialog. onDestroyView
 * drops every listener this fragment added to the view model.
 */
package yo.host.ui.landscape.category

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.lib.core.BuildFlags
import rs.lib.Log
import rs.lib.core.event.EventListener
import rs.lib.core.event.EventListeners
import rs.lib.dates.LocaleStrings
import rs.lib.geom.Size
import yo.app.R
import yo.host.ui.landscape.BackNavigationListener
import yo.host.ui.landscape.actionmode.ActionModelStatUiController
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader
import yo.host.ui.landscape.thumbnail.LandscapeThumbnailLoader.ThumbnailUpdate
import yo.host.ui.landscape.thumbnail.ThumbnailUtils
import yo.host.ui.landscape.viewmodel.state.event.LandscapeItemUpdate
import yo.host.ui.landscape.holders.ItemListener
import yo.host.ui.landscape.holders.LandscapeItem
import yo.host.ui.landscape.holders.LandscapeViewHolder
import yo.host.ui.landscape.unlock.UnlockLandscapeDialog
import yo.lib.android.YoFragment

class LandscapeCategoryItemsFragment : YoFragment() {
    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var viewModel: CategoryItemsViewModel
    /**
     * Built in onCreate from the host activity, bound to the interactor's network progress in
     * doCreateView and disposed in doPause.
     */
    private lateinit var myActionModelStatUiController: ActionModelStatUiController

    /**
     * Loads the landscape thumbnails shown in the list.
     */
    private lateinit var thumbnailLoader: LandscapeThumbnailLoader
    /**
     * Because it is lazy, the activity is only read on first use, after the fragment is attached.
     * The one value serves as both width and height of each thumbnail cell and as the loader's
     * target size.
     */
    private val cellHeightLazy = kotlin.lazy { ThumbnailUtils.cellSize(activity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkNotNull throws IllegalStateException if the fragment has no activity yet.
        myActionModelStatUiController = ActionModelStatUiController(checkNotNull(activity) as AppCompatActivity)
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)

        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackNavigationListener(this.activity))
        if (BuildFlags.homeAsUpEnabled) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        title = LocaleStrings.get("Landscapes")

        progress = view.findViewById(yo.app.R.id.progress)
        list = view.findViewById(yo.app.R.id.list)
        list.visibility = View.VISIBLE

        // An empty ItemAdapter is installed first so that updateItems, which casts list.adapter to
        // ItemAdapter, always finds one.
        list.adapter = ItemAdapter(emptyList())
        val columns = ThumbnailUtils.columnCount(activity)
        // Rows scroll down with columns cells across each row.
        list.layoutManager = GridLayoutManager(this.activity, columns, RecyclerView.VERTICAL, false)

        viewModel = ViewModelProviders.of(this).get(CategoryItemsViewModel::class.java)
        viewModel.emptyLiveData.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The progress bar shows while the event carries true and hides on false; a null
                // value throws.
                progress.visibility = if (checkNotNull(value as Boolean?)) View.VISIBLE else View.GONE
            }
        })

        viewModel.itemsLiveData.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The unchecked cast trusts the view model to send a List of LandscapeItem.
                updateItems(checkNotNull(value as List<LandscapeItem>?))
            }
        })
        viewModel.previewEvent.add(EventListeners.create { value -> onItemUpdated(value) })
        // State events go straight to the action-mode controller; open-item events finish the
        // activity with that item; license events bring up the unlock dialog.
        viewModel.stateEvent.add(EventListeners.create { value -> myActionModelStatUiController.handle(checkNotNull(value)) })
        viewModel.openItemEvent.add(EventListeners.create { finishWithLandscape(checkNotNull(it)) })
        viewModel.licenseDialogEvent.add(EventListeners.create { showExitDialog() })
        myActionModelStatUiController.bindNetworkProgress(viewModel.interactor.networkProgress)
        // A failed showcase shows the organizer's error row, whose Retry loads it again.
        val error = view.findViewById<View>(R.id.error)
        error.findViewById<TextView>(R.id.text).text = LocaleStrings.get("Error")
        val retry = error.findViewById<Button>(R.id.button)
        retry.text = LocaleStrings.get("Retry")
        retry.setOnClickListener { viewModel.retry() }
        // The error row is visible only while the event carries true.
        viewModel.errorLiveData.add(EventListeners.create { error.visibility = if (checkNotNull(it)) View.VISIBLE else View.GONE })

        // A page made again after a turn shows the items that its view model holds.
        viewModel.itemsLiveData.value?.let { updateItems(it) }
        // The "categoryId" argument is required: without it checkNotNull throws before the
        // thumbnail loader is created.
        viewModel.loadCategory(checkNotNull(arguments?.getString("categoryId")))

        thumbnailLoader = LandscapeThumbnailLoader(this.activity)
        // The loader's size is square, so a cell height of 200 asks for 200 by 200 thumbnails.
        thumbnailLoader.setThumbnailSize(Size(cellHeight, cellHeight))
        thumbnailLoader.onThumbnailReady.add(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val update = checkNotNull(value as ThumbnailUpdate?)
                // Rebinding the row at the update's position lets its holder draw the thumbnail
                // that has just loaded.
                list.adapter?.notifyItemChanged(update.position)
            }
        })

        return view
    }

    override fun doBackPressed(): Boolean {
        // The back-press result is whatever the view model's isEditable reports.
        return viewModel.isEditable()
    }

    /**
     * Refreshes the updated item when the update asks for it.
     */
    private fun onItemUpdated(value: LandscapeItemUpdate?) {
        val update = checkNotNull(value)
        Log.log("LandscapeCategoryItemsFragment", "onItemUpdated: ${update.position}")
        // Only updates flagged as updated rebind their row; the others are just logged.
        if (update.updated) {
            list.adapter?.notifyItemChanged(update.position)
        }
    }

    override fun doPause() {
        myActionModelStatUiController.dispose()
        // Thumbnail loading is turned off while the page is paused.
        thumbnailLoader.setActive(false)
        super.doPause()
    }

    /**
     * Called when items list is ready for update.
     */
    private fun updateItems(items: List<LandscapeItem>) {
        // The title set to "Landscapes" at creation is replaced by the category name each time a
        // list arrives.
        title = viewModel.categoryName
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        // The whole list is replaced at once, so every row is rebound rather than diffed.
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    /**
     * Returns the chosen landscape to the calling activity and closes it.
     */
    private fun finishWithLandscape(item: LandscapeItem) {
        val activity = checkNotNull(activity)
        val data = Intent()
        // The landscape id goes back both as the result's data URI and as an extra, along with its
        // category id.
        data.data = Uri.parse(item.landscapeId)
        data.putExtra("categoryId", item.categoryId)
        data.putExtra("landscapeId", item.landscapeId)
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    private fun showExitDialog() {
        val activity = checkNotNull(activity)
        val unlock = UnlockLandscapeDialog(activity)
        val dialog = unlock.createDialog()
        // Pressing unlock dismisses the dialog and then ends the activity through cancelAndClose.
        unlock.unlockClicked.addOnce(EventListeners.create {
            dialog.dismiss()
            cancelAndClose()
        })
        dialog.show()
    }

    private fun cancelAndClose() {
        val activity = checkNotNull(activity)
        // Result code 11 with no data intent sets this exit apart from the RESULT_OK that
        // finishWithLandscape returns.
        activity.setResult(11, null)
        activity.finish()
    }

    private val cellHeight: Int
        get() = cellHeightLazy.value

    override fun onDestroyView() {
        // The view model outlives a turn, so the page's listeners go with its view.
        listOf(viewModel.emptyLiveData, viewModel.itemsLiveData, viewModel.errorLiveData, viewModel.previewEvent,
                viewModel.stateEvent, viewModel.openItemEvent, viewModel.licenseDialogEvent).forEach { it.removeAll() }
        super.onDestroyView()
    }

    private inner class ItemAdapter(items: List<LandscapeItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {
        /**
         * Replaced wholesale by updateItems; getItemCount and onBindViewHolder both read the
         * current list.
         */
        var items: List<LandscapeItem> = items

        /**
         * A single listener, made when the first holder is created, is shared by every row holder.
         */
        private val viewHolderModel: ItemListener by kotlin.lazy {

            object : ItemListener {
                override fun onItemLongClick(index: Int, item: LandscapeItem): Boolean {
                    return viewModel.selectItem(index, item)
                }

                override fun onItemClick(index: Int, item: LandscapeItem) {
                    viewModel.onItemClicked(index, item)
                }

                override fun loadThumbnail(index: Int, item: LandscapeItem, thumbnail: ImageView) {
                    thumbnailLoader.load(activity, index, item, thumbnail)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = checkNotNull(parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbnailSection = view.findViewById<View>(R.id.thumbnail_section)
            val layoutParams = thumbnailSection.layoutParams
            // Both sides of the thumbnail area get the cell height, so each thumbnail cell is
            // square.
            layoutParams.width = cellHeight
            layoutParams.height = cellHeight
            return LandscapeViewHolder(view, viewHolderModel)
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            // Each row gets its position, the view model's categoryViewItem shared by all rows,
            // and its own item.
            holder.bind(position, viewModel.categoryViewItem, items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}
