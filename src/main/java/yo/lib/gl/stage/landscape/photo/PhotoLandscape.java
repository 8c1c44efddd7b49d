package yo.lib.gl.stage.landscape.photo;

import yo.lib.gl.stage.landscape.Landscape;

/**
 * A landscape made from a photo: a land picture with the sky above it, where the view pans the
 * picture (manifest type "picture") and moves the sky with the parallax.
 */
public class PhotoLandscape extends Landscape {
}
