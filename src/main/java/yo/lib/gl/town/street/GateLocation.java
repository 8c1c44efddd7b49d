package yo.lib.gl.town.street;

import yo.lib.gl.town.man.Man;

/**
 * A place where people come into the street, and may go to: selected, a man appears there.
 */
public class GateLocation extends StreetLocation {
    public void selected(Man man) {
    }
}
