/*
 * Lays out one ImageView per WeatherCell in a horizontal row. Each cell takes the cell width plus
 * the horizontal padding, starting a double content margin in from the leading edge and running
 * right to left under RTL. setWeatherCells replaces the children and requests layout. The bar's
 * height is the cell width, and empty cells are laid out with zero height.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import rs.lib.android.ui.RtlUtil;
import rs.lib.collections.ListUtil;

import yo.app.R;

public class WeatherCellsBar extends ViewGroup {
    private List<WeatherCell> cells = Collections.emptyList();
    /**
     * Pixel size used as the bar's height and as each icon's width and height; it stays 48 until
     * setCellWidth is called.
     */
    private int cellWidth = 48;
    private int cellHorizontalPadding;

    public WeatherCellsBar(Context context) {
        this(context, null);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width is the full size from the spec, whatever its mode; height is always cellWidth.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = this.cellWidth;
        ListUtil.findFirst(cells, new ListUtil.Condition<WeatherCell>() {
            @Override
            protected boolean condition() {
                return !item.isEmpty();
            }
        });
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int seekBarPadding = getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        // Under RTL the first cell starts at the right edge (r - l), and RtlUtil.signedSum applies
        // the leading margin in the matching direction.
        int cellLeft = (RtlUtil.isRtl(this) ? (r - l) : 0) + RtlUtil.signedSum(RtlUtil.isRtl(this), new int[] {seekBarPadding});
        int cellTop = getPaddingTop();
        if (getChildCount() == 0) {
            return;
        }
        if (cells.isEmpty()) {
            return;
        }
        // Half the horizontal padding goes on each side of the icon, in integer pixels: a padding
        // of 13 gives 6 per side inside a slot of cellWidth + 13.
        int padding = Math.round(cellHorizontalPadding / 2);
        // Child i is paired with cell i, which holds because setWeatherCells adds exactly one view
        // per cell, in order.
        for (int i = 0; i < cells.size(); i++) {
            View cell = getChildAt(i);
            int cellRight = cellLeft + RtlUtil.signedSum(RtlUtil.isRtl(this), new int[]{cellWidth, cellHorizontalPadding});
            int cellBottom = cellTop + (cells.get(i).isEmpty() ? 0 : cellWidth);
            if (RtlUtil.isRtl(this)) {
                cell.layout(cellRight, cellTop, cellLeft, cellBottom);
                cellLeft = cellRight;
            }
            else {
                cell.layout(cellLeft, cellTop, cellRight, cellBottom);
                cellLeft = cellRight;
            }
            cell.setPadding(padding, cell.getPaddingTop(), padding, cell.getPaddingBottom());
        }
    }

    public void setWeatherCells(List<WeatherCell> cells) {
        this.cells = cells;
        removeAllViews();
        if (cells == null || cells.isEmpty()) {
            return;
        }
        // instantiate views
        for (int i = 0; i < cells.size(); i++) {
            ImageView cell = new ImageView(getContext());
            // Every icon is tinted white.
            cell.setColorFilter(0xffffffff);
            if (!cells.get(i).isEmpty()) {
                cell.setImageResource(cells.get(i).iconResId);
                cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            addView(cell);
        }
        invalidate();
        requestLayout();
    }

    /**
     * Stored only; it takes effect on the next measure and layout, and no relayout is requested
     * here.
     */
    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellHorizontalPadding(int cellHorizontalPadding) {
        this.cellHorizontalPadding = cellHorizontalPadding;
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }
}
