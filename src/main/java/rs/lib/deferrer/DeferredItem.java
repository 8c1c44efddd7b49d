package rs.lib.deferrer;

import g.f.a.a_2;
import g.f.b.k_2;
import g.u;

/**
 * A queued lambda. Deferrer.cancel sets done while the item's batch is running, so runQueue skips
 * it.
 */
public final class DeferredItem {
    private final a_2<u> lambda;
    private final String name;
    private boolean done;

    public DeferredItem(a_2<u> lambda, String name) {
        k_2.b(lambda, "lambda");
        k_2.b(name, "name");
        this.lambda = lambda;
        this.name = name;
    }

    public final a_2<u> getLambda() {
        return this.lambda;
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final boolean getDone() {
        return this.done;
    }
}
