package rs.lib.display;

import java.util.List;

import rs.lib.core.display.Renderer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;
import rs.lib.core.ui.style.Style;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.BoxManager;
import rs.lib.gl.ui.UiManager;

/**
 * The root of a display tree: it is its own stage, and everything added under it is on this
 * stage. It lays out its boxes through its BoxManager and routes pointer events to the
 * interactive containers under the pointer. Nothing is drawn here.
 * <p>
 * Its host gives it the renderer and the size of the surface it is shown on, and dispatches
 * halfDaySignal every twelve hours while it shows it; it has a style and a UI manager.
 */
public class Stage extends DisplayObjectContainer {
    private final BoxManager boxManager;
    private DisplayObjectContainer pointerTarget;
    private final Point2 tempPoint = new Point2();
    private final Signal<Event> halfDaySignal = new Signal<>();
    private final Style style = new Style();
    private final UiManager uiManager = new UiManager();
    private Renderer renderer;
    private float stageWidth;
    private float stageHeight;

    public Stage() {
        boxManager = new BoxManager(this);
        setStageRoot(this);
    }

    public BoxManager getBoxManager() {
        return boxManager;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer value) {
        renderer = value;
    }

    public void setSize(float width, float height) {
        stageWidth = width;
        stageHeight = height;
    }

    public float getStageWidth() {
        return stageWidth;
    }

    public float getStageHeight() {
        return stageHeight;
    }

    public Signal<Event> getHalfDaySignal() {
        return halfDaySignal;
    }

    public Style getStyle() {
        return style;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    /**
     * A press goes to the topmost visible interactive container whose hit rect holds the point (a
     * container without one is hit over what it shows, where BoxBounds measures it);
     * the moves and the release that follow go to the same container. A press that hits nothing
     * is dropped with what follows it.
     */
    public void dispatchPointerEvent(PointerEvent e) {
        if (e.getAction() == 0) {
            pointerTarget = findInteractive(this, e.getX(), e.getY());
        }
        DisplayObjectContainer target = pointerTarget;
        if (target == null) {
            return;
        }
        if (e.getAction() == 1) {
            pointerTarget = null;
        }
        target.getOnMotion().dispatch(e);
    }

    private DisplayObjectContainer findInteractive(DisplayObjectContainer container, float x, float y) {
        List<DisplayObject> children = container.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            if (!child.isVisible() || !(child instanceof DisplayObjectContainer)) {
                continue;
            }
            DisplayObjectContainer found = findInteractive((DisplayObjectContainer) child, x, y);
            if (found != null) {
                return found;
            }
        }
        if (container.isInteractive()) {
            tempPoint.setX(x);
            tempPoint.setY(y);
            Point2 local = container.globalToLocal(tempPoint, tempPoint);
            boolean hit = container.getHitRect() == null ? BoxBounds.createRect(container).contains(local.getX(), local.getY())
                    : container.hitTest(local.getX(), local.getY());
            if (hit) {
                return container;
            }
        }
        return null;
    }

    @Override
    protected void doDispose() {
        boxManager.dispose();
    }
}
