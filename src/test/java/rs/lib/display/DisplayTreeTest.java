/*
 * Checks how the display tree keeps parent and stage links, and the order its hooks fire in, when
 * children are added, inserted, moved, removed and disposed. It also checks how world transform,
 * alpha, visibility and clip combine down the parent chain. Node writes each overridden do-hook
 * and each event listener into the shared log. Each test clears the log before the step it checks
 * and then compares it with the exact expected order. The transform test uses plain objects, since
 * it reads only computed values.
 */
package rs.lib.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayTreeTest {
    /**
     * JUnit makes a new test instance for each test method, so this starts empty in every test.
     */
    private final List<String> log = new ArrayList<>();

    /** Logs its hooks, and its stage as each hook sees it. */
    private class Node extends DisplayObjectContainer {
        Node(String name) {
            this.name = name;
            // Listeners are registered here so the log shows each do-hook relative to its public
            // event: the tests expect doAdded before onAdded, but onRemovedFromStage before
            // doStageRemoved.
            getOnAdded().add(e -> log.add(name + " onAdded"));
            getOnRemoved().add(e -> log.add(name + " onRemoved"));
            getOnAddedToStage().add(e -> log.add(name + " onAddedToStage"));
            getOnRemovedFromStage().add(e -> log.add(name + " onRemovedFromStage"));
        }

        @Override
        protected void doAdded() {
            // Reads parent.name, so this relies on parent already being set when doAdded runs; a
            // null parent here would throw.
            log.add(name + " added to " + parent.name);
        }

        @Override
        protected void doRemoved() {
            // The tests expect "parent null" here, so doRemoved runs after the parent link has
            // been cleared.
            log.add(name + " removed, parent " + parent);
        }

        @Override
        protected void doStageAdded() {
            log.add(name + " stage added");
        }

        @Override
        protected void doStageRemoved() {
            // The tests expect "true" here, so doStageRemoved still sees the old stage, which is
            // cleared only after it returns.
            log.add(name + " stage removed, stage set " + (getStage() != null));
        }

        @Override
        protected void doBeforeChildrenDispose() {
            log.add(name + " before children dispose");
        }

        @Override
        protected void doDispose() {
            log.add(name + " dispose");
        }
    }

    @Test
    public void addingInsertingMovingAndRemovingChildrenSetParentAndStageAndFireHooks() {
        Stage stage = new Stage();
        stage.name = "stage";
        Node box = new Node("box");
        Node a = new Node("a");
        // box is not on a stage yet, so only the added hooks fire and a gets no stage.
        box.addChild(a);
        assertEquals(List.of("a added to box", "a onAdded"), log);
        assertNull(a.getStage());

        log.clear();
        // Expected order: box's doAdded and onAdded, then doStageAdded top-down (box, then a),
        // then onAddedToStage bottom-up (a, then box).
        stage.addChild(box);
        assertEquals(List.of("box added to stage", "box onAdded", "box stage added", "a stage added",
                "a onAddedToStage", "box onAddedToStage"), log);
        assertSame(stage, a.getStage());

        Node b = new Node("b");
        Node c = new Node("c");
        box.addChild(b);
        // c goes in at index 0 ahead of a, and b was appended, giving c, a, b.
        box.addChildAt(c, 0);
        assertEquals(List.of(c, a, b), box.getChildren());
        assertSame(stage, c.getStage());
        assertSame(b, box.getChildByName("b"));
        // Only a direct child's name matches; a name no child has gives null.
        assertNull(box.getChildByName("stage"));

        log.clear();
        // b is already in box, so this only moves it to the front; the empty log shows that no
        // remove or add hooks fire.
        box.addChildAt(b, 0);
        assertEquals(List.of(b, c, a), box.getChildren());
        assertEquals(List.of(), log);

        box.removeChild(c);
        assertEquals(List.of("c removed, parent null", "c onRemoved", "c onRemovedFromStage",
                "c stage removed, stage set true"), log);
        assertNull(c.parent);
        assertNull(c.getStage());

        log.clear();
        // a already has parent box, so it first gets the full remove and stage-removed hooks and
        // then the add and stage-added hooks, although the stage is the same before and after.
        stage.addChild(a);
        assertEquals(List.of(b), box.getChildren());
        assertEquals(List.of("a removed, parent null", "a onRemoved", "a onRemovedFromStage",
                "a stage removed, stage set true", "a added to stage", "a onAdded", "a stage added",
                "a onAddedToStage"), log);

        log.clear();
        // Stage removal goes children first: b loses the stage before box does, but b keeps box as
        // its parent.
        stage.removeChild(box);
        assertEquals(List.of("box removed, parent null", "box onRemoved", "b onRemovedFromStage",
                "b stage removed, stage set true", "box onRemovedFromStage", "box stage removed, stage set true"), log);
        assertNull(b.getStage());
        assertSame(box, b.parent);
    }

    @Test
    public void worldTransformAlphaVisibilityAndClipFollowTheParentChain() {
        Stage stage = new Stage();
        DisplayObjectContainer box = new DisplayObjectContainer();
        DisplayObject dot = new DisplayObject();
        box.addChild(dot);
        stage.addChild(box);
        box.setX(10);
        box.setScaleX(2);
        box.setScaleY(2);
        dot.setX(3);
        dot.setY(4);
        // Worked example: local (1,1) plus dot's offset (3,4) is (4,5) in box; box's scale 2 makes
        // it (8,10), and box's x of 10 gives (18,10). globalToLocal undoes this back to (1,1).
        Point2 p = dot.localToGlobal(new Point2(1, 1));
        assertEquals(18, p.getX(), 1e-5);
        assertEquals(10, p.getY(), 1e-5);
        Point2 back = dot.globalToLocal(new Point2(18, 10));
        assertEquals(1, back.getX(), 1e-5);
        assertEquals(1, back.getY(), 1e-5);

        // A change high in the chain reaches a child that has already been read.
        box.setRotation((float) (Math.PI / 2));
        // dot's origin sits at (3,4) in box; scale 2 gives (6,8), a quarter turn maps (x,y) to
        // (-y,x) giving (-8,6), and the shift of 10 gives (2,6).
        p = dot.localToGlobal(new Point2(0, 0));
        assertEquals(2, p.getX(), 1e-4);
        assertEquals(6, p.getY(), 1e-4);

        box.setAlpha(0.5f);
        dot.setAlpha(0.5f);
        // World alpha is the product along the chain: 0.5 × 0.5 = 0.25, and 1 × 0.5 once box is
        // back to 1.
        assertEquals(0.25f, dot.getWorldAlpha(), 1e-6);
        box.setAlpha(1f);
        assertEquals(0.5f, dot.getWorldAlpha(), 1e-6);

        assertTrue(dot.isWorldVisible());
        box.setVisible(false);
        // dot's own visible flag never changes; only the hidden ancestor makes it not
        // world-visible.
        assertFalse(dot.isWorldVisible());
        box.setVisible(true);
        assertTrue(dot.isWorldVisible());

        box.setRotation(0);
        box.setClipRect(new Rectangle(0, 0, 50, 50));
        dot.setClipRect(new Rectangle(-10, 0, 10, 100));
        Rectangle clip = dot.getWorldClipRect();
        // Box's clip in global space is (10,0,100,100). dot's clip moves by (3,4) to (-7,4) in
        // box, then scale 2 and shift 10 give (-4,8,20,200). Their intersection runs x 10 to 16
        // and y 8 to 100, which is (10,8,6,92).
        assertArrayEquals(new float[]{10, 8, 6, 92},
                new float[]{clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight()}, 1e-5f);
        stage.removeChild(box);
        // Adding dot to the stage takes it out of box, so its world clip is now just its own
        // rectangle moved by its position (3,4).
        stage.addChild(dot);
        clip = dot.getWorldClipRect();
        assertArrayEquals(new float[]{-7, 4, 10, 100},
                new float[]{clip.getX(), clip.getY(), clip.getWidth(), clip.getHeight()}, 1e-5f);
    }

    @Test
    public void disposeReleasesTheSubtree() {
        Stage stage = new Stage();
        Node box = new Node("box");
        Node a = new Node("a");
        Node b = new Node("b");
        box.addChild(a);
        a.addChild(b);
        stage.addChild(box);
        log.clear();
        // doBeforeChildrenDispose runs top-down on box, a and b. Then each node, deepest first, is
        // removed from its parent with its removal and stage hooks and then gets doDispose, so the
        // subtree is torn down bottom-up.
        box.dispose();
        assertEquals(List.of("box before children dispose", "a before children dispose",
                "b before children dispose", "b removed, parent null", "b onRemoved", "b onRemovedFromStage", "b stage removed, stage set true",
                "b dispose",
                "a removed, parent null", "a onRemoved", "a onRemovedFromStage", "a stage removed, stage set true",
                "a dispose",
                "box removed, parent null", "box onRemoved", "box onRemovedFromStage", "box stage removed, stage set true",
                "box dispose"), log);
        assertTrue(b.isDisposed() && a.isDisposed() && box.isDisposed());
        assertEquals(List.of(), stage.getChildren());
        assertEquals(List.of(), a.getChildren());
    }
}
