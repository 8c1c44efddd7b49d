/*
 * A street location that belongs to a wait area. It passes reserve and release calls on to that
 * area. Its road is the area's street, and a man entering it is handed to a ManWaitAreaScript for
 * the area.
 */
package yo.lib.gl.town.waitarea;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.Task;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.StreetLocation;

public final class WaitAreaLocation extends StreetLocation {
    
    private final WaitArea area;

    public final WaitArea getArea() {
        return this.area;
    }

    @Override
    public void reserve() {
        this.area.reserveLocation(this);
    }

    @Override
    public void release() {
        this.area.releaseLocation(this);
    }

    @Override
    public Task createEnterScript(Man man) {
        Intrinsics.checkNotNullParameter(man, "man");
        // The enter script does nothing itself; it runs the wait-area script as its only child.
        return new ManScript(man) {
            @Override
            protected void doStart() {
                runSubScript(new ManWaitAreaScript(WaitAreaLocation.this.getArea(), man));
            }
        };
    }

    public WaitAreaLocation(WaitArea area) {
        Intrinsics.checkNotNullParameter(area, "area");
        this.area = area;
        this.road = area.getStreet();
    }
}
