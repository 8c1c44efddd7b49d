package rs.lib.deferrer;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import rs.lib.core.event.EventListener;
import rs.lib.core.event.Signal;
import rs.lib.mp.RsRunnable;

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

   /**
    * Throws IllegalStateException unless called on this controller's thread.
    */
   void checkThread();

   /**
    * Throws IllegalStateException unless called on the main thread.
    */
   void assertMainThread();

   void post(RsRunnable runnable);

   /**
    * Runs the work later on this controller's thread, as post does.
    */
   void queueEvent(RsRunnable runnable);

   void queueEvent(Function0<Unit> lambda);

   /**
    * Makes the controller's thread look at its queue again, for one that may be sleeping.
    */
   void wakeUp();
}
