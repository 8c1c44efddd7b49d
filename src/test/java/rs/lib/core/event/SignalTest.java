/*
 * Checks Signal's listener bookkeeping: dispatch order, one-shot listeners, removals made while a
 * dispatch is running, and behavior after dispose. Listeners record "name:value" in a shared list,
 * so each assertion shows exactly who received which dispatch.
 */
package rs.lib.core.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;

public class SignalTest {
    private final List<String> log = new ArrayList<>();
    private final Signal<String> signal = new Signal<>();

    private EventListener<String> named(String name) {
        return value -> log.add(name + ":" + value);
    }

    @Test
    public void everyListenerGetsEveryDispatchInOrder() {
        signal.add(named("a"));
        signal.add(named("b"));
        signal.dispatch("1");
        // dispatch without an argument delivers null.
        signal.dispatch();
        assertEquals(List.of("a:1", "b:1", "a:null", "b:null"), log);
    }

    @Test
    public void aOnceListenerGetsOnlyTheFirst() {
        // A once listener keeps its place in the order on the first dispatch and is gone by the
        // second.
        signal.addOnce(named("once"));
        signal.add(named("always"));
        signal.dispatch("1");
        signal.dispatch("2");
        assertEquals(List.of("once:1", "always:1", "always:2"), log);
    }

    @Test
    public void removingDuringADispatch() {
        EventListener<String> later = named("later");
        signal.add(new EventListener<String>() {
            @Override
            public void onEvent(String value) {
                log.add("self:" + value);
                // Removing itself and a listener not yet called takes effect within the same
                // dispatch: "later" never runs, while "kept", still registered, gets "1".
                signal.remove(this);
                signal.remove(later);
            }
        });
        signal.add(later);
        signal.add(named("kept"));
        signal.dispatch("1");
        signal.dispatch("2");
        assertEquals(List.of("self:1", "kept:1", "kept:2"), log);

        // removeAll inside a dispatch also stops the rest of that dispatch: "kept", added earlier,
        // gets "3", "after" gets nothing, and dispatch "4" reaches no one.
        signal.add(value -> signal.removeAll());
        signal.add(named("after"));
        signal.dispatch("3");
        signal.dispatch("4");
        assertEquals(List.of("self:1", "kept:1", "kept:2", "kept:3"), log);
    }

    @Test
    public void disposedSignalReachesNobody() {
        // EventListeners.create adapts a Kotlin lambda that returns Unit into an EventListener.
        signal.add(EventListeners.create(value -> {
            log.add("lambda:" + value);
            return Unit.INSTANCE;
        }));
        signal.dispatch("1");
        signal.dispose();
        signal.dispatch("2");
        // After dispose, dispatch reaches nobody and removing an unknown listener does not throw.
        signal.remove(named("absent"));
        assertEquals(List.of("lambda:1"), log);
    }
}
