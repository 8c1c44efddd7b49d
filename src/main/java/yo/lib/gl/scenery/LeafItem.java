/*
 * Pairs a leaf display object with the sway phase that LeafSway advances on each tick.
 */
package yo.lib.gl.scenery;

import rs.lib.display.DisplayObject;

public class LeafItem {
	public DisplayObject leaf;
	public float rotation = 0;

	public LeafItem(DisplayObject d) {
		this.leaf = d;
	}
}
