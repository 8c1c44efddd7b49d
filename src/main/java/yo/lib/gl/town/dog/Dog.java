/*
 * Builds a town creature whose DogBody comes from the "dog" armature factory. It gives itself a
 * numbered name, advances the body's animation on each tick and plays one of four tap sounds when
 * tapped.
 */
package yo.lib.gl.town.dog;

import dragonBones.ArmatureFactory;

import rs.lib.display.PointerEvent;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;

public class Dog extends Creature {
	public static final float ANIMATION_SPEED = 20;
	public static final float VECTOR_SCALE = 0.35F;

public Dog(CreatureContext creatureContext) {
	super(creatureContext);
	
	ArmatureFactory dragonBonesFactory = creatureContext.getArmatureFactoryCollection().getFactory("dog");
	// The name takes the counter's current value before the increment, so successive dogs get
	// successive numbers.
	this.name = "dog-" + ourNameCounter;
	ourNameCounter++;
	this.myBody = new DogBody(this, dragonBonesFactory);
	
	String[] soundNames = {"dog-05", "dog-06","dog-07", "dog-08"};
	tapSoundNames = soundNames;
	tapVolumeFactor = 0.2F;
}


@Override
protected void doDispose() {
	super.doDispose();
}

@Override
public void tick (long timeMs) {
	if (this.isDisposed()) return;
	// Converts milliseconds to seconds for the armature, e.g. 16 ms gives 0.016; the body advances
	// only while it is playing.
	float delta = timeMs / 1000.0F;
	if (myBody.isPlay()) myBody.advanceTime(delta);
	
	super.tick(timeMs);
}


@Override
protected void doTap (PointerEvent e)  {
	makeTapSound();
}

public DogBody getDogBody() {
	return (DogBody)myBody;
}


public void randomise() {
	getDogBody().randomise();
}

}
