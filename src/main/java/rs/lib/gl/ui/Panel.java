package rs.lib.gl.ui;

import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.display.Point2;
import rs.lib.display.PointerEvent;
import rs.lib.display.Rectangle;

/**
 * A component over a Container of content, sized to it, that can be pressed and fades in and out.
 * <p>
 * While interactive it follows the pointer: myIsPressed is set by subclasses from the events on
 * onMotion, isHit tells whether the latest one was over the panel. setTargetAlpha fades the alpha
 * towards the target by FADE_STEP each 16 ms; the panel is visible while the target or its alpha
 * is above 0.
 */
public class Panel extends GlComponent {
    private static final float FADE_STEP = 0.1f;

    protected boolean myIsPressed;
    private boolean hit;
    private float targetAlpha = 1;
    private Timer fadeTimer;
    private final Point2 tempPoint = new Point2();

    private final EventListener<Event> onPointer = e -> {
        PointerEvent event = (PointerEvent) e;
        tempPoint.setX(event.getX());
        tempPoint.setY(event.getY());
        globalToLocal(tempPoint, tempPoint);
        hit = hitTest(tempPoint.getX(), tempPoint.getY());
    };

    private final EventListener<Event> onFadeTick = e -> stepAlpha();

    public Panel(Container content) {
        super(content);
        content.setAutoSize(true);
        getOnMotion().add(onPointer);
    }

    @Override
    public Container getContent() {
        return (Container) super.getContent();
    }

    public boolean isHit() {
        return hit;
    }

    public void setPressed(boolean value) {
        myIsPressed = value;
    }

    public void setTargetAlpha(float value) {
        targetAlpha = value;
        if (value > 0) {
            setVisible(true);
        }
        if (getAlpha() == value) {
            stepAlpha();
            return;
        }
        if (fadeTimer == null) {
            fadeTimer = new Timer(16);
            fadeTimer.getTickSignal().add(onFadeTick);
        }
        fadeTimer.start();
    }

    private void stepAlpha() {
        float alpha = getAlpha();
        alpha = alpha < targetAlpha ? Math.min(targetAlpha, alpha + FADE_STEP) : Math.max(targetAlpha, alpha - FADE_STEP);
        setAlpha(alpha);
        if (alpha == targetAlpha) {
            if (fadeTimer != null) {
                fadeTimer.stop();
            }
            if (alpha == 0) {
                setVisible(false);
            }
        }
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        Container content = getContent();
        setHitRect(new Rectangle(0, 0, content.getWidth(), content.getHeight()));
    }

    @Override
    protected void doDispose() {
        if (fadeTimer != null) {
            fadeTimer.dispose();
        }
        super.doDispose();
    }
}
