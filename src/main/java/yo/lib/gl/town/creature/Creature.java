/*
 * A landscape actor that carries an ArmatureBody and moves across a street or landscape view. The
 * constructor takes the projector and view from the context's StreetLife, lets an explicit
 * landscapeView replace that view, and keeps an optional test weather. While on stage it listens
 * for stage model light changes and re-tints the body by its world depth. Taps go first to the
 * current CreatureScript and then to doTap. Speed, scale and direction feed xSpeed, zSpeed and the
 * body's animation time scale.
 */
package yo.lib.gl.town.creature;

import rs.lib.Config;
import rs.lib.Log;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.gl.dob.DobEvent;
import rs.lib.gl.box.TapListener;
import rs.lib.display.PointerEvent;
import rs.lib.event.DeltaEvent;
import rs.lib.core.event.Signal;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Extendable controllable array character (DragonBones armature)
 *
 */
public class Creature extends LandscapeActor {
	public static final String EVENT_EXIT = "exit";
	protected ArmatureBody myBody;
	protected static int ourNameCounter = 0;
	/**
	 * Dispatches an EVENT_EXIT DobEvent from exited(), unless autoDisposeOnExit is set.
	 */
	public Signal onExit = new Signal();
	public float vectorScale;
	public String[] tapSoundNames;
	public boolean profileProjection = false;
	public boolean autoDisposeOnExit = false;
	protected float mySpeed = 1;
	private float myPreferredSpeed = Float.NaN;
	/**
	 * When not NaN, ProfileWalkScript moves speed toward this by acceleration per ms and sets it
	 * back to NaN when it arrives.
	 */
	public float targetSpeed = Float.NaN;
	public float acceleration = Float.NaN;
	/**
	 * animationXSpeed scales both the body's time scale and zSpeed, and zSpeed is also divided by
	 * animationZSpeed.
	 */
	public float animationXSpeed = 1;
	public float animationZSpeed = 1;
	protected float myIdentityScale = 1;
	/**
	 * Tap volume starts at 4 times this before depth falloff, so 0.1 gives 0.4.
	 */
	public float tapVolumeFactor = 0.1f;

	protected Point2 myTempPoint = new Point2();
	protected StreetLife myStreetLife;
	protected MomentWeather myTestWeather;
	private TapListener myTapListener = new TapListener();

	public Creature(CreatureContext c) {
		// Starts with no parent and a new container, which ArmatureBody later wraps.
		super(null, new DisplayObjectContainer());
		setInteractive(true);
		
		if (c.streetLife != null) {
			myStreetLife = c.streetLife;
			setProjector(myStreetLife.projector);
			landscapeView = myStreetLife.getView();
		}

		// A landscapeView in the context replaces the one taken from streetLife.
		if (c.landscapeView != null) {
			landscapeView = c.landscapeView;
		}

		if (c.weather != null) {
			myTestWeather = c.weather;
		}
		
		setZOrderUpdateEnabled(true);
	}

	@Override
	protected void doDispose () {
		// Leaves the stage first, then cancels a running script, before the body is disposed.
		boolean isOnStage = parent == null ? false : true;
		if (isOnStage) parent.removeChild(this);
		if (script != null) {
			if (script.isRunning()) {
				script.cancel();
				
			}
			script = null;
		}
		// Without a body, the log is written and super.doDispose is skipped.
		if (myBody == null) {
			Log.log("myBody is null unexpectedly");
			return;
		}
		myBody.dispose();
		myBody = null;
		
		super.doDispose();
	}

	// -----------------------------------
	// Events handling.
	// -----------------------------------
	
	@Override
	protected void doAdded () {
		super.doAdded();
		// Added here and removed in doRemoved, so only creatures on stage react to light changes.
		if (landscapeView != null) landscapeView.getStageModel().onChange.add(handleStageModelChange);
		autoSizeAndHitArea();
		myTapListener.attach(this, onTap);
		// Tints the body right away rather than waiting for the next light change.
		updateLight();
	}
	
	@Override
	protected void doRemoved () throws Throwable {
		if (landscapeView != null) landscapeView.getStageModel().onChange.remove(handleStageModelChange);
		myTapListener.detach();
		super.doRemoved();
	}
	

	private TapListener.TapHandler onTap = new TapListener.TapHandler() {
		@Override
		public void handle (PointerEvent touch) {
			// If the current script is a CreatureScript, it gets the tap before the subclass hook
			// doTap.
			if (script instanceof CreatureScript) {
				((CreatureScript)script).tap();				
			}
			doTap(touch);
		}
	};

	private EventListener handleStageModelChange = (EventListener<Event>) event ->
			onStageModelChange((DeltaEvent)event);

	protected void onStageModelChange (DeltaEvent e) {
		// Changes can still arrive after dispose, and they are ignored.
		if (isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta)e.delta; 
		if (delta.all || delta.light) updateLight();
	}
	
	// end of events handling ---------------------------

	public void setBody (ArmatureBody value) {
		myBody = value;
	}
	
	public ArmatureBody getBody () {
		return myBody;
	}
	
	public void setSpeed (float value) {
		// An unchanged speed skips the time scale update.
		if (mySpeed == value) return;
		mySpeed = value;
		updateTimeScale();
	}
	
	public float getSpeed () {
		return mySpeed;
	}

	@Override
	public void setDirection (int value) {
		super.setDirection(value);
		// zSpeed carries the direction sign, so it is recomputed; xSpeed is refreshed by callers
		// such as ProfileWalkScript.
		updateZSpeed();
	}

	public void setPreferredSpeed (float value) {
		if (myPreferredSpeed == value) return;
		myPreferredSpeed = value;
	}

	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}
	
	private void updateTimeScale () {
		// Example: speed 2, animationXSpeed 1, scale -0.5 and Config.scale 2 give 2*1/0.5/2 = 2. abs
		// lets mirrored creatures animate forward. myBody must be set before the speed or scale
		// changes.
		float ts = mySpeed * animationXSpeed/Math.abs(getScale())/Config.scale;
		myBody.setTimeScale(ts);
	}

	@Override
	public void setScale (float value) {
		// All three derived rates are refreshed after the new scale is set.
		super.setScale(value);
		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}

	public void setIdentityScale (float value) {
		if (myIdentityScale == value) return;
		myIdentityScale = value;
		// Also applies it as the current scale; a later setScale can then differ from the identity
		// scale.
		setScale(value);
	}
	
	public float getIdentityScale () {
		return myIdentityScale;
	}
	
	public void updateXSpeed () {
		// Example: speed 2, z scale 0.5 and direction sign -1 give an xSpeed of -1.
		xSpeed = getSpeed() * getZScale() * getDirectionSign();
	}

	public void updateZSpeed () {
		// Example: speed 2, animationXSpeed 1, animationZSpeed 4 and sign 1 give a zSpeed of 0.5.
		zSpeed = getSpeed() * animationXSpeed/animationZSpeed * getDirectionSign();
	}

	protected void updateLight () {
		if (landscapeView == null) return;
		float worldZ = getWorldZ();
		// World z in pixels divided by pixels per meter gives the distance that selects the color
		// transform.
		float distance = worldZ/landscapeView.getPixelsPerMeter();
		// Fills the body's color transform buffer in place, then applies it.
		float[] ct = myBody.display.requestColorTransform();
		landscapeView.getStageModel().findColorTransform(ct, distance);
		myBody.display.applyColorTransform();
	}
	
	public void exited () {
		// Either disposes the creature or tells listeners it left, never both.
		if (autoDisposeOnExit) {
			dispose();
		}
		else {		
			DobEvent e = new DobEvent(EVENT_EXIT, this);
			onExit.dispatch(e);			
		}
	}

	public StreetLife getStreetLife () {
		return myStreetLife;
	}
	
	protected void makeTapSound () {
		if (landscapeView == null) return;
		SoundPool p = landscapeView.getYostage().getSoundPool();
		// Plays nothing when there is no sound pool or no tap sound names.
		if (p == null || tapSoundNames == null) return;
		SoundPool.Sound h = p.getSound("yolib/" + RandomUtil.randomString(tapSoundNames));
		// Pan comes from screen x: 0 gives -1, half the view width gives 0 and the full width
		// gives 1, then it is clamped.
		float pv = ((getScreenX() / landscapeView.getWidth())) * 2 - 1;
		float volume = 4 * tapVolumeFactor;
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			// Volume falls with the square of depth. Example: at twice identityVolumeZ, 0.4
			// becomes 0.1.
			volume *= myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ / (myWorldZ * myWorldZ);
		}
		h.pan = Math.min(1, Math.max(-1, pv));
		h.volume = Math.min(1, Math.max(0, volume));
		h.play();
	}
	
	protected void doTap (PointerEvent touch) {
	}
	
}
