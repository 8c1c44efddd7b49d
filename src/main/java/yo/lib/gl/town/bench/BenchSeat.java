package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * A seat of a bench, at screen x on it; reserved while a man is assigned to it.
 */
public class BenchSeat {
    public final BenchPart bench;
    public Man man;
    private float x;

    public BenchSeat(BenchPart bench) {
        this.bench = bench;
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        x = value;
    }

    public boolean isReserved() {
        return man != null;
    }
}
