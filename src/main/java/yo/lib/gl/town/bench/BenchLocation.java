/*
 * Gate location for one bench seat, placed at the seat's x and the bench's z; selecting or
 * entering it starts the bench script for the seat's man.
 */
package yo.lib.gl.town.bench;

import rs.lib.script.CallbackScript;
import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

public class BenchLocation extends GateLocation {

    // The bench seat this location leads to
    public BenchSeat seat;

    public BenchLocation(Street road, BenchSeat seat) {
        this.road = road;
        this.seat = seat;
        this.x = seat.getX();
        this.z = seat.bench.z;
    }

    @Override
    public void selected(Man man) {
        // Does nothing when the given man already holds this seat.
        if (seat.man == man) return;
        seat.bench.enter(seat);
    }

    @Override
    public Script createEnterScript(Man man) {
        return new CallbackScript(() -> seat.bench.enter(seat));
    }
}
