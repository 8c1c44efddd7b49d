/*
 * Land layer of a landscape that stores its size, position, scale, sky horizon level and sky level
 * range, and passes position and scale on to its display object once one exists. doInit reads the
 * landscape manifest's default view and multiplies its width, height, horizon level and sky level
 * range by the vector scale. doAttach then copies the stored position and scale onto the display
 * object. The size, horizon and full-height setters only mark the part invalid, and apply runs
 * layout once for any number of such changes.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.Range;
import rs.lib.display.Point2;

public class LandPart extends LandscapePart {

    protected int myWidth = -1;

    protected int myHeight = -1;

    protected int myFullHeight;

    private int myX;

    private int myY;

    protected float myScale = 1;

    /**
     * -1 means unset, and getSkyHorizonLevel then falls back to the height: a 600-pixel-high land
     * with no level set reports 600.
     */
    private int mySkyHorizonLevel = -1;

    private Range mySkyLevelRange = null;

    private boolean myIsValid = true;

    public LandPart(String path) {
        super(path);
    }

    @Override
    protected void doInit() throws Throwable {
        super.doInit();
        float vectorScale = getVectorScale();
        LandscapeViewManifest viewManifest = getLandscape().info.getManifest().getDefaultView();
        // The int cast truncates: width 1000 at vector scale 1.5 gives 1500, and 333 at 1.5 gives
        // 499.
        setSize(
                (int) (viewManifest.getWidth() * vectorScale),
                (int) (viewManifest.getHeight() * vectorScale)
        );
        setSkyHorizonLevel((int) (viewManifest.getHorizonLevel() * vectorScale));
        final Range range = viewManifest.getSkyLevelRange();
        if (range != null) {
            setSkyLevelRange(new Range(range.getMin() * vectorScale, range.getMax() * vectorScale));
        }
    }

    @Override
    protected void doAttach() {
        super.doAttach();

        // Setters called before attach could only store their values because dob was still null,
        // so those values are applied here.
        dob.setX(myX);
        dob.setY(myY);
        dob.setScaleX(myScale);
        dob.setScaleY(myScale);
    }

    public final void setSkyHorizonLevel(int value) {
        mySkyHorizonLevel = value;
        invalidate();
    }

    public final int getSkyHorizonLevel() {
        return mySkyHorizonLevel == -1 ? myHeight : mySkyHorizonLevel;
    }

    public final void setSkyLevelRange(Range range) {
        mySkyLevelRange = range;
        invalidate();
    }

    public final Range getSkyLevelRange() {
        return mySkyLevelRange;
    }

    public void setX(int x) {
        myX = x;
        if (dob != null) dob.setX(x);
    }

    public void setY(int y) {
        myY = y;
        if (dob != null) dob.setY(y);
    }

    public int getX() {
        return myX;
    }

    public int getY() {
        return myY;
    }

    public final void setSize(int w, int h) {
        myWidth = w;
        myHeight = h;
        invalidate();
    }

    public final int getWidth() {
        return myWidth;
    }

    public final int getHeight() {
        return myHeight;
    }

    public void setScale(float scale) {
        // An unchanged scale returns early and never touches the display object.
        if (myScale == scale) return;
        myScale = scale;
        if (dob != null) {
            dob.setScaleX(scale);
            dob.setScaleY(scale);
        }
    }

    public float getScale() {
        return myScale;
    }

    public void invalidate() {
        myIsValid = false;
    }

    public void apply() {
        // The flag is cleared before layout, so an invalidate call made during layout leaves the
        // part invalid for the next apply.
        if (myIsValid) return;
        myIsValid = true;
        layout();
    }

    public Point2 projectShiftAtDistance(float distance) {
        return getView().projectShiftAtDistance(distance);

    }

    public void setFullHeight(int fullHeight) {
        if (myFullHeight ==fullHeight) return;
        myFullHeight = fullHeight;
        invalidate();
    }
}
