package yo.lib.gl.town.car;

import java.util.ArrayList;
import java.util.List;

import yo.lib.gl.town.Vehicle;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLane;

/**
 * A road for vehicles, of one or two lanes, and the vehicles on it.
 */
public class CarStreet extends Road {
    public final StreetLane[] lanes;
    public final List<Vehicle> vehicles = new ArrayList<>();

    public CarStreet(StreetLane... lanes) {
        this.lanes = lanes;
        for (StreetLane lane : lanes) {
            lane.street = this;
        }
    }

    public void add(Vehicle vehicle) {
        vehicles.add(vehicle);
    }

    public void remove(Vehicle vehicle) {
        vehicles.remove(vehicle);
    }
}
