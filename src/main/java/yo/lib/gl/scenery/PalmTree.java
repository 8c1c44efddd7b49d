/*
 * Wraps one palm container as an AnimatedSprite with a random speed, plus a LeafSway over its leaf
 * children. PalmWindPart sets the wind on both and calls update when detaching.
 */
package yo.lib.gl.scenery;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.animation.AnimatedSprite;

public class PalmTree {
	private DisplayObjectContainer container;
	private AnimatedSprite sprite;
	private LeafSway leafSway;

	public PalmTree(DisplayObjectContainer displayObjectContainer) {
		this.container = displayObjectContainer;
		this.sprite = new AnimatedSprite(displayObjectContainer);
		this.sprite.setName(this.container.name);
		this.sprite.setSpeed((float)(4+Math.random()));
		this.sprite.setIntensity(0.9f);
		this.leafSway = new LeafSway(this.container);
	}
	
	public void update(){
		this.sprite.update();
		// reset stops the sway ticker and drops its listener, which ends leaf motion for this
		// instance.
		this.leafSway.reset();
	}
	
	public AnimatedSprite getSprite(){
		return this.sprite;
	}

	public LeafSway getLeafSway() {
		return this.leafSway;
	}
}
