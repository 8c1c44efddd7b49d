/*
 * Sways the leaf children of a container on a Ticker, each leaf rotated by the sine of its own
 * phase. Children whose names start with leaf are collected once in the constructor. Each tick
 * advances every phase by an amount tied to wind speed, and setWindSpeed sets how wide the swing
 * is.
 */
package yo.lib.gl.scenery;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.time.Ticker;

public class LeafSway {
	private LeafItem[] leaves;
	private Ticker ticker;
	private EventListener tickListener = new EventListener() {
		
		@Override
		public void onEvent(Object e) {
			tick((Event)e);
		}
		
		public void tick (Event e) {
			for (int i = 0; i < leaves.length; i++) {
				swayLeaf(leaves[i]);
			}
		}
	};

	private DisplayObjectContainer container;

	private float windSpeed = 0;

	private float amplitude = 1;

	public LeafSway(DisplayObjectContainer displayObjectContainer) {
		this.container = displayObjectContainer;
		this.ticker = new Ticker(25);
		this.ticker.getOnTick().add(this.tickListener);
		int count = this.container.getChildren().size();
		ArrayList<LeafItem> items = new ArrayList<LeafItem>();
		for (int i = 0; i < count; i++){
			DisplayObject d = this.container.getChildAt(i);
			boolean leaf = d.name.indexOf("leaf") == 0;
			if (leaf) {
				LeafItem leafItem = new LeafItem(d);
				// A random starting phase makes the leaves swing out of step with each other.
				leafItem.rotation = (float)(Math.round(Math.random() * 360));
				items.add(leafItem);
			}
		}
		this.leaves = items.toArray(new LeafItem[items.size()]);
	}
	
	public void reset(){
		this.setPlaying(false);
		this.ticker.getOnTick().remove(this.tickListener);
	}
	
	public void setPlaying(boolean play){
		if (play)
			this.ticker.start();
		else 
			this.ticker.stop();
	}
	
	private void swayLeaf (LeafItem leaf) {
		double rotation = leaf.rotation;
		// A wind speed of 10 advances the phase by 2 degrees, about 0.035 rad, per tick; a
		// negative speed reverses it.
		rotation += (this.windSpeed * 0.2f) * Math.PI / 180;
		leaf.rotation = (float)rotation;
		leaf.leaf.setRotation((float)(Math.sin(leaf.rotation) * this.amplitude * Math.PI/180 * 2));
	}

	public void setWindSpeed(float windSpeed) {
		if (this.windSpeed == windSpeed) return;
		this.windSpeed = windSpeed;
		float absSpeed = Math.abs(windSpeed);
		// Below speed 4 the amplitude is held at 3.2, the value it has at speed 4; before any
		// change it is 1.
		this.amplitude = absSpeed * 0.8f;
		if (absSpeed < 4) this.amplitude = 3.2f;
	}

}
