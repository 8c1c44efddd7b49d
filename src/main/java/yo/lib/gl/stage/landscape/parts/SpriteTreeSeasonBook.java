/*
 * Loads the sprite tree for the landscape's current season, either from app assets or by server
 * download, and shows it inside the part's display object, replacing the tree when the season
 * changes. The first load comes through doCreatePreloadTask, wrapped in a 2000 ms timeout. Later
 * loads are started by updateSeasonLoading, or by reloadSeason after a GL context restore. The
 * fields mySeasonLoadTask and myLoadingSeasonId track one load in flight; its finish callback
 * moves the loaded tree into mySeasonSpriteTree and reattaches it. Until a tree is shown, a
 * land-role book displays a sky stub, which is removed when the season fades in. For server files,
 * file usage is recorded when a download finishes and on each half-day tick.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import rs.lib.RsSystemContext;
import rs.lib.Log;
import rs.lib.android.storage.AppStorage;
import rs.lib.concurrent.TimeoutTask;
import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.display.Renderer;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.core.time.Timer;
import rs.lib.gl.sprite.DownloadSpriteTreeTask;
import rs.lib.gl.sprite.SpriteLoadTask;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeLoadTask;
import rs.lib.pixi.PixiRendererImpl;
import rs.lib.util.GeneralUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import yo.lib.model.server.YoServer;

public class SpriteTreeSeasonBook extends SeasonBook {
   /**
    * fileResidence must be one of these two values; createSeasonLoadTask throws on any other.
    */
   public static final int RESIDENCE_ASSETS = 1;
   public static final int RESIDENCE_SERVER = 2;
   /**
    * When the book is attached, the season reloads at once; otherwise a flag is set so that the
    * next doAttach performs the reload.
    */
   private EventListener<Event> onGlContextRestored = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
         if (SpriteTreeSeasonBook.this.isAttached) {
            SpriteTreeSeasonBook.this.reloadSeason();
         } else {
            SpriteTreeSeasonBook.this.myGlContextRestorePending = true;
         }
      }
   };
   /**
    * This book owns the tree for the loaded season; it is disposed when a new tree replaces it and
    * in doDispose.
    */
   protected SpriteTree mySeasonSpriteTree;
   /**
    * True from attachSeason until the next detachSeason.
    */
   protected boolean seasonAttached;
   private Timer mySeasonFadeInTimer;
   /**
    * Ranges from 0 to 1 and is applied to the content container by reflectSeasonAlpha.
    */
   private float mySeasonAlpha;
   private SpriteLoadTask mySeasonLoadTask;
   /**
    * Records that the load started, so the finish callback can log a load whose start was never
    * seen, and tells the landscape unless the book is already disposed.
    */
   private EventListener<Event> onSeasonLoadStart = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            mySeasonLoadStarted = true;
            if (isDisposed) {
               Log.error("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
            } else {
               myLandscape.notifyOnSeasonLoadStart();
            }

        }
   };
   private boolean mySeasonLoadStarted = false;
   private CompositeTask.FinishCallback onSeasonLoadFinish = new CompositeTask.FinishCallback() {
      @Override
      public void onFinish(TaskEvent event) {
         SpriteLoadTask task = (SpriteLoadTask) event.getTask();
         if (!mySeasonLoadStarted) {
            Log.info("Season load start is not recorded, myPath=" + path);
         }
         // The flag is reset before the finish is handled, so the next load records its own start.
         mySeasonLoadStarted = false;
         handleLoadFinish();
         if (myLandscape == null) {
            String message = "myLandscape is null, isDisposed()=" + isDisposed + ", isAttached="
                  + isAttached + ", this=" + String.valueOf(this) + ", myPath="
                  + path + ", mySeasonLoadTask="
                  + String.valueOf(mySeasonLoadTask);
            String fullMessage = mySeasonLoadTask != null
                  ? message + ", mySeasonLoadTask.isCancelled()="
                  + mySeasonLoadTask.isCancelled() + ", mySeasonLoadTask.getError()="
                  + mySeasonLoadTask.getError() + ", mySeasonLoadTask.isRunning()="
                  + mySeasonLoadTask.isRunning() : message;
            throw new IllegalStateException(fullMessage);
         }
         myLandscape.notifyOnSeasonLoadFinish(task);
      }

      private void handleLoadFinish() {
         // The finishing load must be the tracked one: no longer running, already started, and
         // paired with a loading season id. The check reads the field, not the task from the
         // event.
         if (mySeasonLoadTask.isRunning()) {
            throw new IllegalStateException("mySeasonLoadTask is running");
         }
         if (!mySeasonLoadTask.isStarted()) {
            throw new IllegalStateException("mySeasonLoadTask was not started");
         }
         if (myLoadingSeasonId == null) {
            throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this="
                  + String.valueOf(this));
         }
         SpriteLoadTask task = mySeasonLoadTask;
         String seasonId = myLoadingSeasonId;
         // The listeners and the tracking fields are cleared before any outcome check, so a failed
         // load leaves no pending load and updateSeasonLoading can start a new one.
         mySeasonLoadTask.onStartSignal.remove(onSeasonLoadStart);
         mySeasonLoadTask.onFinishCallback = null;
         mySeasonLoadTask = null;
         myLoadingSeasonId = null;
         // On failure, mySeasonId and the previous tree stay as they were.
         if (!task.isSuccess()) {
            return;
         }
         // A tree that arrives after dispose has no owner, so it is disposed here.
         if (isDisposed) {
            task.getSpriteTree().dispose();
            return;
         }
         mySeasonId = seasonId;
         // The old tree is detached before it is disposed, then the new one is attached;
         // attachSeason fades it in if the sky stub is showing.
         if (isAttached) {
            detachSeason();
         }
         if (mySeasonSpriteTree != null) {
            mySeasonSpriteTree.dispose();
         }
         mySeasonSpriteTree = task.getSpriteTree();
         if (mySeasonSpriteTree == null) {
            throw new IllegalStateException("spriteTree is null, loadedSeasonId="
                  + mySeasonId + ", landscape="
                  + myLandscape.info.getId() + ", task.error=" + task.getError());
         }
         if (isAttached) {
            attachSeason();
         }
      }
   };
   private EventListener<Event> onHalfDayTick = e -> SpriteTreeSeasonBook.this.markUsedFiles();
   private EventListener<Event> onFadeTick = new EventListener<Event>() {
      @Override
      public void onEvent(Event e) {
         // With a delta of 16 on each tick, alpha grows by about 0.027 and passes 1 on tick 38,
         // where it is clamped, the timer is dropped and the stub is removed.
         mySeasonAlpha = mySeasonAlpha + mySeasonFadeInTimer.getDelta() / 600.0F;
         if (mySeasonAlpha > 1.0F) {
            mySeasonAlpha = 1.0F;
            mySeasonFadeInTimer.stop();
            mySeasonFadeInTimer.getTickSignal().remove(this);
            mySeasonFadeInTimer = null;
            if (myLandscapeStub != null) {
               detachLandscapeStub();
            }
         }
         reflectSeasonAlpha();
      }
   };
   private LandscapeStubOfSky myLandscapeStub;
   /**
    * Assets are the default; setServerResidenceForNativeLandscape switches the book to server
    * download.
    */
   public int fileResidence = RESIDENCE_ASSETS;
   /**
    * Passed to DownloadSpriteTreeTask for server loads.
    */
   public int fileVersionIndex = 0;
   public String serverPath = null;
   /**
    * Only a land-role book shows the sky stub while no season tree is present.
    */
   protected boolean myIsLandRole = true;
   /**
    * Holds the season of the load in flight, and is null when no load is tracked.
    */
   private String myLoadingSeasonId = null;
   private boolean myGlContextRestorePending = false;

   public SpriteTreeSeasonBook(String path, String landscapeGroupName) {
      super(path, landscapeGroupName);
   }

   public SpriteTreeSeasonBook(String path) {
      super(path);
   }

   @Override
   protected void doInit() {
      // doDispose removes this listener again.
      this.getYostage().getRenderer().contextRestoredSignal.add(this.onGlContextRestored);
   }

   @Override
   protected void doDispose() {
      this.getYostage().getRenderer().contextRestoredSignal.remove(this.onGlContextRestored);
      // A running load is cancelled; a finished load only loses its listeners, so that
      // onSeasonLoadFinish cannot run for a disposed book.
      if (this.mySeasonLoadTask != null) {
         Log.debug("mySeasonLoadTask.isRunning()=" + this.mySeasonLoadTask.isRunning());
         if (this.mySeasonLoadTask.isRunning()) {
            this.mySeasonLoadTask.cancel();
         } else {
            this.mySeasonLoadTask.onStartSignal.remove(this.onSeasonLoadStart);
            this.mySeasonLoadTask.onFinishCallback = null;
         }

         this.mySeasonLoadTask = null;
      }

      if (this.mySeasonSpriteTree != null) {
         this.mySeasonSpriteTree.dispose();
         this.mySeasonSpriteTree = null;
      }

      if (this.mySeasonFadeInTimer != null) {
         this.mySeasonFadeInTimer.stop();
         this.mySeasonFadeInTimer.getTickSignal().remove(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      super.doDispose();
   }

   @Override
   protected CompositeTask doCreatePreloadTask() {
      YoStage stage = this.getYostage();
      PixiRendererImpl renderer = stage.getRenderer();
      String seasonId = this.resolveSeasonId();
      if (seasonId == null) {
         throw new RuntimeException("seasonId is null, momentModel...\n" + stage.getStageModel().momentModel);
      } else if (this.mySeasonLoadTask != null) {
         throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + this.mySeasonId);
      } else {
         this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
         this.myLoadingSeasonId = seasonId;
         TimeoutTask task = new TimeoutTask(2000L, this.mySeasonLoadTask);
         task.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
         return task;
      }
   }

   @Override
   protected void doAttach() {
      // A pending context restore takes priority: the season is reloaded instead of attaching the
      // current tree.
      if (this.myGlContextRestorePending) {
         this.myGlContextRestorePending = false;
         this.reloadSeason();
      } else {
         // With no tree yet, only the stub is shown; the load's finish callback attaches the
         // season.
         if (this.mySeasonSpriteTree == null) {
            if (this.myIsLandRole) {
               this.attachLandscapeStub();
            }

         } else {
            DisplayObjectContainer spriteTree = this.mySeasonSpriteTree.getRoot();
            if (spriteTree == null) {
               throw new RuntimeException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=" + this.mySeasonId + ", path=" + this.path);
            } else {
               this.getLandscape().getStage().getHalfDaySignal().add(this.onHalfDayTick);
               this.attachSeason();
               // Checks after attaching whether the season has changed since the tree was loaded.
               this.updateSeasonLoading();
            }
         }
      }
   }

   @Override
   protected void doDetach() {
      if (this.myLandscapeStub != null) {
         this.detachLandscapeStub();
      }

      this.getLandscape().getStage().getHalfDaySignal().remove(this.onHalfDayTick);
      this.detachSeason();
   }

   /**
    * Removes the shown season, puts up the stub, cancels any tracked load and starts a new load
    * for the current season. The old tree is disposed only when the new load finishes.
    */
   private void reloadSeason() {
      PixiRendererImpl renderer = this.getYostage().getRenderer();
      if (this.myContentContainer != null) {
         this.detachSeason();
      }

      if (this.myLandscapeStub == null && this.myIsLandRole) {
         this.attachLandscapeStub();
      }

      if (this.mySeasonLoadTask != null) {
         this.mySeasonLoadTask.cancel();
      }

      String seasonId = this.resolveSeasonId();
      this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
      this.myLoadingSeasonId = seasonId;
      this.mySeasonLoadTask.start();
   }

   private void attachLandscapeStub() {
      if (this.myLandscapeStub != null) {
         throw new RuntimeException("myLandscapeStub is not null");
      } else {
         this.myLandscapeStub = new LandscapeStubOfSky(this.getView());
         LandPart landPart = this.getView().land;
         int skyHorizonLevel = landPart.getSkyHorizonLevel();
         ((DisplayObjectContainer)this.dob).addChild(this.myLandscapeStub);
         // Worked example: a horizon level of 300 and a vector scale of 2 place the stub at y 298,
         // and it fills the land height below the horizon.
         this.myLandscapeStub.setY((float)skyHorizonLevel - this.getVectorScale() * 1.0F);
         this.myLandscapeStub.setWidth((float)landPart.getWidth());
         this.myLandscapeStub.setHeight((float)(landPart.getHeight() - skyHorizonLevel));
      }
   }

   private void detachLandscapeStub() {
      ((DisplayObjectContainer)this.dob).removeChild(this.myLandscapeStub);
      this.myLandscapeStub.dispose();
      this.myLandscapeStub = null;
   }

   private void attachSeason() {
      Log.debug("SeasonBook.attachSeason(), seasonId=" + this.mySeasonId + ", path=" + this.path + ", landscape=" + this.myLandscape.name);
      this.seasonAttached = true;
      DisplayObjectContainer container = this.mySeasonSpriteTree.getRoot();
      ((DisplayObjectContainer)this.dob).addChild(container);
      this.setContentContainer(container);
      if (this.myLandscapeStub != null) {
         this.fadeInSeason();
      }

      this.doAfterAttachSeason();
      this.getLandscape().invalidate();
      this.getLandscape().apply();
   }

   /**
    * The tree and myContentContainer are kept, so attachSeason can add them again later. Any
    * running fade is stopped.
    */
   private void detachSeason() {
      this.seasonAttached = false;
      this.doBeforeDetachSeason();
      if (this.mySeasonFadeInTimer != null) {
         this.mySeasonFadeInTimer.stop();
         this.mySeasonFadeInTimer.getTickSignal().remove(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      if (this.myContentContainer != null) {
         ((DisplayObjectContainer)this.dob).removeChild(this.myContentContainer);
      }

   }

   @Override
   protected void doPossibleSeasonChange() {
      this.updateSeasonLoading();
   }

   @Override
   public DisplayObject buildDobForKey(String key) {
      // Requires an attached book that has a loaded tree.
      if (!this.isAttached) {
         throw new RuntimeException("SeasonBook is not attached");
      } else if (this.mySeasonSpriteTree == null) {
         throw new RuntimeException("myCurrentSpriteTree is null, name=" + key + ", seasonBook is attached");
      } else {
         return this.mySeasonSpriteTree.buildDobForKey(key);
      }
   }

   /**
    * Example: while "summer" is loading and the season now resolves to "autumn", the summer load
    * is cancelled; since mySeasonId "spring" differs from "autumn", an autumn load starts. If the
    * season resolves to "summer", the method returns early.
    */
   private void updateSeasonLoading() {
      String seasonId = this.resolveSeasonId();

      if (this.myLoadingSeasonId != null) {
         if (GeneralUtil.equalsNullSafe(this.myLoadingSeasonId, seasonId)) {
            return;
         }

         this.mySeasonLoadTask.cancel();
         this.mySeasonLoadTask = null;
      }

      if (!GeneralUtil.equalsNullSafe(this.mySeasonId, seasonId)) {
         PixiRendererImpl renderer = this.getYostage().getRenderer();
         if (this.mySeasonLoadTask != null) {
            throw new IllegalStateException("mySeasonLoadTask is not null, mySeasonId=" + this.mySeasonId);
         } else {
            this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
            this.myLoadingSeasonId = seasonId;
            this.mySeasonLoadTask.start();
         }
      }
   }

   private String resolveAssetsUrlForSeasonId(String id) {
      Landscape landscape = this.getLandscape();
      String assetsDirName = landscape.assetsDir;
      // The book's own assetsDir overrides the landscape's; for example, "land/a" and id "winter"
      // give "assets:land/a/winter".
      assetsDirName = this.assetsDir != null ? this.assetsDir : assetsDirName;
      return "assets:" + assetsDirName + "/" + id;
   }

   private SpriteLoadTask createSeasonLoadTask(Renderer renderer, String seasonId) {
      SpriteLoadTask task;
      // Any other residence throws.
      if (this.fileResidence == RESIDENCE_SERVER) {
         task = this.createDownloadTask(renderer, seasonId);
      } else {
         if (this.fileResidence != RESIDENCE_ASSETS) {
            throw new IllegalStateException("Unexpected fileResidence=" + this.fileResidence);
         }

         task = this.createAssetsLoadTask(renderer, seasonId);
      }

      // Both kinds of task report their start and finish through the same two listeners, which the
      // finish handler removes again.
      task.onStartSignal.add(this.onSeasonLoadStart);

      task.onFinishCallback = this.onSeasonLoadFinish;

      return task;
   }

   /**
    * Runs on each half-day tick, for a book whose files come from the server. The work runs on the
    * worker queue and is skipped if the part was disposed by then.
    */
   private void markUsedFiles() {
      if (this.mySeasonId != null && this.fileResidence == RESIDENCE_SERVER) {
         final String filePath = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + this.mySeasonId);
         RsSystemContext.geti().workerQueue.submit(() -> {
            if (SpriteTreeSeasonBook.this.isDisposed) {
               return null;
            } else {
               SpriteTreeSeasonBook.this.mainMarkUsedFiles(filePath);
               return null;
            }
         });
      }
   }

   private void mainMarkUsedFiles(String filePath) {
      // The last path segment must be a name in SeasonMap.SEASONS; for example, ".../winter" gives
      // "winter". Any other name is recorded as crash keys and then thrown.
      int seasonSlash = filePath.lastIndexOf("/");
      if (seasonSlash == -1) {
         throw new IllegalStateException("slash missing in path");
      } else {
         String season = filePath.substring(seasonSlash + 1);
         boolean isSeason = SeasonMap.SEASONS.contains(season);
         if (!isSeason) {
            Crashlytics.setString("season", season);
            Crashlytics.setString("filePath", filePath);
            throw new IllegalStateException("File name is not a season");
         } else {
            long maxAge = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
            if (BuildFlags.debug) {
               // Debug builds use 43200000 ms, which is 12 hours.
               maxAge = 43200000L;
            }

            YoRepository.geti().getAppDataRepository().markFileUsage(filePath, maxAge);
         }
      }
   }

   private SpriteLoadTask createDownloadTask(Renderer renderer, String seasonId) {
      Context context = RsSystemContext.geti().getContext();
      // The archive URL is the server root plus the relative path for serverPath. The unpacked
      // files go under the app files directory at appdata/landscape/serverPath, with a cache under
      // the same relative path in external cache.
      String archiveUrl = YoServer.geti().getServerUrl() + AppdataServer.buildRelativePathForLandscapeResource(this.serverPath);
      String filePath = AppdataServer.buildRelativePathForLandscapeResource(this.serverPath + "/" + seasonId);
      String localRelativeDirPath = "appdata/landscape/" + this.serverPath;
      File outDir = new File(context.getFilesDir(), localRelativeDirPath);
      DownloadSpriteTreeTask task = new DownloadSpriteTreeTask(seasonId, this.fileVersionIndex, (PixiRendererImpl)renderer, outDir, archiveUrl);
      File cacheDir = new File(AppStorage.getExternalCacheDir(context), localRelativeDirPath);
      task.setCacheFile(cacheDir);
      // Records usage of this season's file once, when the download signals finish.
      task.onFinishSignal.addOnce((EventListener<Event>) s -> {
         SpriteTreeSeasonBook.this.mainMarkUsedFiles(filePath);
      });

      // Tells the landscape that a content load has started, once, when the download starts.
      task.onStartSignal.addOnce(event -> {
         Landscape landscape = SpriteTreeSeasonBook.this.getLandscape();
         landscape.contentLoadTaskStart(task);
      });
      return task;
   }

   private SpriteLoadTask createAssetsLoadTask(Renderer renderer, String seasonId) {
      String url = this.resolveAssetsUrlForSeasonId(seasonId);
      if (url == null) {
         throw new RuntimeException("createSeasonLoadTask(), url is null, seasonId=" + seasonId);
      } else {
         // resolveAssetsUrlForSeasonId always adds the "assets:" prefix, so this strips its 7
         // characters; for example, "assets:land/a/winter" becomes "land/a/winter" with isAssets
         // true.
         boolean isAssets = false;
         if (url != null && url.startsWith("assets:")) {
            isAssets = true;
            url = url.substring(7);
         }

         return new SpriteTreeLoadTask((PixiRendererImpl)renderer, url, isAssets);
      }
   }

   public void fadeInSeason() {
      // In fast mode, the season appears at full alpha at once and the stub is removed. Otherwise
      // alpha starts at 0 and a 16 ms timer drives onFadeTick.
      if (this.myLandscape.getYoStage().getStageModel().isFast()) {
         if (this.myLandscapeStub != null) {
            this.detachLandscapeStub();
         }

         this.mySeasonAlpha = 1.0F;
         this.reflectSeasonAlpha();
      } else {
         this.mySeasonAlpha = 0.0F;
         this.reflectSeasonAlpha();
         if (this.mySeasonFadeInTimer != null) {
            Log.warning("mySeasonFadeInTimer != null");
         }

         this.mySeasonFadeInTimer = new Timer(16L);
         this.mySeasonFadeInTimer.getTickSignal().add(this.onFadeTick);
         this.mySeasonFadeInTimer.start();
      }
   }

   private void reflectSeasonAlpha() {
      // Requires myContentContainer to be set, which attachSeason does before any fade.
      this.myContentContainer.setAlpha(this.mySeasonAlpha);
   }

   /**
    * createSeasonLoadTask reads fileResidence when it creates a task, so this must run before the
    * load it should affect.
    */
   public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
      this.fileResidence = RESIDENCE_SERVER;
      this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
      this.fileVersionIndex = fileVersionIndex;
   }

   /**
    * Runs after the tree is added and any fade has started, but before the landscape is
    * invalidated and applied.
    */
   protected void doAfterAttachSeason() {
   }

   /**
    * Runs before any fade is stopped and before the container is removed.
    */
   protected void doBeforeDetachSeason() {
   }
}
