package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.concurrent.BackgroundTask;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Texture;
import rs.lib.mp.task.Task;
import rs.lib.pixi.Sprite;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.server.LandscapeServer;

/**
 * A view of a photo landscape, its default or its night view: the sky, and the photo as the land
 * under it.
 */
public class PhotoLandscapeView extends LandscapeView {
    public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, info);
        addSkyPart(new ClassicSkyPart("sky"));
        addLandPart(new PhotoLandPart());
    }

    /**
     * The land: its preload reads the view's photo, and the mask where the landscape has one, and
     * they are put in the land ("photo", masked by "mask") when it is attached, covering it. A
     * landscape file holds them as "photo.jpg" and "mask.png"; a server landscape's folder holds
     * the default view's photo as "photo.jpg" and another view's as "<view id>_photo.jpg".
     */
    private static class PhotoLandPart extends LandPart {
        private Texture photo;
        private Texture mask;

        PhotoLandPart() {
            super("land");
        }

        @Override
        protected Task doCreatePreloadTask() {
            LandscapeViewInfo viewInfo = getView().getInfo();
            LandscapeInfo info = viewInfo.getLandscapeInfo();
            return new BackgroundTask<Object>() {
                @Override
                protected void doRun() throws Exception {
                    if (LandscapeInfo.isRemote(info.getId())) {
                        String name = (viewInfo.getManifest() == info.getManifest().getDefaultView() ? "" : viewInfo.getId() + "_") + "photo.jpg";
                        try (InputStream in = new URL(LandscapeServer.resolvePhotoFileUrl(LandscapeServer.getShortId(info.getId()), name)).openStream()) {
                            photo = decode(in);
                        }
                        return;
                    }
                    try (ZipFile zip = new ZipFile(info.getLocalPath())) {
                        photo = decode(zip.getInputStream(zip.getEntry("photo.jpg")));
                        ZipEntry maskEntry = zip.getEntry("mask.png");
                        mask = maskEntry == null ? null : decode(zip.getInputStream(maskEntry));
                    }
                }
            };
        }

        /**
         * The stand-in renderer holds no pixels: the texture keeps the image's size.
         */
        private static Texture decode(InputStream in) throws IOException {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image");
            }
            Texture texture = new Texture(new Rectangle(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            bitmap.recycle();
            return texture;
        }

        @Override
        protected void doAttach() {
            super.doAttach();
            if (photo == null) {
                return;
            }
            DisplayObjectContainer land = (DisplayObjectContainer) dob;
            Sprite photoSprite = new Sprite(photo);
            photoSprite.name = "photo";
            cover(photoSprite);
            land.addChild(photoSprite);
            if (mask != null) {
                Sprite maskSprite = new Sprite(mask);
                maskSprite.name = "mask";
                cover(maskSprite);
                land.addChild(maskSprite);
                photoSprite.mask = maskSprite;
            }
        }

        /**
         * The image is scaled to the land's size, the manifest's times the vector scale.
         */
        private void cover(Sprite sprite) {
            sprite.setScaleX(getWidth() / sprite.getWidth());
            sprite.setScaleY(getHeight() / sprite.getHeight());
        }
    }
}
