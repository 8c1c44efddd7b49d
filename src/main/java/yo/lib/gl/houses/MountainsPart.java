/*
 * Builds one snowy static landscape object for each entry of the mountain height table, named
 * mountain1, mountain2 and so on in table order.
 */
package yo.lib.gl.houses;

import kotlin.jvm.internal.DefaultConstructorMarker;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public final class MountainsPart extends LandscapePart {
    public MountainsPart() {
        super();
        float[] heights = MountainHeights.getHeights();
        int size = heights.length;
        int i = 0;
        int index = 0;
        while(index < size) {
            float h = heights[index];
            ++index;
            int number = i + 1;
            String name = "mountain" + number;
            i = number;
            StaticObjectPart mtn = new StaticObjectPart(name, h);
            mtn.snowInWinter = true;
            // Each height is used as both the object's distance and its parallax distance;
            // dividing by 1.0 leaves it unchanged, so 1500 stays 1500.
            mtn.setParallaxDistance(h / 1.0F);
            add((LandscapePart) mtn);
        }
    }
}
