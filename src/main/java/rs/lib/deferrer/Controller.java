package rs.lib.deferrer;

import g.f.a.a_2;
import g.u;

import rs.lib.core.Listener;
import rs.lib.core.event.Signal;

/**
 * A scheduler kept per thread in ControllerRegistry. Deferrer posts its flush actions through
 * post.
 */
public interface Controller {
   void attachListener(Listener listener);

   void cancel(a_2<u> lambda);

   Deferrer getDeferrer();

   Signal<?> getTicker();

   boolean isPaused();

   boolean isRunning();

   void post(a_2<u> lambda);

   void postDelayed(a_2<u> lambda, long delay);

   void removeCallback(a_2<u> lambda);

   void flush();
}
