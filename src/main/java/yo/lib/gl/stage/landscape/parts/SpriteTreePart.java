/*
 * Loads a sprite tree from a file under the stage's clip directory, builds display content from it
 * and keeps that content in the content container only while the part is attached and the
 * subclass's doNeedContent returns true. updateContent compares that answer with the
 * myContentRequested flag and either removes the content or requests it. A request starts the load
 * once, or adds the content at once if an earlier load has already finished without error. The
 * load's finish callback adds the content only if the task succeeded, the part is still attached
 * and the content is still needed.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.gl.sprite.SpriteLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;

import yo.lib.gl.stage.landscape.LandscapePart;

public abstract class SpriteTreePart extends LandscapePart {
   public float scale = 1;
   private String myFilePath;

   protected DisplayObjectContainer myContent;
   private boolean myContentRequested = false;
   private CompositeTask.FinishCallback onPreloadFinish = new CompositeTask.FinishCallback() {
      @Override
      public void onFinish(TaskEvent event) {
         // A failed load is not tried again while this task is kept: requestContent only calls
         // preload when myPreloadTask is null, and it skips adding when the finished task has an
         // error.
         if (myPreloadTask.isCancelled() || myPreloadTask.getError() != null) {
            return;
         }
         if (!isAttached) {
            return;
         }
         if (!doNeedContent()) {
            return;
         }
         addContent();
      }
   };
   private SpriteLoadTask myPreloadTask;

   public SpriteTreePart(String filePath, String partName, String partGroupName) {
      super(partName, partGroupName);
      this.myFilePath = filePath;
   }

   @Override
   protected void doDispose() {
      if (this.myPreloadTask == null) {
         return;
      }

      SpriteLoadTask spriteLoadTask = this.myPreloadTask;
      if (spriteLoadTask.isRunning()) {
         spriteLoadTask.cancel();
      }

      spriteLoadTask.dispose();
      this.myPreloadTask = null;
   }

   @Override
   protected void doAttach() {
      this.updateContent();
   }

   @Override
   protected void doDetach() {
      // Clearing the flag makes the next attach's updateContent see a change and request the
      // content again.
      if (this.myContentRequested) {
         this.myContentRequested = false;
         this.removeContent();
      }
   }

   protected void updateContent() {
      boolean isNeed = this.doNeedContent();
      // Repeated calls with the same answer do nothing; for example, true then true adds the
      // content only on the first call.
      if (this.myContentRequested == isNeed) {
         return;
      }

      this.myContentRequested = isNeed;
      if (!isNeed) {
         this.removeContent();
      } else {
         this.requestContent();
      }
   }

   /**
    * There are three cases: with no task, start the load; with a finished task that has no error,
    * add now; with a task still running, do nothing and let onPreloadFinish add the content.
    */
   private void requestContent() {
      if (this.myPreloadTask == null) {
         this.preload();
      } else if (!this.myPreloadTask.isRunning()) {
         if (this.myPreloadTask.getError() == null) {
            this.addContent();
         }
      }
   }

   private void addContent() {
      // Adding twice is treated as a broken invariant, because updateContent and the finish
      // callback must never both add the content.
      if (myContent != null) {
         throw new RuntimeException("myContent is already added, this=" + this + ", myLandscape=" + this.myLandscape + "");
      }

      SpriteTree spriteTree = this.myPreloadTask.getSpriteTree();
      if (!this.doNeedContent()) {
         throw new RuntimeException("content is not needed, this=" + this + ", myLandscape=" + this.myLandscape + "");
      } else {
         this.myContent = this.doCreateContent(spriteTree);
         if (this.myContent == null) {
            throw new RuntimeException("myContent is null, this=" + this + ", myLandscape=" + this.myLandscape + "");
         } else {
            DisplayObjectContainer contentContainer = this.getContentContainer();
            contentContainer.addChild(this.myContent);
            this.doAfterAddContent();
         }
      }
   }

   private void removeContent() {
      if (this.myContent == null) {
         return;
      }

      this.doBeforeRemoveContent();
      // The content is removed from whatever parent holds it, which need not be the container from
      // getContentContainer.
      this.myContent.parent.removeChild(this.myContent);
      this.myContent = null;
   }

   private void preload() {
      if (this.myPreloadTask != null) {
         return;
      }

      // For example, clipDir "clips" and file path "tree" give "clips/tree".
      String url = this.stageModel.clipDir + "/" + this.myFilePath;
      SpriteLoadTask spriteLoadTask = new SpriteTreeLoadTask(this.getYostage().getRenderer(), url);
      this.myPreloadTask = spriteLoadTask;
      // The callback is set before start so that it is in place when the task finishes.
      spriteLoadTask.onFinishCallback = this.onPreloadFinish;
      spriteLoadTask.start();
   }

   /**
    * This only works after preload has created the task; before that myPreloadTask is null.
    */
   protected SpriteTree getSpriteTree() {
      return this.myPreloadTask.getSpriteTree();
   }

   protected void doAfterAddContent() {
   }

   protected void doBeforeRemoveContent() {
   }

   /**
    * The result must not be null, because addContent throws on null.
    */
   protected abstract DisplayObjectContainer doCreateContent(SpriteTree st);

   /**
    * Called on attach, in updateContent, when a load finishes and inside addContent, so the answer
    * must reflect the current state every time.
    */
   protected abstract boolean doNeedContent();
}
