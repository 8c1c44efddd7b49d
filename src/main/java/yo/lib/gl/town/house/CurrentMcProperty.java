/*
 * A Kotlin mutable property reference bound to one Door that exposes its currentMc under the name
 * "currentMc". Reads go through getCurrentMc, and writes cast the value to a display container and
 * assign the field directly.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.MutablePropertyReference0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import rs.lib.display.DisplayObjectContainer;

final class CurrentMcProperty extends MutablePropertyReference0 {
	CurrentMcProperty(Door door) {
		super(door);
	}

	@Override
	public String getName() {
		return "currentMc";
	}

	@Override
	public KDeclarationContainer getOwner() {
		return Reflection.getOrCreateKotlinClass(Door.class);
	}

	@Override
	public String getSignature() {
		return "getCurrentMc()Lrs/lib/mp/pixi/DisplayObjectContainer;";
	}

	@Override
	public Object get() {
		return ((Door)receiver).getCurrentMc();
		
	}

	public void set(Object value) {
		((Door)receiver).currentMc = (DisplayObjectContainer)value;
		
	}
}
