package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

/**
 * Where the sky meets the land: the line's y at x = 0, step, 2 * step... in land units. A point
 * on or under the line is covered by the land.
 */
public class SkyLine {
    private final float step;
    private final float[] levels;

    public SkyLine(float step, float[] levels) {
        this.step = step;
        this.levels = levels;
    }

    public boolean isCovered(Point2 p) {
        float i = Math.max(0, Math.min(levels.length - 1, p.getX() / step));
        int i0 = (int) i;
        int i1 = Math.min(levels.length - 1, i0 + 1);
        float level = levels[i0] + (levels[i1] - levels[i0]) * (i - i0);
        return p.getY() >= level;
    }
}
