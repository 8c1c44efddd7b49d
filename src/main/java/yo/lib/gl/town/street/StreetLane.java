package yo.lib.gl.town.street;

import yo.lib.gl.town.car.CarStreet;

/**
 * A lane of a car street: vehicles on it drive in its direction (1 left, 2 right) at depths from
 * z1 to z2.
 */
public class StreetLane {
    public CarStreet street;
    public final float z1;
    public final float z2;
    public final int direction;

    public StreetLane(float z1, float z2, int direction) {
        this.z1 = z1;
        this.z2 = z2;
        this.direction = direction;
    }
}
