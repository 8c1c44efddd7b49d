/*
 * Container that builds a landscape from a root part tree, a precipitation box and a current view,
 * and connects them to the stage model, the landscape info and content loading. The expected order
 * is construction, then init, attach, detach and dispose. init sets up the horse and cow atlas
 * tasks, calls doInit and initialises the root part. attach attaches the parts, creates the
 * precipitation box and subscribes to stage model changes, and detach undoes this. Errors from
 * content load tasks are held until resumeContentTasks resumes them, and a counter tracks
 * overlapping season loads.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.Config;
import rs.lib.Log;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.task.ContentErrorEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskGroup;
import rs.lib.gl.atlas.Atlas;
import rs.lib.gl.atlas.AtlasTask;
import rs.lib.gl.box.ClipVectorSource;
import rs.lib.gl.box.LayoutContainer;
import rs.lib.event.DeltaEvent;
import rs.lib.core.event.Signal;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/*
 *  Landscape aggregates parts of landscape
 */
public class Landscape extends LayoutContainer {
    /**
     * Float division gives about 1.333 here; the integer expression 4/3 would give 1.
     */
    public static final float DEFAULT_FLASH_SCALE = 4 / 3.0f;

    /**
     * When set, addHouseSmokePart returns without adding anything.
     */
    public static boolean DISABLE_SMOKE;

    public String assetsDir;

    public LandscapeInfo info;

    /**
     * Index 0 loads the "horse" atlas and index 1 the "cow" atlas; the coat index passed to the
     * horse source methods picks between them.
     */
    private AtlasTask[] myHorseAtlasTasks;

    /**
     * Filled lazily per coat by requestHorseSource and reused afterwards; an entry stays null
     * until its atlas is ready.
     */
    private ClipVectorSource[] myHorseSources;

    private PrecipiBox myPrecipiBox;

    private LandscapeView myView;

    protected YoStage myYoStage;

    /**
     * Keeps this container's size equal to the current view's size, then notifies onResize
     * listeners.
     */
    private EventListener<Event> onViewResize = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            myWidth = myView.getWidth();
            myHeight = myView.getHeight();
            onResize.dispatch(null);
        }
    };
    /**
     * The delta is handled through the thread controller's post, and only a delta flagged as all
     * invalidates the layout.
     */
    private EventListener onInfoChange = (EventListener<Event>) event -> {
        LandscapeInfoDelta delta = (LandscapeInfoDelta) ((DeltaEvent) event).delta;
        getThreadController().post(() -> {
            if (delta.all) invalidate();
            return null;
        });

    };

    /**
     * The subclass hook doStageModelChange receives the delta before the root part gets the same
     * delta.
     */
    private EventListener onStageModelChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
            doStageModelChange(delta);
            myRootPart.stageModelChange(delta);
        }
    };

    protected void doStageModelChange(YoStageModelDelta delta) {

    }

    /**
     * The event is consumed and kept, so the host can decide later through resumeContentTasks
     * whether the failed tasks go on.
     */
    private final EventListener onContentError = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            ContentErrorEvent event = (ContentErrorEvent) e;

            myContentErrorEvents.add(event);

            event.consume();
        }
    };

    public Signal<Event> onInit = new Signal<>();

    public Signal<Event> onHostEvent = new Signal<>();

    public Signal<Event> onSeasonLoadFinish = new Signal<>();

    public Signal<Event> onViewChange = new Signal<>();

    /*
    * stack trace captured at construction, for debugging
    * */
    public Exception constructionStack = null;
    /**
     * root part is created in the landscape constructor
     */
    protected LandscapeRootPart myRootPart;
    private boolean myIsInitialised = false;
    /**
     * dimensions of bounds in which landscape is shown
     */
    protected int myViewportWidth = -1;

    protected int myViewportHeight = -1;

    private ArrayList<ContentErrorEvent> myContentErrorEvents = new ArrayList<ContentErrorEvent>();

    private String myClimateId = null;

    /**
     * Raised by notifyOnSeasonLoadStart and lowered by notifyOnSeasonLoadFinish; any nonzero value
     * means a season load is in progress.
     */
    private int mySeasonLoadRequestCounter = 0;

    protected Point2 myTempPoint = new Point2();

    private TaskGroup myContentTask;

    /**
     * The content group is a watcher, and its error signal feeds onContentError for the lifetime
     * of this landscape.
     */
    public Landscape() {
        myIsPlay = false;
        myRootPart = new LandscapeRootPart(this);

        myContentTask = new TaskGroup();
        myContentTask.setName("Landscape content watcher");
        myContentTask.setWatcher(true);

        myContentTask.onErrorSignal.add(onContentError);
        constructionStack = new Exception();
    }

    public final void init(YoStage stage, LandscapeInfo info) {
        // The flag is set first, so isInitialised already returns true while doInit and the root
        // part's init run.
        myIsInitialised = true;
        myYoStage = stage;
        setStage(stage.getStage());
        this.info = info;
        assetsDir = info.getLocalPath();
        // requestHorseSource indexes these arrays, so it needs init to have run first.
        initHorseTasks(stage);
        doInit();
        myRootPart.init();
        onInit.dispatch(null);
    }

    private void initHorseTasks(YoStage stage) {
        // density levels 2, 3 and 4 all load the atlases at level 3
        int densityLevel = 3;
        // A density level outside 2 to 4 sets -1 on both atlas tasks: level 1 gives -1, while
        // level 4 gives 3.
        if (Config.densityLevel != 4 && Config.densityLevel != 3 && Config.densityLevel != 2) {
            densityLevel = -1;
        }
        myHorseAtlasTasks = new AtlasTask[2];
        myHorseSources = new ClipVectorSource[2];

        AtlasTask task = new AtlasTask(stage.getRenderer(), "horse");
        task.densityLevel = densityLevel;
        task.scale = 1;
        myHorseAtlasTasks[0] = task;

        task = new AtlasTask(stage.getRenderer(), "cow");
        task.densityLevel = densityLevel;
        task.scale = 1;
        myHorseAtlasTasks[1] = task;
    }

    @Override
    protected void doDispose() {
        myContentTask.onErrorSignal.remove(onContentError);

        // Each atlas task is cancelled if it is unfinished, and its atlas is disposed if it has
        // one; nulling the array makes a later dispose skip this block.
        if (myHorseAtlasTasks != null) {
            AtlasTask task = myHorseAtlasTasks[0];
            if (!task.isFinished()) {
                task.cancel();
            }
            Atlas atlas = task.getAtlas();
            if (atlas != null) atlas.dispose();

            task = myHorseAtlasTasks[1];
            if (!task.isFinished()) {
                task.cancel();
            }
            atlas = task.getAtlas();
            if (atlas != null) atlas.dispose();

            myHorseAtlasTasks = null;
        }

        if (myHorseSources != null) {
            ClipVectorSource o = myHorseSources[0];
            if (o != null) o.disposeAll();
            o = myHorseSources[1];
            if (o != null) o.disposeAll();
            myHorseSources = null;
        }
        myYoStage = null;
        super.doDispose();
    }

    /**
     * create full preload task.
     * override doContributePreloadTask() if you want to include your own tasks to preload
     *
     * @return task group
     */
    public final Task createPreloadTask(YoStage stage) {
        TaskGroup task = new TaskGroup();
        task.setName("Landscape preload, landscape=" + this);

        // Subclass tasks go in before the root part's composite task, and a null composite task is
        // simply left out.
        doContributePreloadTask(task, stage);

        Task compositeTask = myRootPart.requestCompositePreloadTask();
        if (compositeTask != null) {
            task.add(compositeTask);
        }

        return task;
    }

    /**
     * contribute custom tasks to preload.
     * override it to load your own atlases and files here
     *
     * @param g
     */
    protected void doContributePreloadTask(TaskGroup g, YoStage stage) {
    }

    @Override
    protected void doContentPlay(boolean value) {
        myRootPart.setPlay(value);
        // myPrecipiBox is created in attach, so this expects attach to have run.
        myPrecipiBox.setPlay(value);
    }

    public final void attach() {
        attach(null);
    }

    public final void attach(LandscapeInfo info) {
        myRootPart.attach();
        doAttach();
        // Only a non-null info replaces the current info and subscribes to its changes; attach()
        // without info keeps the info from init and adds no listener.
        if (info != null) {
            this.info = info;
            info.onChange.add(onInfoChange);
        }
        myPrecipiBox = new PrecipiBox(myYoStage);
        myPrecipiBox.setPlay(isPlay());
        myPrecipiBox.setSize(this.getWidth(), this.getHeight());
        addChild(myPrecipiBox);

        getStageModel().onChange.add(onStageModelChange);

    }

    protected void doAttach() {

    }

    public final void detach() {
        getStageModel().onChange.remove(onStageModelChange);

        if (info != null) {
            info.onChange.remove(onInfoChange);
        }

        // The box is disposed here, and the next attach creates a fresh one.
        myPrecipiBox.dispose();
        myRootPart.detach();
        doDetach();
    }

    protected void doDetach() {

    }

    @Override
    protected void doBeforeChildrenDispose() {
        myRootPart.dispose();
    }

    @Override
    protected void doLayout() {
        myRootPart.layout();
        // The box is null before the first attach, so layout can run earlier without it.
        if (myPrecipiBox != null)
            myPrecipiBox.setSize(this.getWidth(), this.getHeight());

    }

    protected void doInit() {

    }

    public void opened() {
        myRootPart.opened();
    }

    public final void setViewport(int width, int height) {
        // Unchanged dimensions return early and do not invalidate the layout.
        if (myViewportWidth == width && myViewportHeight == height) return;
        if (Float.isNaN(width) || Float.isNaN(height)) {
            Log.warn("Landscape.setViewWidth(), unexpected input, viewportWidth=" + width + ", viewportHeight=" + height);
            return;
        }
        myViewportWidth = width;
        myViewportHeight = height;
        invalidate();
    }

    public int getViewportWidth() {
        return myViewportWidth;
    }

    public int getViewportHeight() {
        return myViewportHeight;
    }

    public boolean haveContentTasks() {
        return myContentErrorEvents.size() != 0;
    }

    public void resumeContentTasks(boolean success, boolean retry) {
        if (myContentErrorEvents.size() == 0) return;

        // The list is swapped for a new one before the loop, so errors raised while resuming go
        // into the fresh list for a later call and do not change the list being iterated.
        ArrayList<ContentErrorEvent> errors = myContentErrorEvents;
        myContentErrorEvents = new ArrayList<ContentErrorEvent>();

        int n = errors.size();
        for (int i = 0; i < n; i++) {
            ContentErrorEvent e = errors.get(i);
            e.getRetryable().resume(success, retry);
        }
    }

    public boolean isSeasonLoading() {
        return mySeasonLoadRequestCounter != 0;
    }

    /**
     * onSeasonLoadFinish is dispatched once the matching notifyOnSeasonLoadFinish() calls bring the counter back to zero
     */
    public void notifyOnSeasonLoadStart() {
        mySeasonLoadRequestCounter++;
    }

    public void notifyOnSeasonLoadFinish(Task task) {
        mySeasonLoadRequestCounter--;
        // More finish calls than start calls count as a fatal error. With two starts, the first
        // finish leaves 1 and dispatches nothing, and the second reaches 0 and dispatches
        // onSeasonLoadFinish.
        if (mySeasonLoadRequestCounter < 0) {
            throw new RuntimeException("mySeasonLoadRequestCounter < 0, log...\n" + Log.lastStackTrace);
        }
        if (mySeasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.dispatch(null);
        }

    }

    public String getAssetsTextureDir() {
        return assetsDir;
    }

    public void contentLoadTaskStart(Task task) {
        // The thread controller is woken before the task joins the watcher group.
        getThreadController().wakeUp();
        myContentTask.add(task);
    }

    public void dispatchHostEvent(LandscapeHostEvent event) {
        onHostEvent.dispatch(event);
    }

    public TaskGroup getContentTask() {
        return myContentTask;
    }

    public boolean isInitialised() {
        return myIsInitialised;
    }

    public void setClimateId(String value) {
        myClimateId = value;
    }

    public String getClimateId() {
        return myClimateId;
    }

    /**
     * routine to share horse graphic resources between all the horse animations
     *
     * @param coat
     */
    public ClipVectorSource getHorseSource(int coat) {
        return myHorseSources[coat];
    }

    public void requestHorseSource(final int coat, final ClipVectorSource.OnReadyListener readyCallback) {
        // A cached source is delivered at once. Otherwise the coat's atlas task is awaited, and
        // started if it is not running; the one-shot listener removes itself before the source is
        // built.
        if (myHorseSources[coat] != null) {
            readyCallback.onReady(myHorseSources[coat]);
            return;
        }

        final AtlasTask task = myHorseAtlasTasks[coat];

        if (task.isFinished()) {
            requestHorseSource(coat, task, readyCallback);
        } else {
            task.onFinishSignal.add(new EventListener<Event>() {
                @Override
                public void onEvent(Event e) {
                    task.onFinishSignal.remove(this);
                    requestHorseSource(coat, task, readyCallback);
                }
            });
            if (!task.isRunning()) {
                task.start();
            }
        }
    }

    private void requestHorseSource(final int coat, AtlasTask task, final ClipVectorSource.OnReadyListener readyCallback) {
        task.requestAtlas(atlas -> {
            if (atlas == null) {
                readyCallback.onReady(null);
                return;
            }
            // The array is null after dispose, so an atlas that arrives late gives the caller null
            // instead of a source.
            if (myHorseSources == null) {
                Log.error("myHorseSources is null");
                readyCallback.onReady(null);
            } else {
                myHorseSources[coat] = Horse.createHorseSource(coat, atlas);
                readyCallback.onReady(myHorseSources[coat]);
            }
        });
    }

    public void specialEvent(String event) {
        myRootPart.specialEvent(event);
    }

    public void setupScreenshot(String path) {
    }

    public void setupVideoCapture(String path) {
    }

    public final YoStage getHost() {
        return myYoStage;
    }


    public final LandscapeRootPart getRootPart() {
        return myRootPart;
    }

    public void setView(LandscapeView v) {
        if (myView == v) return;

        if (myView != null) {
            myRootPart.remove(myView);
            myView.onResize.remove(onViewResize);
        }

        // A view that the root part already holds is not added again.
        if (myRootPart != v.parent) {
            myRootPart.add(v);
        }

        v.onResize.add(onViewResize);
        myView = v;
        myWidth = myView.getWidth();
        myHeight = myView.getHeight();
        onViewChange.dispatch(null);
    }

    public final LandscapeView getView() {
        return myView;
    }

    public final LandPart getLand() {
        return myView.land;
    }


    public final YoStageModel getStageModel() {
        return myYoStage.getStageModel();
    }

    /**
     * Children are taken to be ordered from far to near, and the new child is inserted before the
     * first visible child nearer than the given distance. Hidden children are skipped in the
     * comparison but still move the index. pseudoZ, when it is not NaN, is turned into meters
     * using pixels per meter. For example, with children at 500 and 200 meters, inserting at 300
     * gives index 1.
     */
    public void nestAtDistance(DisplayObjectContainer c, DisplayObject child, float distance) {
        int index = 0;
        int n = c.getChildren().size();
        for (int i = 0; i < n; i++) {
            DisplayObject child2 = c.getChildAt(i);
            if (child2.isVisible()) {
                float distance2 = child2.distance;
                if (!Float.isNaN(child2.pseudoZ)) distance2 = child2.pseudoZ / myView.getPixelsPerMeter();
                if (distance2 < distance) break;
            }
            index++;
        }
        c.addChildAt(child, index);

    }


    public YoStage getYoStage() {
        return myYoStage;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static void addHouseSmokePart(LandscapePart part, float x, float y, float distance) {
        if (Landscape.DISABLE_SMOKE) return;

        HouseSmokePart p = new HouseSmokePart(distance);
        p.setLocation(x, y);
        part.add(p);
    }
}
