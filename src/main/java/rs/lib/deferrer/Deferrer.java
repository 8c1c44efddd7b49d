/*
 * Batches lambdas queued for one Controller and runs them later in a single posted flush. enqueue
 * appends to the waiting list and posts the flush action once until it runs. The flush then
 * repeatedly swaps the list out and runs each batch, so work queued by running lambdas lands in
 * the next pass. cancel removes a lambda from the waiting list or marks it done in the running
 * batch, and dispose drops both lists and the controller.
 */
package rs.lib.deferrer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rs.lib.core.ErrorReporter;
import rs.lib.Log;

public final class Deferrer {
   /**
    * Null after dispose; post and requestFlush then throw through Intrinsics.throwNpe, and so does
    * enqueue once it reaches the null list.
    */
   private Controller controller;
   private List<DeferredItem> deferred;
   private final Function0<Unit> deferredFlush;
   private boolean disposed;
   /**
    * The batch that runQueue is iterating; it is replaced by an empty list between passes, and
    * cancel searches it.
    */
   private List<DeferredItem> executing;
   /**
    * True from posting the flush action until FlushAction.run starts, so a burst of enqueue calls
    * posts only one flush.
    */
   private boolean postDeferred;
   /**
    * True while flush drains; enqueue then skips posting because the drain loop picks up new items
    * on its next pass.
    */
   private boolean running;

   public final void dispose() {
      this.disposed = true;
      List<DeferredItem> queue = this.deferred;
      if(queue == null) {
         Intrinsics.throwNpe();
      }

      queue.clear();
      this.deferred = null;
      this.executing = null;
      this.controller = null;
   }

   public final void enqueue(Function0<Unit> runnable, String name) {
      Intrinsics.checkParameterIsNotNull(runnable, "runnable");
      Intrinsics.checkParameterIsNotNull(name, "name");
      Controller current = this.controller;
      if(current != null) {
         current.flush();
      }

      DeferredItem item = new DeferredItem(runnable, name);
      List<DeferredItem> queue = this.deferred;
      if(queue == null) {
         Intrinsics.throwNpe();
      }

      queue.add(item);
      if(!this.postDeferred && !this.running) {
         this.postDeferred = true;
         Controller target = this.controller;
         if(target == null) {
            Intrinsics.throwNpe();
         }

         target.post(this.deferredFlush);
      }
   }

   public final void cancel(Function0<Unit> f) {
      Intrinsics.checkParameterIsNotNull(f, "f");
      Controller current = this.controller;
      if(current != null) {
         current.flush();
      }

      if(!this.disposed) {
         List<DeferredItem> executingItems = this.executing;
         if(executingItems == null) {
            Intrinsics.throwNpe();
         }

         Iterator<DeferredItem> executingIterator = executingItems.iterator();

         // an item of the batch being run is only marked, so runQueue skips it
         while(executingIterator.hasNext()) {
            DeferredItem item = executingIterator.next();
            // Matching is by reference (==), so cancel needs the same lambda object that was
            // enqueued; only the first match is marked.
            if(f == item.getLambda()) {
               item.setDone(true);
               break;
            }
         }

         List<DeferredItem> queue = this.deferred;
         if(queue == null) {
            Intrinsics.throwNpe();
         }

         int index = 0;
         Iterator<DeferredItem> queueIterator = queue.iterator();

         boolean found;
         while(true) {
            if(!queueIterator.hasNext()) {
               found = false;
               break;
            }

            if(f == queueIterator.next().getLambda()) {
               found = true;
               break;
            }

            ++index;
         }

         if(found) {
            // Only the first matching waiting item is removed, so a lambda enqueued twice keeps
            // its second copy queued.
            queue.remove(index);
         }
      }

   }

   public final void requestFlush() {
      Controller current = this.controller;
      if(current == null) {
         Intrinsics.throwNpe();
      }

      // Posts without setting postDeferred, so a later enqueue may still post a flush of its own.
      current.post(this.deferredFlush);
   }

   public final void post(Function0<Unit> lambda) {
      Intrinsics.checkParameterIsNotNull(lambda, "lambda");
      Controller current = this.controller;
      if(current == null) {
         Intrinsics.throwNpe();
      }

      current.post(lambda);
   }

   public Deferrer(Controller controller) {
      this.controller = controller;
      this.deferredFlush = new FlushAction();
      this.deferred = new ArrayList<>();
      this.executing = new ArrayList<>();
   }

   private final void flush() {
      this.running = true;
      int steps = 0;
      try {
         // lambdas may enqueue more work, so the queue is drained repeatedly, at most 121 passes
         while(true) {
            List<DeferredItem> queue = this.deferred;
            if(queue == null) {
               Intrinsics.throwNpe();
            }

            if(queue.size() == 0) {
               break;
            }

            ++steps;
            this.runQueue();
            // The cap is tested after the pass, so at most 121 passes run; once steps reaches 121
            // the loop stops even if items remain.
            if(steps > 120) {
               break;
            }
         }
      } finally {
         this.running = false;
      }
      List<DeferredItem> remaining = this.deferred;
      if(remaining == null) {
         Intrinsics.throwNpe();
      }

      // Items remain here only when the pass cap was reached; they are reported, given one more
      // pass and the leftover count is logged.
      if(remaining.size() != 0) {
         ErrorReporter.Reporter reporter = ErrorReporter.reporter;
         StringBuilder message = new StringBuilder();
         List<DeferredItem> leftBefore = this.deferred;
         if(leftBefore == null) {
            Intrinsics.throwNpe();
         }

         reporter.report(new IllegalStateException(message.append("Deferrer.apply(), myQueue is not empty in the end, myQueue.length=").append(leftBefore.size()).toString()));
         this.runQueue();
         StringBuilder afterMessage = new StringBuilder();
         List<DeferredItem> leftAfter = this.deferred;
         if(leftAfter == null) {
            Intrinsics.throwNpe();
         }

         Log.info(afterMessage.append("after fix, myQueue.length=").append(leftAfter.size()).toString());
      }

      // More than 120 passes is reported as unstable and 6 to 120 passes as a warning; 1 to 5
      // passes report nothing.
      if(steps > 120) {
         ErrorReporter.reporter.report(new IllegalStateException("Deferrer.apply(), too many steps, program is unstable, n=" + steps));
      } else {
         if(steps > 5) {
            ErrorReporter.reporter.report(new IllegalStateException("Deferrer.apply(), many steps, be careful, n=" + steps));
         }

      }
   }

   private final void runQueue() {
      List<DeferredItem> items = this.deferred;
      // Swapping before the loop sends lambdas that enqueue into the fresh list rather than the
      // one being iterated, whose fail-fast ArrayList iterator would otherwise throw.
      this.deferred = new ArrayList<>();
      this.executing = items;
      if(items == null) {
         Intrinsics.throwNpe();
      }

      Iterator<DeferredItem> iterator = items.iterator();

      while(iterator.hasNext()) {
         DeferredItem item = iterator.next();
         if(!item.getDone()) {
            item.getLambda().invoke();
         }
      }

      // Resetting the batch stops a later cancel from marking items that have already run.
      this.executing = new ArrayList<>();
   }

   private final class FlushAction extends Lambda implements Function0 {
      /**
       * Arity 0 for the Kotlin Lambda base, matching Function0.
       */
      FlushAction() {
         super(0);
      }

      @Override
      public Object invoke() {
         run();
         return Unit.INSTANCE;
      }

      // clears the pending-post flag, then drains the queue
      public final void run() {
         postDeferred = false;
         flush();
      }
   }
}
