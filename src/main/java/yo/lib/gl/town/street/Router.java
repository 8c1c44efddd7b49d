package yo.lib.gl.town.street;

import java.util.ArrayList;

/**
 * Finds the way between two places of a street life. The street lives here have one street, so
 * a route goes straight from the start to the finish.
 */
public class Router {
    public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
        ArrayList<StreetLocation> route = new ArrayList<>();
        route.add(start);
        route.add(finish);
        return route;
    }
}
