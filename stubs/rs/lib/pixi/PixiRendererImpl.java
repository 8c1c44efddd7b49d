package rs.lib.pixi;

import rs.lib.core.display.Renderer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

/**
 * Stands in for the GL renderer, which needs a GL context that the host here does not have. It
 * draws nothing: the display tree, its layout, tasks and ticks run without it. A real renderer
 * dispatches contextRestoredSignal when the GL context comes back and its textures must be loaded
 * again; this one never loses its context.
 */
public class PixiRendererImpl extends Renderer {
    public final Signal<Event> contextRestoredSignal = new Signal<>();
}
