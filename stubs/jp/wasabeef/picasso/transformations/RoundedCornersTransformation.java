package jp.wasabeef.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Stands in for picasso-transformations' RoundedCornersTransformation, which no registry here
 * serves: it rounds the corners of the left side of the image, inset by margin.
 */
public class RoundedCornersTransformation implements Transformation {
    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(bitmap);
        float right = width - margin;
        float bottom = height - margin;
        // Drawing ignores cornerType and always rounds the left corners, while the library picks
        // the shape by corner type and offers types beyond LEFT.
        canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        // The right side keeps square corners.
        canvas.drawRect(new RectF(margin + radius, margin, right, bottom), paint);
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "RoundedTransformation(radius=" + radius + ", margin=" + margin + ", cornerType=" + cornerType + ")";
    }

    public enum CornerType {
        LEFT
    }
}
