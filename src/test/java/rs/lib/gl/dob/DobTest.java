/*
 * Checks Dob, which wraps a body, projects its world position through a Projector, runs scripts on
 * a Ticker and keeps its siblings in depth order. The first test runs WalkScript on a ticker while
 * idleFor advances the main looper clock. It then checks projected position, scale sign, hit area
 * and disposal at the end. The second test checks how runScript, runScriptSmooth and controlPoint
 * hand the running script over. The third checks sibling reordering when world z changes.
 */
package rs.lib.gl.dob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.Projector;
import rs.lib.display.Bitmap;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;
import rs.lib.display.Texture;
import rs.lib.script.Script;
import rs.lib.time.Ticker;

@RunWith(RobolectricTestRunner.class)
public class DobTest {
    /**
     * Walks its dob at 0.1 px/ms in the dob's direction; turns back at x 50, passing a control
     * point, and takes the dob off the stage when back at 0.
     */
    private static class WalkScript extends Script {
        final Dob dob;

        WalkScript(Dob dob) {
            this.dob = dob;
        }

        @Override
        protected void doTick(long ms) {
            // Moves 0.1 px per ms of the tick, times the direction sign, so 250 ms of ticks move
            // it 25 whatever the tick length.
            dob.setWorldX(dob.getWorldX() + 0.1f * ms * dob.getDirectionSign());
            if (dob.getDirectionSign() > 0 && dob.getWorldX() >= 50) {
                // After this the direction sign is negative and the walk heads back toward 0.
                dob.setDirection(1);
                dob.controlPoint();
            } else if (dob.getDirectionSign() < 0 && dob.getWorldX() <= 0) {
                // finish() leads to doFinish, which takes the dob off its parent.
                finish();
            }
        }

        @Override
        protected void doFinish() {
            dob.parent.removeChild(dob);
        }
    }

    private static void idleFor(long ms) {
        // Advances the main looper clock so the ticker's queued ticks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aDobOnATickerMovesTurnsAndIsRemovedAsItsScriptSays() {
        Stage stage = new Stage();
        Ticker ticker = new Ticker(25);
        ticker.start();
        Bitmap body = new Bitmap(new Texture(new Rectangle(0, 0, 40, 20)));
        Dob dob = new Dob(body);
        Projector projector = new Projector();
        // Focal length 100 at world z 200 gives a dob scale of 100/200 = 0.5, as checked after the
        // first 250 ms.
        projector.setFocalLength(100);
        dob.setProjector(projector);
        dob.setWorldZ(200);
        dob.setTicker(ticker);
        dob.autodispose = true;
        List<DobEvent> disposed = new ArrayList<>();
        dob.onDisposed.add(disposed::add);
        stage.addChild(dob);
        // The dob holds its body as a child, and the body reaches the stage through it.
        assertSame(dob, body.parent);
        assertSame(stage, body.getStage());

        dob.autoSizeAndHitArea();
        assertEquals(40, dob.getWidth(), 1e-4);
        Rectangle hit = dob.getHitRect();
        // The width is the body's 40, and the hit rect is centered on x, running from -20 to 20.
        assertEquals(List.of(-20f, -15f, 40f, 30f), List.of(hit.getX(), hit.getY(), hit.getWidth(), hit.getHeight()));

        WalkScript walk = new WalkScript(dob);
        dob.runScript(walk);
        idleFor(250);
        assertEquals(25, dob.getWorldX(), 1e-3);
        // Screen x is world x times the scale: 25 × 0.5 = 12.5.
        assertEquals(12.5f, dob.getX(), 1e-3);
        assertEquals(0.5f, dob.getDobScale(), 1e-6);

        idleFor(250);
        // At 500 ms the dob reached x 50 and turned; the scale's negative sign mirrors it.
        assertEquals(-0.5f, dob.getDobScale(), 1e-6);
        idleFor(250);
        assertEquals(25, dob.getWorldX(), 1e-3);

        idleFor(250);
        assertTrue(walk.isSuccess());
        // At 1000 ms it is back at 0: the script succeeded, doFinish removed the dob, and
        // autodispose disposed it. onDisposed fired once with the dob as target, and script is
        // cleared.
        assertTrue(dob.isDisposed());
        assertEquals(List.of(), stage.getChildren());
        assertNull(dob.script);
        assertEquals(1, disposed.size());
        assertSame(dob, disposed.get(0).target);
        idleFor(100);
        // Once disposed, more ticker time does not move it.
        assertEquals(0, dob.getWorldX(), 1e-3);
    }

    @Test
    public void aSmoothScriptWaitsForTheControlPointOrTheFinishAndAPlainOneDoesNot() {
        Dob dob = new Dob(new DisplayObject());
        Script a = new Script();
        Script b = new Script();
        Script c = new Script();
        Script d = new Script();
        dob.runScript(a);
        // A smooth script waits while a is running.
        dob.runScriptSmooth(b);
        assertSame(a, dob.script);
        // The control point cancels a and starts the waiting b.
        dob.controlPoint();
        assertTrue(a.isCancelled());
        assertSame(b, dob.script);

        dob.runScriptSmooth(c);
        // With no control point, b finishing hands over to c.
        b.finish();
        assertSame(c, dob.script);
        assertTrue(c.isRunning());

        dob.runScriptSmooth(new Script());
        // A plain runScript cancels c at once and drops the waiting smooth script, so the later
        // control point leaves d running.
        dob.runScript(d);
        assertTrue(c.isCancelled());
        assertSame(d, dob.script);
        dob.controlPoint();
        assertSame(d, dob.script);
    }

    @Test
    public void dobsKeepTheFarthestFirstAmongTheirSiblings() {
        DisplayObjectContainer street = new DisplayObjectContainer();
        Dob near = dobAt(10);
        Dob far = dobAt(30);
        Dob middle = dobAt(20);
        street.addChild(near);
        street.addChild(far);
        street.addChild(middle);
        // Largest z comes first: 30, 20, 10.
        assertEquals(List.of(far, middle, near), street.getChildren());
        near.setWorldZ(40);
        // Changing z reorders the siblings at once.
        assertEquals(List.of(near, far, middle), street.getChildren());
        far.setWorldZ(5);
        assertEquals(List.of(near, middle, far), street.getChildren());
    }

    private static Dob dobAt(float z) {
        Dob dob = new Dob(new DisplayObject());
        // Enables the sibling reordering this test relies on.
        dob.setZOrderUpdateEnabled(true);
        dob.setWorldZ(z);
        return dob;
    }
}
