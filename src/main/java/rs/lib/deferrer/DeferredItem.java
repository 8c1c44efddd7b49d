/*
 * Pairs a queued lambda with a name and a done flag. Deferrer.cancel sets done on an item that is
 * already in the batch being run, and Deferrer.runQueue then skips that item's lambda.
 */
package rs.lib.deferrer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class DeferredItem {
    private final Function0<Unit> lambda;
    private final String name;
    private boolean done;

    public DeferredItem(Function0<Unit> lambda, String name) {
        Intrinsics.checkParameterIsNotNull(lambda, "lambda");
        Intrinsics.checkParameterIsNotNull(name, "name");
        this.lambda = lambda;
        this.name = name;
    }

    public final Function0<Unit> getLambda() {
        return this.lambda;
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final boolean getDone() {
        return this.done;
    }
}
