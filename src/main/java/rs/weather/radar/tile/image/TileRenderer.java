/*
 * Produces PNG-encoded tile images with Android bitmaps. cropAndScale cuts one square out of a
 * decoded tile and enlarges it to TileData.TILE_SIZE. mergeTiles draws a square grid of tiles,
 * shrunk, into one tile of that size. drawPlaceholder draws a labeled, outlined white square of
 * TileSizes.tileSize. On success, each method compresses its result to a byte array and recycles
 * the bitmaps it created.
 */
package rs.weather.radar.tile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import rs.weather.radar.TileSizes;
import rs.weather.radar.tile.cache2.TileData;

public final class TileRenderer {

    public static final TileRenderer INSTANCE = new TileRenderer();

    private TileRenderer() {
    }

    public final byte[] cropAndScale(
            byte[] tileImage, int xOffset, int yOffset, int squareSize ) throws Throwable {
        Intrinsics.checkParameterIsNotNull(tileImage, "tileImage");

        final Bitmap originalBitmap = BitmapFactory.decodeByteArray(
                tileImage, 0, tileImage.length, null
        );

        // A null decode result means the bytes could not be decoded as an image, and it is turned
        // into an IllegalStateException.
        if ( originalBitmap == null ) {
            throw new IllegalStateException("Required value was null.");
        } else {

            // The offsets count squares, not pixels. Example: offsets (1, 2) with squareSize 64
            // crop pixels x 64..127 and y 128..191. A square that reaches past the bitmap's edge
            // makes createBitmap throw IllegalArgumentException.
            Bitmap croppedBMP = Bitmap.createBitmap(
                    originalBitmap,
                    xOffset * squareSize,
                    yOffset * squareSize,
                    squareSize,
                    squareSize
            );

            // Filtering is on, so the enlarged pixels are interpolated rather than copied as
            // blocks.
            Bitmap scaledBMP = Bitmap.createScaledBitmap(
                    croppedBMP, TileData.TILE_SIZE, TileData.TILE_SIZE, true
            );

            // The crop is recycled as soon as the scaled copy exists, unless both are the same
            // bitmap, since only the scaled copy is compressed.
            if ( croppedBMP != scaledBMP ) {
                croppedBMP.recycle();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Android ignores the quality value for PNG, because PNG is lossless.
            boolean res = scaledBMP.compress(Bitmap.CompressFormat.PNG, 100, stream);

            if (!res) {
                throw new IllegalStateException("Check failed.");
            }

            // These bitmaps are recycled only after compress has written scaledBMP's pixels into
            // the stream.
            scaledBMP.recycle();
            originalBitmap.recycle();

            byte[] data = stream.toByteArray();

            Intrinsics.checkExpressionValueIsNotNull((Object) data, "stream.toByteArray()");
            return data;
        }
    }

    public final byte[] mergeTiles(List<TileData> tileDataList) throws Throwable {
        Intrinsics.checkParameterIsNotNull(tileDataList, "tileDataList");

        Object candidate;

        // A single pass finds the tile with the smallest x. An empty list leaves candidate null,
        // which ends in the IllegalStateException below.
        Iterator xIterator = tileDataList.iterator();

        if (!xIterator.hasNext()) {
            candidate = null;
        } else {
            candidate = xIterator.next();
            if ( xIterator.hasNext() ) {

                TileData t = (TileData)candidate;
                int minValue = t.params.getX();

                do {

                    Object next = xIterator.next();
                    TileData it = (TileData)next;
                    int v = it.params.getX();

                    if ( minValue > v ) {
                        candidate = next;
                        minValue = v;
                    }
                } while(xIterator.hasNext());
            }
        }

        TileData leftTop = (TileData)candidate;
        if ( leftTop == null ) {
            throw new IllegalStateException("Required value was null.");
        } else {

            // The same pass finds the smallest y. It may pick a different tile from leftTop, and
            // only its y is used.
            Iterator yIterator = tileDataList.iterator();

            if ( !yIterator.hasNext() ) {
                candidate = null;
            } else {

                candidate = yIterator.next();

                if ( yIterator.hasNext() ) {

                    TileData t = (TileData)candidate;
                    int minValue = t.params.getY();

                    do {

                        Object next = yIterator.next();
                        TileData it = (TileData)next;
                        int v = it.params.getY();

                        if (minValue > v) {
                            candidate = next;
                            minValue = v;
                        }
                    } while(yIterator.hasNext());
                }
            }

            TileData topCandidate = (TileData)candidate;
            if (topCandidate == null) {
                throw new IllegalStateException("Required value was null.");
            } else {

                // These values are the grid origin, and each tile is placed by its offset from
                // them. Example: tiles at x 6..7 and y 2..3 give origin (6, 2).
                int tileLeft = leftTop.params.getX();
                int tileTop = topCandidate.params.getY();

                // The list is treated as a square grid of side floor(sqrt(count)). Four tiles give
                // 2, a 2×2 grid; five tiles also give 2.
                int sqrSide = (int) Math.sqrt((double)tileDataList.size());

                Bitmap res = Bitmap.createBitmap(
                        TileData.TILE_SIZE,
                        TileData.TILE_SIZE,
                        Bitmap.Config.ARGB_8888
                );

                Canvas canvas = new Canvas(res);
                BitmapFactory.Options op = new BitmapFactory.Options();
                // BitmapFactory decodes each tile into this one bitmap when the image fits it.
                // Each tile is therefore drawn before the next decode overwrites its pixels, and
                // the loop keeps that order.
                op.inBitmap = Bitmap.createBitmap(
                        TileData.TILE_SIZE,
                        TileData.TILE_SIZE,
                        Bitmap.Config.ARGB_8888
                );

                op.inSampleSize = 1;
                op.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Paint p =  new Paint();

                Matrix matrix = new Matrix();

                // Each tile is shrunk by this factor. Example: sqrSide 2 gives 0.5, so a 256-pixel
                // tile covers 128 pixels.
                float scale = (float)1 / (float)sqrSide;

                Iterator<TileData> tileIterator = tileDataList.iterator();

                while(tileIterator.hasNext()) {

                    TileData t = tileIterator.next();

                    int x = t.params.getX();
                    int y = t.params.getY();

                    byte[] tileData = t.data;

                    Bitmap r = BitmapFactory.decodeByteArray(tileData, 0, tileData.length, op);

                    matrix.reset();

                    // The translation is in full-tile pixels, and postScale then shrinks both the
                    // tile and its offset. Example: tile (7, 3) with origin (6, 2), TILE_SIZE 256
                    // and scale 0.5 lands at (128, 128).
                    matrix.setTranslate(
                            ((float)(x - tileLeft)) * (float)TileData.TILE_SIZE,
                    ((float)(y - tileTop)) * (float)TileData.TILE_SIZE
                    );

                    matrix.postScale(scale, scale);

                    canvas.drawBitmap(r, matrix, p);
                    // Only a bitmap the decoder created fresh is recycled here; the shared
                    // inBitmap must survive for the next tile.
                    if ( !Intrinsics.areEqual((Object) r, (Object) op.inBitmap) ) {
                        r.recycle();
                    }
                }

                // The shared decode bitmap is released once, after every tile has been drawn.
                op.inBitmap.recycle();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                boolean compressRes = res.compress(Bitmap.CompressFormat.PNG, 100, stream);

                if ( !compressRes ) {
                    throw new IllegalStateException("Check failed.");
                }

                res.recycle();

                byte[] data = stream.toByteArray();

                Intrinsics.checkExpressionValueIsNotNull((Object)data, "stream.toByteArray()");
                return data;
            }
        }
    }

    public final byte[] drawPlaceholder(int x, int y, int z) {

        // The size comes from TileSizes.tileSize, not from TileData.TILE_SIZE.
        Bitmap bm = Bitmap.createBitmap(
                TileSizes.tileSize, TileSizes.tileSize, Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bm);

        bm.eraseColor(Color.WHITE);

        Paint p = new Paint();

        p.setColor(Color.RED);
        p.setAlpha(255);
        p.setTextSize(20.0F);
        // The label "x, y, z" is drawn in red with text size 20 and its baseline at (100, 100).
        canvas.drawText(x + ", " + y + ", " + z, 100.0F, 100.0F, p);

        p.setColor(Color.BLACK);
        p.setAlpha(255);
        p.setStrokeWidth(2.0F);
        p.setStyle(Paint.Style.STROKE);

        // The stroke is centered on the rectangle's edges, so half of the 2-pixel outline falls
        // outside the bitmap.
        canvas.drawRect( 0.0F, 0.0F, (float)TileSizes.tileSize, (float)TileSizes.tileSize, p);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // The quality value of 70 has no effect on PNG, which is lossless.
        bm.compress(Bitmap.CompressFormat.PNG, 70, stream);

        byte[] data = stream.toByteArray();

        bm.recycle();

        Intrinsics.checkExpressionValueIsNotNull((Object) data, "data");
        return data;
    }
}
