/*
 * Exposes one SlidingDoor's myDob field as a bound, mutable Kotlin property reference: get and set
 * cast the bound receiver to SlidingDoor and read or write the field directly.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import rs.lib.display.DisplayObject;

final class MyDobReference extends MutablePropertyReference0 {

	public Object get() {
		SlidingDoor door = (SlidingDoor)this.getBoundReceiver();
		return door.myDob;
	}

	/**
	 * Null passes the cast and clears the field; a value that isn't a DisplayObject throws
	 * ClassCastException.
	 */
	public void set(Object value) {
		((SlidingDoor)this.getBoundReceiver()).myDob = (DisplayObject)value;
	}

	MyDobReference(SlidingDoor door) {
		super(door);
	}

	public String getName() {
		return "myDob";
	}

	public KDeclarationContainer getOwner() {
		return Reflection.getOrCreateKotlinClass(SlidingDoor.class);
	}

	public String getSignature() {
		return "getMyDob()Lrs/lib/mp/pixi/DisplayObject;";
	}
}
