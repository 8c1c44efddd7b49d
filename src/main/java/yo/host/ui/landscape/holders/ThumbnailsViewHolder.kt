/*
 * Builds a row that holds five landscape thumbnails. Each thumbnail is inflated from the landscape
 * item layout and sized as a square of thumbnailWidth. Five are added to the thumbnails container
 * when the holder is created. inflateThumbnail is in the companion, so it can be called without a
 * holder instance.
 */
package yo.host.ui.landscape.holders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import yo.app.R

class ThumbnailsViewHolder(v: View, thumbnailWidth: Int) : LandscapeViewHolder(v) {
    private val thumbnails: ViewGroup = itemView.findViewById(R.id.thumbnails)

    public override fun getViewType(): Int {
        // Returns the constant 4 that identifies this row kind through getViewType.
        return 4;
    }

    companion object {
        /**
         * Inflates without attaching to parent, so parent only shapes the layout params. The
         * thumbnail_section's params object is set to the square size and then assigned to the
         * thumbnail's root view.
         */
        fun inflateThumbnail(thumbnailWidth: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val thumbnail = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)

            val thumbnailSection = thumbnail.findViewById<View>(R.id.thumbnail_section)
            val layoutParams = thumbnailSection.layoutParams
            layoutParams.width = thumbnailWidth.toFloat().roundToInt()
            layoutParams.height = thumbnailWidth.toFloat().roundToInt()
            thumbnail.layoutParams = layoutParams

            return thumbnail
        }
    }

    init {
        var i = 0
        while (i < 5) {
            // The holder's root view is passed as the inflation parent, so v must be a ViewGroup
            // or the cast throws. The children are added to the thumbnails container.
            val thumbnail = Companion.inflateThumbnail(thumbnailWidth, parent = (v as ViewGroup))
            thumbnails.addView(thumbnail)
            ++i
        }
    }
}
