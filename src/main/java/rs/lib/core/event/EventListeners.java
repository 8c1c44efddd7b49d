/*
 * Wraps a Kotlin one-argument function as an EventListener whose onEvent calls it.
 */
package rs.lib.core.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Listeners made from Kotlin lambdas.
 */
public final class EventListeners {
    private EventListeners() {
    }

    public static <T> EventListener<T> create(Function1<? super T, Unit> fn) {
        // The Unit result is discarded.
        return fn::invoke;
    }
}
