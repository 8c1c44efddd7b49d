/*
 * A bench with a fixed number of seats that men reserve, sit on and release. reserveSeat positions
 * the seat on screen and subscribes to the man's disposal so the seat frees itself. enter then
 * runs a ManBenchScript on the seat's man, and that script releases the seat when it finishes.
 * isGoodCondition combines the part's emptiness check with a weather check against rain, hail and
 * goodTemperature.
 */
package yo.lib.gl.town.bench;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.Log;
import rs.lib.core.event.EventListener;
import rs.lib.gl.dob.DobEvent;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class BenchPart extends StaticObjectPart {

    public interface ExitHandler {
        void onExit(BenchSeat seat, Man man);
    }

    public float goodTemperature = -15; // if below bench is not usable

    /**
     * Called by ManBenchScript when a run ends without cancellation; may stay null.
     */
    public ExitHandler exitHandler;

    // screen x range
    public Range screenXRange;
    // screen y of the seat level
    public float seatScreenY;
    // bench z
    public float z;

    public ArrayList<BenchSeat> seats;
    public float seatSaturateMaxChance = 0.5f;

    /**
     * Creates seatCount empty seats, each pointing back at this bench.
     */
    public BenchPart(String path, float xOffset, int seatCount) {
        super(path, xOffset);

        seats = new ArrayList<>(seatCount);
        for (int i = 0; i < seatCount; i++) {
            seats.add(i, new BenchSeat(this));
        }
    }

    @Override
    protected void doDispose() {
        // Releases reserved seats first so the disposal listener is removed from every seated man
        // before the list is cleared.
        int n = seats.size();
        for (int i = 0; i < n; i++) {
            BenchSeat seat = seats.get(i);
            if (seat.isReserved()) {
                releaseSeat(seat);
            }
        }
        seats.clear();
    }

    /**
     * Runs the script on the man already stored in seat, so the seat must be reserved first.
     */
    public void enter(BenchSeat seat) {
        ManBenchScript script = new ManBenchScript(this, seat);
        seat.man.runScript(script);
    }

    public boolean haveVacantSeat() {
        int reservedCount = findReservedSeatCount();
        return seats.size() != reservedCount;
    }

    /**
     * Only one or two seats are supported; other counts log an error and return null. With two
     * empty seats the side is random, e.g. Math.random() 0.3 gives index 0. With one taken, the
     * other is chosen. With both taken, index 1 is tried and null comes back.
     */
    public BenchSeat reserveSeat(Man man) {
        if (seats.size() == 1) {
            return reserveSeatForIndex(man, 0);
        }
        
        if (seats.size() == 2) {
            if (findReservedSeatCount() == 0) {
                int i = Math.random() < 0.5 ? 0 : 1;
                return reserveSeatForIndex(man, i);
            } else {
                // we know that at least one is reserved
                BenchSeat seat = seats.get(0);
                int i = seat.isReserved() ? 1 : 0;
                return reserveSeatForIndex(man, i);
            }
        }
        
        Log.error("Unexpected seat count, value=" + seats.size());
        return null;
    }
    
    public BenchSeat reserveSeatForIndex(Man man, int index) {
        BenchSeat seat = seats.get(index);
        if (seat.isReserved()) return null; // something wrong, seat is already taken
        seat.man = man;
        // Disposing this man will free the seat; releaseSeat removes the listener again.
        man.onDisposed.add(onManDisposed);
        // screenXRange must be set before reserving: one seat sits at the centre, two sit at the
        // min and max ends.
        if (seats.size() == 1) {
            // centered
            seat.setX(screenXRange.getCenter());
        }
        if (seats.size() == 2) {
            // left, right
            if (index == 0) {
                seat.setX(screenXRange.getMin());
            } else {
                seat.setX(screenXRange.getMax());
            }
        }

        return seat;
    }

    public void releaseSeat(BenchSeat seat) {
        seat.man.onDisposed.remove(onManDisposed);
        seat.man = null;
    }

    /**
     * Shared by all men on this bench; finds the disposed man's seat and frees it, throwing if he
     * holds none.
     */
    private EventListener<DobEvent> onManDisposed = new EventListener<DobEvent>() {

        @Override
        public void onEvent(DobEvent e) {
            Man man = (Man) e.target;
            BenchSeat seat = findSeatForMan(man);
            if (seat == null) throw new IllegalStateException("seat not found for man");
            releaseSeat(seat);
        }
    };
    private BenchSeat findSeatForMan(Man man) {
        int n = seats.size();
        for (int i = 0; i < n; i++) {
            BenchSeat seat = seats.get(i);
            if (seat.man == man) return seat;
        }
        return null;
    }
    private int findReservedSeatCount() {
        int n = seats.size();
        int c = 0;
        for (int i = 0; i < n; i++) {
            BenchSeat seat = seats.get(i);
            if (seat.isReserved()) {
                c++;
            }
        }
        return c;
    }

    public int getSeatCount() {
        return seats.size();
    }

    /**
     * Checks condition of the bench in all possible points, temperature, precipitation etc
     */
    public boolean isGoodCondition() {
        return !isEmpty() && isGoodWeather();
    }

    /**
     * A feels-like temperature exactly equal to goodTemperature still counts as good.
     */
    public boolean isGoodWeather() {
        MomentWeather weather = getStageModel().getWeather();
        float t = weather.feelsLikeTemperature.safeValue;
        Precipitation p = weather.sky.precipitation;

        return !p.isRain() && !p.isHail() && !(t < goodTemperature);
    }
}
