/*
 * Keeps a process-wide map from thread id to the Controller that runs that thread, so code can
 * find the controller, and through it the Deferrer, for whatever thread it is on. register and
 * unregister add and drop entries keyed by Thread.getId(). Every read and write of the shared
 * HashMap holds the same lock object, so threads may register and look up controllers
 * concurrently.
 */
package rs.lib.deferrer;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ControllerRegistry {
   public static final ControllerRegistry INSTANCE = new ControllerRegistry();
   /**
    * Keyed by thread id, so a second register for the same thread replaces the earlier controller.
    */
   private static final HashMap<Long, Controller> controllers = new HashMap<>();
   private static final Object lock = new Object();

   private ControllerRegistry() {
   }

   public final Controller getControllerFor(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      return this.getControllerById(thread.getId());
   }

   public final Controller getControllerById(long id) {
      Controller controller;
      synchronized(lock) {
         controller = controllers.get(id);
      }

      return controller;
   }

   /**
    * Returns null when the current thread was never registered.
    */
   public static final Controller getCurrentController() {
      Thread thread = Thread.currentThread();
      Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
      return INSTANCE.getControllerFor(thread);
   }

   public static final Deferrer getCurrentDeferrer() {
      Controller controller = getCurrentController();
      if(controller == null) {
         // With no controller registered for the current thread this throws a
         // NullPointerException, so getCurrentDeferrer needs an earlier register call for this
         // thread.
         Intrinsics.throwNpe();
      }

      return controller.getDeferrer();
   }

   public static final void register(Controller controller, Thread thread) {
      Intrinsics.checkParameterIsNotNull(controller, "controller");
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized(lock) {
         controllers.put(Long.valueOf(thread.getId()), controller);
      }
   }

   public static final void unregister(Thread thread) {
      Intrinsics.checkParameterIsNotNull(thread, "thread");
      synchronized(lock) {
         controllers.remove(Long.valueOf(thread.getId()));
      }
   }
}
