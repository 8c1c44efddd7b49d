/*
 * Checks two box helpers: ChildInsertTarget, which puts a child into a container just before a
 * fixed anchor, and ClipVectorSource, which lends out a MovieClip array and can dispose every clip
 * in it.
 */
package rs.lib.gl.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.MovieClip;

@RunWith(RobolectricTestRunner.class)
public class BoxHelpersTest {
    @Test
    public void childInsertTargetAddsBeforeItsAnchorOrAtTheEnd() {
        DisplayObjectContainer target = new DisplayObjectContainer();
        DisplayObject a = new DisplayObject();
        DisplayObject b = new DisplayObject();
        target.addChild(a);
        target.addChild(b);
        DisplayObject c = new DisplayObject();
        // c goes in just before anchor b.
        new ChildInsertTarget(target, b).addChildBeforeAnchor(c);
        DisplayObject d = new DisplayObject();
        // This anchor is not a child of target, so d is appended at the end instead.
        new ChildInsertTarget(target, new DisplayObject()).addChildBeforeAnchor(d);
        assertEquals(List.of(a, c, b, d), target.getChildren());
        assertSame(target, c.parent);
    }

    @Test
    public void clipVectorSourceGivesTheOriginalFirstThenCopiesAndDisposesAll() {
        MovieClip[] clips = {new MovieClip(), new MovieClip()};
        ClipVectorSource source = new ClipVectorSource(clips);
        // The first acquire hands out the array the source was built with. A second acquire while
        // that one is still out gets a copy holding the same clips.
        assertSame(clips, source.acquire());
        MovieClip[] copy = source.acquire();
        assertNotSame(clips, copy);
        assertArrayEquals(clips, copy);
        // The third release outnumbers the two acquires; the next acquire still returns the
        // original array.
        source.release();
        source.release();
        source.release();
        assertSame(clips, source.acquire());
        // One clip is already disposed before disposeAll runs, and both end up disposed.
        clips[1].dispose();
        source.disposeAll();
        assertTrue(clips[0].isDisposed() && clips[1].isDisposed());
    }
}
