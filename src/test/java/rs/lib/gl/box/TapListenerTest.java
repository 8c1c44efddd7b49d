/*
 * Checks that TapListener reports a tap only when the pointer stays within touch slop between down
 * and up, and that the press goes to the topmost visible interactive object under it. Each button
 * adds its name and the event's x to taps. pointer() sends a raw event through the stage's
 * dispatch.
 */
package rs.lib.gl.box;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Config;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointerEvent;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;

@RunWith(RobolectricTestRunner.class)
public class TapListenerTest {
    /**
     * Same values as Android's MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE.
     */
    private static final int DOWN = 0;
    private static final int UP = 1;
    private static final int MOVE = 2;

    private final List<String> taps = new ArrayList<>();
    private final Stage stage = new Stage();

    /** An interactive square of 20 at (x, 0), with its tap listener. */
    private DisplayObjectContainer button(String name, float x) {
        DisplayObjectContainer button = new DisplayObjectContainer();
        button.setX(x);
        button.setHitRect(new Rectangle(0, 0, 20, 20));
        button.setInteractive(true);
        // Logs the event's x. The first test shows this is the up event's stage x: 106, not the
        // down x of 105.
        new TapListener().attach(button, e -> taps.add(name + " " + e.getX()));
        stage.addChild(button);
        return button;
    }

    private void pointer(int action, float x, float y) {
        stage.dispatchPointerEvent(new PointerEvent(action, x, y));
    }

    @Test
    public void aTapOnAnInteractiveObjectReachesItsTapListenerAndAMovePastTheSlopDoesNot() {
        button("a", 100);
        pointer(DOWN, 105, 5);
        // A move of exactly touchSlop along x still ends in a tap.
        pointer(MOVE, 105 + Config.touchSlop, 5);
        pointer(UP, 106, 6);
        assertEquals(List.of("a 106.0"), taps);

        pointer(DOWN, 105, 5);
        // A move one past touchSlop cancels the tap, and coming back to the down point does not
        // restore it.
        pointer(MOVE, 105, 6 + Config.touchSlop);
        pointer(MOVE, 105, 5);
        pointer(UP, 105, 5);
        assertEquals(List.of("a 106.0"), taps);
    }

    @Test
    public void thePressGoesToTheTopmostVisibleInteractiveObjectUnderIt() {
        DisplayObjectContainer a = button("a", 0);
        DisplayObjectContainer b = button("b", 10);
        // x 15 is inside both a (0 to 20) and b (10 to 30). b was added later and sits on top, so
        // it gets the tap.
        pointer(DOWN, 15, 5);
        pointer(UP, 15, 5);
        // Hidden b is skipped and a gets the tap.
        b.setVisible(false);
        pointer(DOWN, 15, 5);
        pointer(UP, 15, 5);
        a.setInteractive(false);
        // With a not interactive and b hidden, these presses reach nobody, not even at x 25 where
        // only b lies.
        pointer(DOWN, 15, 5);
        pointer(UP, 15, 5);
        pointer(DOWN, 25, 5);
        pointer(UP, 25, 5);
        assertEquals(List.of("b 15.0", "a 15.0"), taps);
    }
}
