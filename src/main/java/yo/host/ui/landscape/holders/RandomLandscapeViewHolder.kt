/*
 * Shows the "random landscape" entry as one list row. bind takes the first landscape of the item,
 * marks its selection, sends clicks to the view model and fills in localized texts and the new
 * badge. It then sizes the icon as a square whose side is the measured card height. Finally it
 * loads the thumbnail with Picasso, using left-rounded corners and a square placeholder that is
 * cropped from a bundled drawable. The placeholder is built on first use and kept in
 * cachedDrawable for all later binds.
 */
package yo.host.ui.landscape.holders

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import rs.lib.dates.LocaleStrings
import yo.app.R
import yo.host.ui.landscape.viewmodel.LandscapeViewModel

class RandomLandscapeViewHolder(v: View, private val viewModel: LandscapeViewModel) :
        LandscapeViewHolder(v) {
    private val context: Context = itemView.context
    private val selector: View
    private val title: TextView
    private val summary: TextView
    private val newBadge: View
    private val icon: ImageView
    /**
     * Holds the cropped placeholder once built; it stays null until the first bind.
     */
    private var cachedDrawable: Drawable? = null

    /**
     * Reads only items[0], so the item must carry at least one landscape or this throws.
     */
    fun bind(item: LandscapeViewItem) {
        val landscapeItem = item.items[0]
        selector.isActivated = landscapeItem.selected
        // adapterPosition is read when the click happens, not when the row is bound, so the view
        // model gets the row's current position.
        itemView.setOnClickListener { viewModel.onItemClick(adapterPosition, landscapeItem) }
        title.text = LocaleStrings.get("Random landscape")
        summary.text = LocaleStrings.get("New landscape every day")

        val ribbon = item.isNew
        newBadge.visibility = if (ribbon) View.VISIBLE else View.GONE

        val card = itemView.findViewById<View>(R.id.photo_landscape_card)
        // Measuring with UNSPECIFIED gives the card's natural height whatever the parent allows;
        // that height becomes the side of the square icon and the Picasso target size.
        card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val scale = card.measuredHeight
        val layoutParams = icon.layoutParams
        layoutParams.width = scale
        layoutParams.height = scale
        icon.layoutParams = layoutParams
        val placeholder = makeSquareThumbnail(scale)

        val cornerRadius = getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // With margin 0 and CornerType.LEFT only the left corners are rounded; resize plus
        // centerCrop make the loaded image exactly scale by scale, the same size as the
        // placeholder.
        Picasso.get().load(landscapeItem.thumbnailUrl)
                .transform(RoundedCornersTransformation(cornerRadius, 0, RoundedCornersTransformation.CornerType.LEFT))
                .resize(scale, scale)
                .centerCrop()
                .placeholder(placeholder)
                .into(icon)
    }

    // Scales the placeholder image so its shorter side matches the given size and crops its center to a square; the result is cached.
    private fun makeSquareThumbnail(scale: Int): Drawable {
        if (cachedDrawable == null) {
            val original = ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable
            val originalBitmap = original.bitmap
            // The factor makes the shorter side equal scale. For example, a 400x300 bitmap with
            // scale 150 gives factor 0.5 and a 200x150 bitmap; Math.max keeps rounding from
            // leaving a side below scale.
            val factor = scale.toFloat() / Math.min(originalBitmap.width, originalBitmap.height)
            val tempBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.max(scale, Math.round(originalBitmap.width * factor)),
                    Math.max(scale, Math.round(originalBitmap.height * factor)), true)
            val bitmap: Bitmap
            // A wider result is cropped around its horizontal center: 200 wide with scale 150
            // gives x = 25. Otherwise the crop is vertical, and a square gives y = 0.
            if (tempBitmap.width > scale) {
                val x = (tempBitmap.width - scale) / 2
                bitmap = Bitmap.createBitmap(tempBitmap, x, 0, scale, scale)
            } else {
                val y = (tempBitmap.height - scale) / 2
                bitmap = Bitmap.createBitmap(tempBitmap, 0, y, scale, scale)
            }
            tempBitmap.recycle()
            cachedDrawable = BitmapDrawable(getResources(), bitmap)
        }
        return checkNotNull(cachedDrawable)
    }

    private fun getResources(): Resources {
        return context.resources
    }

    override fun getViewType(): Int {
        // Returns the constant 5 that identifies this row kind through getViewType.
        return 5
    }

    init {
        selector = itemView.findViewById(R.id.selector)
        title = itemView.findViewById(R.id.title)
        summary = itemView.findViewById(R.id.summary)
        newBadge = itemView.findViewById(R.id.iv_new)
        icon = itemView.findViewById(R.id.icon)
    }
}
