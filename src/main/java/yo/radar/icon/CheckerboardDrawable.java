/*
 * Draws a checkerboard and can render it into a PNG byte array the size of a radar tile,
 * optionally with a tinted renew icon on top. draw fills the whole canvas with the background
 * paint. It then paints square cells in columns one cell wide, with cells in a column two sizes
 * apart and every other column shifted down by one cell.
 */
package yo.radar.icon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.ByteArrayOutputStream;

import rs.weather.radar.TileSizes;

import yo.app.R;

public class CheckerboardDrawable extends Drawable {
    private int backgroundColor = 1879048192;
    private int cellColor = 805306368;
    /**
     * Side of one square in pixels; also the column width and half the vertical step between
     * cells.
     */
    private int cellSize;
    private Paint backgroundPaint = new Paint();
    private Paint cellPaint = new Paint();

    public CheckerboardDrawable(int cellSize) {
        this.cellSize = cellSize;
        this.backgroundPaint.setColor(this.backgroundColor);
        this.cellPaint.setColor(this.cellColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint covers the whole canvas, not only the bounds.
        canvas.drawPaint(this.backgroundPaint);
        Rect bounds = getBounds();
        boolean evenColumn = true;
        // Cells in one column sit two sizes apart, so the gaps show the background. With size 32,
        // even columns get tops 0, 64 and 128, and odd columns 32, 96 and 160.
        int rowStep = this.cellSize << 1;
        int left = bounds.left;
        while (left < bounds.right) {
            // every other column is shifted down by one cell
            int offset = evenColumn ? 0 : this.cellSize;
            int top = bounds.top;
            while (top < bounds.bottom) {
                int cellTop = top + offset;
                int size = this.cellSize;
                canvas.drawRect((float) left, (float) cellTop, (float) (left + size), (float) (cellTop + size), this.cellPaint);
                top += rowStep;
            }
            left += this.cellSize;
            evenColumn = !evenColumn;
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Renders a tileSize square with 32-pixel cells. When drawRenewIcon is set and the icon loads,
     * the tinted icon is drawn inset by tileSizeSmall on every side. Both paths encode the bitmap
     * as PNG with quality 70.
     */
    public static byte[] renderPng(Activity activity, boolean drawRenewIcon) {
        CheckerboardDrawable checkerboardDrawable = new CheckerboardDrawable(32);
        Bitmap bitmap = Bitmap.createBitmap(TileSizes.tileSize, TileSizes.tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        checkerboardDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        checkerboardDrawable.draw(canvas);
        if (drawRenewIcon) {
            Drawable renewIcon = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_autorenew_v, activity.getTheme());
            androidx.core.graphics.drawable.DrawableCompat.setTint(renewIcon, 1895825407);
            // A null icon falls through to the plain checkerboard encoding below.
            if (renewIcon != null) {
                renewIcon.setBounds(TileSizes.tileSizeSmall, TileSizes.tileSizeSmall, canvas.getWidth() - TileSizes.tileSizeSmall, canvas.getHeight() - TileSizes.tileSizeSmall);
                renewIcon.draw(canvas);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
