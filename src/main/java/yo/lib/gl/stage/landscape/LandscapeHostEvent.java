package yo.lib.gl.stage.landscape;

import rs.lib.core.event.Event;

/**
 * What a landscape asks of the app that shows it (Landscape.dispatchHostEvent).
 */
public class LandscapeHostEvent extends Event {
    public LandscapeHostEvent(String type) {
        super(type);
    }
}
