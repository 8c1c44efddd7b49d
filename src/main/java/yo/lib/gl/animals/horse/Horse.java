package yo.lib.gl.animals.horse;

import rs.lib.display.MovieClip;
import rs.lib.gl.atlas.Atlas;
import rs.lib.gl.box.ClipVectorSource;

/**
 * Horses (coat 0) and cows (coat 1), drawn from their atlas.
 */
public final class Horse {
    private Horse() {
    }

    /**
     * The clips of an animal of this coat: its body, the "body" image of the atlas.
     */
    public static ClipVectorSource createHorseSource(int coat, Atlas atlas) {
        MovieClip body = new MovieClip();
        body.name = coat == 0 ? "horse" : "cow";
        body.addChild(atlas.createImage("body"));
        return new ClipVectorSource(new MovieClip[]{body});
    }
}
