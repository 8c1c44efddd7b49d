/*
 * Kotlin zero-argument function singleton that returns a new Signal<Event> on each call;
 * LayoutContainer passes it to LazyKt.lazy so its after-layout signal is built on first use.
 */
package rs.lib.gl.box;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import rs.lib.core.event.Signal;
import rs.lib.core.event.Event;

final class AfterLayoutSignalFactory extends Lambda implements Function0 {
    public static final AfterLayoutSignalFactory INSTANCE = new AfterLayoutSignalFactory();

    @Override
    public Object invoke() {
        return this.createSignal();
    }

    public final Signal<Event> createSignal() {
        return new Signal<>();
    }

    AfterLayoutSignalFactory() {
        super(0);
    }
}
