/*
 * Cuts one atlas image into a 3 by 3 grid of textures at its slice rect. The constructor builds
 * all nine pieces once, and the getters only read them back by position.
 */
package rs.lib.gl.image;

import rs.lib.display.Rectangle;
import rs.lib.display.Texture;

/**
 * An atlas image cut in nine by its slice rect (relative to the image): the corners outside it,
 * the edges beside it and the center inside it, each a texture of the atlas.
 */
public class NineSliceInfo {
    private final TextureRect textureRect;
    private final Rectangle sliceRect;
    private final Texture[] pieces = new Texture[9];

    public NineSliceInfo(TextureRect textureRect, Rectangle sliceRect) {
        this.textureRect = textureRect;
        this.sliceRect = sliceRect;
        Rectangle r = textureRect.getRect();
        // These are the column edges within the image: 0, the slice's left, the slice's right and
        // the image width. ys does the same for rows. For example, a 30 wide image with slice x 10
        // and width 10 gives 0, 10, 20, 30.
        float[] xs = {0, sliceRect.getX(), sliceRect.getX() + sliceRect.getWidth(), r.getWidth()};
        float[] ys = {0, sliceRect.getY(), sliceRect.getY() + sliceRect.getHeight(), r.getHeight()};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Pieces are stored row by row at index row*3+column, so row 1, column 2 is index
                // 5, the middle right. Each piece is offset by the image's own x and y in the
                // atlas.
                pieces[row * 3 + column] = new Texture(new Rectangle(r.getX() + xs[column], r.getY() + ys[row],
                        xs[column + 1] - xs[column], ys[row + 1] - ys[row]));
            }
        }
    }

    public TextureRect getTextureRect() {
        return textureRect;
    }

    public Rectangle getSliceRect() {
        return sliceRect;
    }

    public Texture getTopLeft() {
        return pieces[0];
    }

    public Texture getTopCenter() {
        return pieces[1];
    }

    public Texture getTopRight() {
        return pieces[2];
    }

    public Texture getMiddleLeft() {
        return pieces[3];
    }

    public Texture getMiddleCenter() {
        return pieces[4];
    }

    public Texture getMiddleRight() {
        return pieces[5];
    }

    public Texture getBottomLeft() {
        return pieces[6];
    }

    public Texture getBottomCenter() {
        return pieces[7];
    }

    public Texture getBottomRight() {
        return pieces[8];
    }
}
