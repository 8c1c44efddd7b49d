/*
 * Runs a loop of a random pause and a cat script on the stage's ticker. attach takes the ticker
 * and starts the first pause. An uncancelled pause finish calls showCat, and an uncancelled cat
 * finish starts a new pause. detach cancels whichever is running and clears the tickers. setPlay
 * passes the play state to both.
 */
package yo.lib.gl.town.house.window;

import rs.lib.Range;
import rs.lib.display.DisplayObject;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.script.TimerScript;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

/**
 * The classic lit window: now and then (PAUSE_RANGE, ms) a cat (the "SillCat" symbol) rises onto
 * its sill, sits there a while and goes down again, as CatSillScript moves it.
 */
public class ClassicWindowBox extends WindowBox {
    private static final Range PAUSE_RANGE = new Range(1000, 20000);

    private final TimerScript myPause = new TimerScript();
    private CatSillScript myCat;
    private Ticker myTicker;

    public ClassicWindowBox(Window window) {
        super(window);
        // A pause cancelled by detach ends here without showing a cat.
        myPause.onFinishCallback = e -> {
            if (!e.task.isCancelled()) showCat();
        };
    }

    @Override
    public void attach() {
        myTicker = myWindow.getHouse().getLandscapePart().getStageModel().ticker;
        myPause.setTicker(myTicker);
        pause();
    }

    @Override
    public void detach() {
        myPause.cancel();
        myPause.setTicker(null);
        // The cancelled cat's finish callback returns early, so no new pause starts after detach.
        CatSillScript cat = myCat;
        myCat = null;
        if (cat != null) {
            cat.cancel();
            cat.setTicker(null);
        }
    }

    @Override
    public void setPlay(boolean value) {
        super.setPlay(value);
        myPause.setPlay(value);
        if (myCat != null) myCat.setPlay(value);
    }

    private void pause() {
        myPause.setDelay((long) RandomUtil.randomInRange(PAUSE_RANGE));
        // The new pause follows the box's current play state, so a paused landscape holds it.
        myPause.setPlay(myIsPlay);
        myPause.start();
    }

    private void showCat() {
        DisplayObject mc = myWindow.getHouse().getLandscapePart().buildDobForKey("SillCat");
        float height = DisplayUtil.getHeight(mc);
        CatSillScript cat = new CatSillScript(this);
        cat.setMc(mc);
        // With a box 40 high and a cat 15 high, y1 = 40 and y2 = 25: the two heights differ by
        // exactly the cat's height.
        cat.right = myWidth;
        cat.y1 = myHeight;
        cat.y2 = myHeight - height;
        cat.setPlay(myIsPlay);
        cat.setTicker(myTicker);
        cat.onFinishCallback = e -> {
            // The ticker is dropped on every finish, cancelled or not, before the early return.
            cat.setTicker(null);
            if (e.task.isCancelled()) return;
            myCat = null;
            pause();
        };
        myCat = cat;
        cat.start();
    }
}
