package yo.lib.gl.houses;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The station building, "station" in the season's art, beside the street's houses.
 */
public class StationPart extends StaticObjectPart {
    public StationPart() {
        super("station", 170f);
    }
}
