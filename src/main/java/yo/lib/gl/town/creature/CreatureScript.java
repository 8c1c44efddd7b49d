/*
 * An ActorScript bound to a Creature. It passes taps down to a CreatureScript sub-script, then
 * handles them itself through doTap, which does nothing unless overridden.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.actor.ActorScript;

public class CreatureScript extends ActorScript {

	protected Creature myCreature;

	public CreatureScript(Creature c) {
		super(c);
		myCreature = c;
	}
	
	public void tap () {
		if (mySubScript != null && mySubScript instanceof CreatureScript) {
			((CreatureScript)mySubScript).tap();
		}
		doTap();
	}
	
	public Creature getCreature () {
		return myCreature;
	}
	
	protected void doTap () {
	}
	
}
