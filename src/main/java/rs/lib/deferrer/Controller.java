package rs.lib.deferrer;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;

/**
 * A scheduler kept per thread in ControllerRegistry. Deferrer posts its flush actions through
 * post.
 */
public interface Controller {
   void attachListener(EventListener listener);

   void cancel(Function0<Unit> lambda);

   Deferrer getDeferrer();

   Signal<?> getTicker();

   boolean isPaused();

   boolean isRunning();

   void post(Function0<Unit> lambda);

   void postDelayed(Function0<Unit> lambda, long delay);

   void removeCallback(Function0<Unit> lambda);

   void flush();

   boolean isMainThread();
}
