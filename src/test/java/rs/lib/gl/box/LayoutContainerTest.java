/*
 * Checks that a LayoutContainer lays out during validation on the main looper, not inside setSize.
 * Several size changes before the looper runs fold into one layout pass. Adding to or removing
 * from the stage reports content visibility top-down. Row logs each layout pass with its size, and
 * each visibility change. idle() runs the queued looper work.
 */
package rs.lib.gl.box;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.Rectangle;
import rs.lib.display.Stage;

@RunWith(RobolectricTestRunner.class)
public class LayoutContainerTest {
    private final List<String> log = new ArrayList<>();

    /** Lays out its children side by side, each as wide as the row is high. */
    private class Row extends LayoutContainer {
        final String name;

        Row(String name) {
            this.name = name;
        }

        @Override
        protected void doLayout() {
            // Each child gets a square with the row's height as its side, placed left to right: in
            // a 100x30 row the children land at x 0 and x 30.
            log.add(name + " " + getWidth() + "x" + getHeight());
            float x = 0;
            for (int i = 0; i < getChildren().size(); i++) {
                LayoutContainer child = (LayoutContainer) getChildAt(i);
                child.setBounds(x, 0, getHeight(), getHeight());
                x += getHeight();
            }
        }

        @Override
        protected void doContentVisible(boolean isVisible) {
            log.add(name + " visible " + isVisible);
        }
    }

    private static void idle() {
        // Runs everything queued on Robolectric's main looper, which is where the test expects
        // validation and layout to happen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLayoutContainerLaysOutItsChildrenOnValidationThroughTheBoxManager() {
        Stage stage = new Stage();
        Row row = new Row("row");
        Row a = new Row("a");
        Row b = new Row("b");
        row.addChild(a);
        row.addChild(b);
        row.setSize(100, 30);
        // Sizing a row that is not on a stage logs nothing: no layout and no visibility call.
        assertEquals(List.of(), log);

        stage.addChild(row);
        // Joining the stage reports content visible on row and then on each child, but no layout
        // happens until the looper runs.
        assertEquals(List.of("row visible true", "a visible true", "b visible true"), log);
        log.clear();
        idle();
        // The parent lays out first, and each child then lays out at the 30x30 it was given.
        assertEquals(List.of("row 100.0x30.0", "a 30.0x30.0", "b 30.0x30.0"), log);
        assertEquals(30, b.getX(), 0);

        log.clear();
        row.setSize(100, 20);
        // Two size changes before idle give a single pass at the last size.
        row.setSize(100, 10);
        idle();
        assertEquals(List.of("row 100.0x10.0", "a 10.0x10.0", "b 10.0x10.0"), log);

        log.clear();
        row.setClipToBounds(true);
        idle();
        // With clipToBounds on, the row's own clip rect has the row's 100x10 size after
        // validation.
        Rectangle clip = row.getMyClipRect();
        assertEquals(List.of(100f, 10f), List.of(clip.getWidth(), clip.getHeight()));

        log.clear();
        stage.removeChild(row);
        // Off the stage, only visibility false is reported, top-down; the resize runs no layout.
        row.setSize(50, 10);
        idle();
        assertEquals(List.of("row visible false", "a visible false", "b visible false"), log);
    }
}
