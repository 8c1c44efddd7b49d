/*
 * Checks how nine-slice and three-part side images split a texture region into Bitmap children and
 * how they place and stretch the pieces for a given size. pieces() turns each child into "x,y
 * wxh". Each size is the bitmap's size times its scale, so the strings show the area a piece
 * covers in the image, not its texel size.
 */
package rs.lib.gl.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Bitmap;
import rs.lib.display.DisplayObject;
import rs.lib.display.Rectangle;
import rs.lib.gl.image.NineSliceInfo;
import rs.lib.gl.image.SideImageInfo;
import rs.lib.gl.image.TextureRect;

@RunWith(RobolectricTestRunner.class)
public class SizeableImagesTest {
    /** Where each piece shows, as "x,y wxh" in the image's space. */
    private static List<String> pieces(SizeableImage image) {
        List<String> result = new ArrayList<>();
        for (DisplayObject child : image.getChildren()) {
            Bitmap b = (Bitmap) child;
            // Values are rounded to whole numbers so float error cannot change the strings.
            result.add(Math.round(b.getX()) + "," + Math.round(b.getY()) + " "
                    + Math.round(b.getWidth() * b.getScaleX()) + "x" + Math.round(b.getHeight() * b.getScaleY()));
        }
        return result;
    }

    @Test
    public void aNineSliceImagePlacesAndSizesItsPieces() {
        // A 30x30 region at (100,200) with a 10x10 middle at (10,10), so every border is 10 texels
        // wide.
        NineSliceInfo info = new NineSliceInfo(new TextureRect(new Rectangle(100, 200, 30, 30)),
                new Rectangle(10, 10, 10, 10));
        // With 2 as the second argument, the borders show at twice their texel width. At 100x80
        // this gives columns 20, 100-40=60, 20 and rows 20, 80-40=40, 20.
        NineSliceImage image = new NineSliceImage(info, 2);
        image.setSizeAndLayout(100, 80);
        assertEquals(List.of("0,0 20x20", "20,0 60x20", "80,0 20x20",
                "0,20 20x40", "20,20 60x40", "80,20 20x40",
                "0,60 20x20", "20,60 60x20", "80,60 20x20"), pieces(image));
        Rectangle center = info.getMiddleCenter().getFrame();
        // The middle piece's frame is the middle rectangle moved by the region's origin: (100+10,
        // 200+10, 10, 10).
        assertEquals(List.of(110f, 210f, 10f, 10f), List.of(center.getX(), center.getY(), center.getWidth(), center.getHeight()));

        image.rebuildTopLeft();
        image.setSizeAndLayout(100, 80);
        Bitmap corner = (Bitmap) image.getChildAt(8);
        assertSame(info.getMiddleCenter(), corner.getTexture());
        // After rebuildTopLeft, the ninth child uses the middle-center texture but is placed like
        // the top-left corner.
        assertEquals("0,0 20x20", pieces(image).get(8));
    }

    @Test
    public void aSideImageStretchesItsMiddlePieceAlongItsOrientation() {
        // A 100x40 region split along x, with 20 texels at the start and 30 at the end.
        SideImageInfo wide = new SideImageInfo(new TextureRect(new Rectangle(0, 0, 100, 40)), SideImageInfo.HORIZONTAL, 20, 30);
        SideSizeableImage image = new SideSizeableImage(wide);
        image.setSizeAndLayout(200, 80);
        // start, end, then the stretched middle
        assertEquals(List.of("0,0 20x80", "170,0 30x80", "20,0 150x80"), pieces(image));

        SideImageInfo tall = new SideImageInfo(new TextureRect(new Rectangle(0, 0, 40, 100)), SideImageInfo.VERTICAL, 20, 30);
        image = new SideSizeableImage(tall, 2);
        image.setScaleX(3);
        image.setScaleY(3);
        image.setSizeAndLayout(80, 400);
        // With 2 as the second argument the ends show at 40 and 60, and the middle fills 400-100 =
        // 300. The image's own scale of 3 does not appear, because pieces() reads sizes in the
        // image's space.
        assertEquals(List.of("0,0 80x40", "0,340 80x60", "0,40 80x300"), pieces(image));
    }
}
