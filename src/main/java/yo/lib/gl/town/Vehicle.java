/*
 * Drives a street vehicle sprite along a lane: setStreetLocation puts it on a street, start
 * switches it to RUN, and each tick then eases xSpeed toward the preferred speed and moves the
 * sprite until it passes myLeft or myRight, where exited fires onExit and by default removes and
 * disposes it. Scale-dependent values (speed range, acceleration, wheel radius, headlight offsets,
 * sound fade distance) are all multiplied by the landscape vector scale, and most also by the
 * symbol scale. Lighting is recomputed from the stage model on add, on each light or full stage
 * change, and on relocation, by tinting named child clips. Taps and honks play pooled sounds
 * panned by screen position.
 */
package yo.lib.gl.town;

import java.util.List;

import rs.lib.event.DeltaEvent;
import rs.lib.core.event.Signal;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.TapListener;
import rs.lib.gl.dob.DobEvent;
import rs.lib.mp.color.ColorTransforms;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.PointerEvent;
import rs.lib.sound.SoundLoop;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.Config;
import rs.lib.core.BuildFlags;
import rs.lib.Direction;
import rs.lib.Range;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Base class for vehicles
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class Vehicle extends LandscapeActor {
	// Speed change per unit of tick time used by tickSpeed; the constructor multiplies it by the
	// vector scale.
	protected static final float DEFAULT_ACCELERATION = 0.000100000005f;
	// Motion states held in myState; tick moves the vehicle only in RUN.
	public static final int IDLE = 0;
	public static final int RUN = 1;
	public static final int STOPPED = 2;

	public static final String EVENT_START = "start";
	public static final String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";

	// Unscaled bounds for the random preferred speed; the constructor scales them, so with vector
	// scale 2 the range becomes 0.16 to 0.30.
	protected static final Range DEFAULT_SPEED_RANGE =
			new Range(0.08f, 0.15f);

	public String[] honkSoundNames;
	public String[] tapSoundNames;
	public Signal onStart = new Signal();
	public Signal onStop = new Signal();
	public Signal onExit = new Signal();
	/**
	 * Dispose when exit happens. By default true. If you set it to false handle this in onExit event.
	 */
	public boolean disposeOnExit = true;
	// Exit bounds on screen X; NaN until randomise or setLeft/setRight fills them.
	protected float myLeft = Float.NaN;
	protected float myRight = Float.NaN;
	protected int myState = IDLE;
	protected float mySymbolScale = 1;
	protected int myColor = -1; // not default because 0 (black) is valid color too
	protected int myColor2 = -1; // not default because 0 (black) is valid color too
	// Reciprocal of the scaled wheel radius, turning moved distance into added wheel rotation.
	protected float myDxToAngleFactor;
	protected boolean myIsDark;
	protected DisplayObject myHeadLightMc;
	protected Point2 myGroundLightPoint;
	protected StreetLife myStreetLife;
	protected StreetLane myLane;
	protected float myPreferredSpeed = Float.NaN;
	protected float myPreferredAcceleration = Float.NaN;
	// Scratch transform reused by updateLight to build tinted color layer transforms.
	protected float[] v = ColorTransforms.Companion.create();
	protected float[] myLight = ColorTransforms.Companion.create();
	protected float[] myAirLight = ColorTransforms.Companion.create();
	protected Point2 myTempPoint = new Point2();
	protected DisplayObject myWheel1;
	protected DisplayObject myWheel2;
	protected DisplayObject myWheel1RotatedPart;
	protected DisplayObject myWheel2RotatedPart;
	// Multiplies every sound volume in startSound.
	private float myVolumeSpaceFactor = 1.0f;
	private float mySoundFadeDistance = 0;
	private Range mySpeedRange;
	private float myWheelRadius = Float.NaN;
	private float myIdentityWidth = Float.NaN;
	private TapListener myTapListener = new TapListener();
	/**
	 * Instance counter is used for naming instances uniquely.
	 */
	private static int ourInstanceCounter = 0;
	private SoundLoop myEngineSoundLoop;
	private DisplayObject myGroundLightMask;
	// Relights the vehicle only when the stage change covers everything or the light.
	private EventListener onStageModelChange = (EventListener<Event>) event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent)event).delta;
		if (delta.all || delta.light) {
			updateLight();
		}
	};

	private TapListener.TapHandler onTapHandler = e -> onTap(e);


	private void updateSound () {
	}

	// Builds the sprite from the clip key and gives it a unique name by adding the shared counter,
	// so a content named Car becomes Car-0, then Car-1 for the next vehicle. Speed range,
	// acceleration and fade distance are scaled here, so later setters see scaled defaults.
	public Vehicle(StreetLife streetLife, String clipName, float symbolScale) {

		super(streetLife.getView(), streetLife.getActorsSpriteTree().buildDobForKey(clipName));

		mySymbolScale = symbolScale;

		myStreetLife = streetLife;
		setProjector(streetLife.projector);

		streetLife.getActorsSpriteTree();

		String name = content.name;

		name = name + "-" + ourInstanceCounter;
		ourInstanceCounter++;
		this.name = name;

		setInteractive(true);

		myIdentityWidth = BoxBounds.Companion.getWidth(content);
		xSpeed = 0;
		setZOrderUpdateEnabled(true);
		float scale = landscapeView.getVectorScale();
		mySpeedRange = new Range(DEFAULT_SPEED_RANGE.getMin() * scale, DEFAULT_SPEED_RANGE.getMax() * scale);
		myPreferredAcceleration = DEFAULT_ACCELERATION * scale;
		mySoundFadeDistance = scale * 500;

		YoStageModel stageModel = streetLife.getStageModel();
		SoundManager soundManager = stageModel.soundManager;

	}

	// Takes the ground light mask off its parent and the vehicle off its street before the base
	// disposal, so neither keeps a reference to a disposed vehicle.
	@Override
	public void doDispose () {
		if (myGroundLightMask != null && myGroundLightMask.parent != null) {
			myGroundLightMask.parent.removeChild(myGroundLightMask);
			myGroundLightMask = null;
		}

		if (myLane != null) {
			myLane.street.remove(this);
			myLane = null;
		}

		if (myEngineSoundLoop != null){
			myEngineSoundLoop.dispose();
			myEngineSoundLoop = null;
		}

		super.doDispose();
	}


	// Fills only values still NaN, so explicit settings survive. Exit bounds reach one fade
	// distance past the land: with fade 500 and land width 1000, myLeft is -500 and myRight is
	// 1500.
	public void randomise() {
		if (Float.isNaN(myPreferredSpeed) && mySpeedRange != null) {
			myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);
		}

		if (Float.isNaN(myLeft)) myLeft = -mySoundFadeDistance;
		if (Float.isNaN(myRight) && landscapeView != null && landscapeView.land != null) myRight = landscapeView.land.getWidth() + mySoundFadeDistance;
	}

	// Wheels are looked up by name; a rotating part is resolved only if setWheelRadius was called
	// before adding, and a non-empty wheel container rotates its child named rotatedPart instead
	// of itself.
	protected void doAdded() {
		super.doAdded();
		myWheel1 = getContainer().getChildByName("wheel1");
		myWheel2 = getContainer().getChildByName("wheel2");

		if (!Float.isNaN(myWheelRadius)) {
			myWheel1RotatedPart = myWheel1;
			if (myWheel1 instanceof DisplayObjectContainer) {
				if (((DisplayObjectContainer)myWheel1).getChildren().size() != 0) {
					myWheel1RotatedPart = ((DisplayObjectContainer)myWheel1).getChildByName("rotatedPart");
				}
			}

			myWheel2RotatedPart = myWheel2;
			if (myWheel2 instanceof DisplayObjectContainer) {
				if (((DisplayObjectContainer)myWheel2).getChildren().size() != 0) {
					myWheel2RotatedPart = ((DisplayObjectContainer)myWheel2).getChildByName("rotatedPart");
				}
			}
		}

		// Subclass hook runs after wheel lookup but before the first updateLight, so it can add
		// headlights or set colors that the first lighting pass will use.
		doInitVehicle();

		myTapListener.attach(this, onTapHandler);

		getStageModel().onChange.add(onStageModelChange);
		updateLight();
	}

	protected void doInitVehicle() {}

	// A started vehicle speeds up to its preferred speed and drives along its lane.
	@Override
	public void tick(long timeMs) {
		super.tick(timeMs);
		if (myState != RUN) return;
		tickSpeed(timeMs, myPreferredSpeed, myPreferredAcceleration);
		tickMotion(timeMs);
	}

	// Undoes the tap and stage listeners attached in doAdded.
	protected void doRemoved() throws Throwable {
		myTapListener.detach();

		getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}

	// Keeps the engine loop, when present, in step with the actor play state.
	public void setPlay(boolean b){
		super.setPlay(b);
		if (myEngineSoundLoop != null){
			myEngineSoundLoop.setPlay(b);
			myEngineSoundLoop.setAutoPlay(true);
		}
	}


	// Repeated calls while running dispatch nothing; a STOPPED vehicle can be started again.
	public void start() {
		if (myState == RUN) return;
		myState = RUN;
		DobEvent event = new DobEvent(EVENT_START, this);
		onStart.dispatch(event);
	}

	// Drops speed to zero at once, so a later start accelerates again from rest.
	protected void stop() {
		xSpeed = 0;
		myState = STOPPED;
		DobEvent event = new DobEvent(EVENT_STOP, this);
		onStop.dispatch(event);
	}

	// Listeners run before disposal, so they still see a live vehicle; with disposeOnExit false it
	// stays in place and the listener must handle it.
	public void exited() {
		DobEvent event = new DobEvent(EVENT_EXIT, this);
		onExit.dispatch(event);
		if (disposeOnExit) {
			myStreetLife.removeActor(this);
			dispose();
		}
	}

	/**
	 * The easiest way to override this function in subclasses is to set color layer before calling super. You can also set any sprites parameteres before calling super
	 */
	protected void updateLight() {
		// Color transforms are sampled at the ratio of world Z to pixels per meter; the "light"
		// variant is used for parts that glow.
		YoStageModel stageModel = landscapeView.getStageModel();
		myIsDark = stageModel.light.isDarkForHuman();
		float z = getWorldZ();
		float maxZ = landscapeView.getPixelsPerMeter();
		stageModel.findColorTransform(myLight, z / maxZ);
		stageModel.findColorTransform(myAirLight, z / maxZ, "light");

		DisplayObject clip = getContainer().getChildByName("body");
		if (clip != null) {
			clip.setColorTransform(myLight);
		}
		clip = getContainer().getChildByName("front");
		if (clip != null) {
			clip.setColorTransform(myLight);
		}
		clip = getContainer().getChildByName("back");
		if (clip != null) {
			clip.setColorTransform(myLight);
		}
		if (myWheel1 != null) {
			myWheel1.setColorTransform(myLight);
		}
		if (myWheel2 != null) {
			myWheel2.setColorTransform(myLight);
		}
		clip = getContainer().getChildByName("colorLayer");
		if (clip != null) {
			// Color layers are tinted with their own color first and then darkened by the ambient
			// light.
			ColorTransforms.tint(v, myColor);
			ColorTransforms.concat(v, myLight);
			clip.setColorTransform(v);
		}
		clip = getContainer().getChildByName("colorLayer2");
		if (clip != null) {
			ColorTransforms.tint(v, myColor2);
			ColorTransforms.concat(v, myLight);
			clip.setColorTransform(v);
		}

		// Headlight shows only when it is dark for people and then uses the glowing transform.
		if (myHeadLightMc != null) {
			myHeadLightMc.setVisible(myIsDark);
			myHeadLightMc.setColorTransform(myIsDark ? myAirLight :myLight);
		}
		clip = getContainer().getChildByName("rear_light");
		if (clip != null) {
			clip.setColorTransform(myAirLight);
		}
		clip = getContainer().getChildByName("shadow");
		if (clip != null) {
			clip.setColorTransform(myLight);
		}

		if (myGroundLightMask != null) {
			myGroundLightMask.setVisible(myIsDark);
			myGroundLightMask.setColorTransform(myAirLight);
		}
	}

	protected void onTap(PointerEvent e) {
		doTapSound();
	}

	protected void doTapSound() {
		tapSound();
	}

	// Moves by dt times xSpeed in the direction sign, turns the wheels by the same distance times
	// myDxToAngleFactor, and calls exited once the new X passes the bound ahead, which may dispose
	// the vehicle during this tick.
	protected void tickMotion(float dt) {
		float delta = dt * xSpeed;
		float dir = getDirectionSign();
		float x = getScreenX();
		float nx = (x + delta * dir);
		setScreenX(nx);
		layoutGroundLight();
		if (!Float.isNaN(myWheelRadius)) {
			float da = delta * myDxToAngleFactor;
			if (myWheel1RotatedPart != null) {
				myWheel1RotatedPart.setRotation(myWheel1RotatedPart.getRotation() + da);
			}
			if (myWheel2RotatedPart != null) {
				myWheel2RotatedPart.setRotation(myWheel2RotatedPart.getRotation() + da);
			}
		}
		if (dir > 0 && nx > myRight || dir < 0 && nx < myLeft) {
			exited();
		}
	}

	// Steps speed toward the target and clamps on overshoot. With xSpeed 0, target 0.1,
	// acceleration 0.0001 and dt 16, speed rises by 0.0016; from 0.0995 the step would reach
	// 0.1011, the product of step and remaining gap turns negative, so speed is set to exactly
	// 0.1. Slowing down uses a negative step and the same test.
	protected void tickSpeed(float dt, float preferredSpeed, float preferredAcceleration) {
		if (Float.isNaN(preferredSpeed) || xSpeed == preferredSpeed) return;
		float s = xSpeed < preferredSpeed ? preferredAcceleration : -preferredAcceleration;
		float delta = dt * s;
		float v = xSpeed + delta;
		float ds = preferredSpeed - v;
		float sign = delta * ds;
		if (sign > 0) {
			xSpeed += delta;
		}
		else {
			xSpeed = preferredSpeed;
		}

	}

	// NaN turns wheel rotation off. With radius 10, vector scale 1 and symbol scale 1, the factor
	// is 0.1, so moving 5 adds 0.5 rotation.
	public void setWheelRadius(float v) {
		if (Float.isNaN(v)) {
			myWheelRadius = myDxToAngleFactor = Float.NaN;
			return;
		}
		float scale = landscapeView.getVectorScale();
		myWheelRadius = v * (scale * mySymbolScale);
		myDxToAngleFactor = 1 / myWheelRadius;

	}

	// Offset from the headlight to the ground light mask, in unscaled symbol units.
	protected void setGroundLightPoint(float x, float y) {
		float scale = landscapeView.getVectorScale() * mySymbolScale;
		if (myGroundLightPoint == null) myGroundLightPoint = new Point2();
		myGroundLightPoint.setX(x * scale);
		myGroundLightPoint.setY(y * scale);
	}

	// Values are in unscaled units and multiplied by the vector scale only, not the symbol scale.
	protected void setSpeedRange(float a, float b) {
		float k = landscapeView.getVectorScale();
		mySpeedRange.set(a * k, b * k);
	}

	protected void setIdentityWidth(float v) {
		float scale = landscapeView.getVectorScale() * mySymbolScale;
		myIdentityWidth = v * scale;
	}

	// The headlight and mask are built from fixed sprite keys; the mask is optional and half
	// transparent.
	protected void addHeadlight(float x, float y) {
		float scale = landscapeView.getVectorScale() * mySymbolScale;

		myHeadLightMc = myStreetLife.getActorsSpriteTree().buildDobForKey("HeadLight");

		myHeadLightMc.setX(x * scale);
		myHeadLightMc.setY(y * scale);
		myHeadLightMc.name = "head_light";
		addChild(myHeadLightMc);

		myGroundLightMask = myStreetLife.getActorsSpriteTree().buildDobForKey("GroundHeadLightMask");
		if (myGroundLightMask != null) {
			myGroundLightMask.name = "ground_light_mask";
			myGroundLightMask.setAlpha(0.5f);
			addChild(myGroundLightMask);
		}
	}

	// Maps the headlight-relative point into the mask parent's coordinates through global space,
	// reusing myTempPoint to avoid allocation.
	private void layoutGroundLight() {
		if (myHeadLightMc == null || myGroundLightPoint == null || myGroundLightMask == null) return;
		Point2 p = myTempPoint;
		p.setX(myHeadLightMc.getX() + myGroundLightPoint.getX());
		p.setY(myHeadLightMc.getY() + myGroundLightPoint.getY());
		p = localToGlobal(myTempPoint, myTempPoint);
		p = myGroundLightMask.parent.globalToLocal(p, p);
		myGroundLightMask.setX(p.getX());
		myGroundLightMask.setY(p.getY());

	}

	// Waiting vehicles start at a lane edge; others get a uniform X between myLeft and myRight, so
	// those bounds must be set first, as randomise does.
	public void randomiseLocation(boolean waitingLocation) {
		randomiseLocation(waitingLocation, null);
	}

	public void randomiseLocation(boolean waitingLocation, StreetLane lane) {
		StreetLocation location = new StreetLocation();
		location.lane = lane == null ? randomiseLane() : lane;
		if (waitingLocation) {
			location.anchor = 1;
		}
		else {
			location.x = (float)(myLeft + (myRight - myLeft) * Math.random());
		}
		setStreetLocation(location);
	}

	// Picks a random car street from the street life's indices, then a random lane if it has two,
	// else lane 0.
	public StreetLane randomiseLane() {
		List<Integer> streetIndices = myStreetLife.carStreetIndices;
		int streetIndex = streetIndices.get((int)(Math.random() * myStreetLife.carStreetIndices.size()));
		CarStreet street = (CarStreet)myStreetLife.roads.get(streetIndex);
		boolean b = street.lanes.length == 2 ?  Math.random() >= 0.5 : false;
		return street.lanes[b ? 1 : 0];
	}

	/**
	 * Set actor location on street. If location.z is Float.NaN then randomly sets actor z inside lane range.
	 */
	public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		float x = location.x;
		int anchor = location.anchor;
		float z = location.z;

		// Returns early on the same lane, so z, direction and x stay unchanged.
		if (myLane == lane) {
			return;
		}
		// Leaves the old street and street life first, since both are re-added below.
		if (myLane != null) {
			myLane.street.remove(this);
			myStreetLife.removeActor(this);
		}
		myLane = lane;
		// set z
		if (Float.isNaN(myPreferredSpeed)) {
			myPreferredSpeed = RandomUtil.randomInRange(mySpeedRange);
		}
		float random = (float)Math.random();
		// A NaN z is drawn uniformly between the lane's z1 and z2.
		if (Float.isNaN(z)) z = lane.z1 + (lane.z2 - lane.z1) * random;
		setWorldZ(z);
		// set direction
		int dir = myLane.direction;

		// Traffic side 1 reverses lane direction, except in test or debug builds.
		if (!Config.isTest && !BuildFlags.debug) {
			int sideId = myStreetLife.countryTrafficSide;
			if (sideId == 1) {
				dir = Direction.flip(dir);
			}
		}
		setDirection(dir);
		// set x location

		x = anchor == 1 || anchor == 2 ?
			anchor == 1 && getDirection() == 2 ? myLeft : myRight
			:
			x;

		// Subclass hook may shift x to avoid other vehicles; the base returns x unchanged.
		x = doFindVacantX(x);
		setScreenX(x);
		layoutGroundLight();
		myStreetLife.addActor(this);
		lane.street.add(this);

		updateLight();
	}

	public Range getSpeedRange() {
		return mySpeedRange;
	}

	public void setAcceleration(float value) {
		if (myPreferredAcceleration == value) return;
		myPreferredAcceleration = value;
	}

	// Absolute scale keeps the width positive when scaleX is negative.
	public float getBoundsWidth() {
		return myIdentityWidth * Math.abs(getScaleX());
	}

	public void setLeft(float value) {
		myLeft = value;
	}

	public float getLeft() {
		return myLeft;
	}

	public void setRight(float value) {
		myRight = value;
	}

	public float getRight() {
		return myRight;
	}

	public void setColor(int value) {
		myColor = value;
	}

	public int getColor() {
		return myColor;
	}

	public void setColor2(int value) {
		myColor2 = value;
	}

	public int getColor2() {
		return myColor2;
	}

	public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
	}

	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}

	public StreetLane getLane() {
		return myLane;
	}

	protected float doFindVacantX(float x) {
		return x;
	}

	public void setSoundFadeDistance(float value) {
		mySoundFadeDistance = value;
	}

	private float findVolumeSpaceFactor() {
		float r = getScreenX();
		float k = Math.min(r - myLeft, myRight - r);
		float h = mySoundFadeDistance;
		float vsk = 1.0f;
		if (k < -h)
			vsk = 0;
		else
			if (k < h) vsk = k / h;
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			vsk *= myStreetLife.identityVolumeZ * myStreetLife.identityVolumeZ / (myWorldZ * myWorldZ);
		}
		return vsk;
	}

	// With no tap sounds set, null is passed and honk falls back to a random honk sound.
	protected void tapSound() {
		String name;
		if (tapSoundNames != null) {
			name = RandomUtil.randomString(tapSoundNames);
		}
		else {
			name = null;
		}
		honk(name);

	}
	protected void honk() {
		honk(null);
	}

	protected void honk(String name) {
		honk(name, 1);
	}

	// A null name picks a random honk sound; with no honk sounds nothing plays.
	public void honk(String name, float volume) {
		if (name == null) {
			if (honkSoundNames == null) return;
			 name = RandomUtil.randomString(honkSoundNames);
		}
		startSound(name, volume);
	}

	protected void startSound(String name) {
		startSound(name, 1);
	}

	// Does nothing without a sound manager. Names get the "yolib/" prefix.
	protected void startSound(String name, float volume) {

		if (landscapeView.getYostage().getStageModel().soundManager == null) return;
		name = "yolib/" + name;
		SoundPool.Sound sound = landscapeView.getYostage().getSoundPool().getSound(name);

		// A volume of 1 with space factor 1 gives 0.2, clamped to 0 to 1.
		float r = volume * myVolumeSpaceFactor * 0.2f;
		float x = getScreenX();
		// Maps screen X to a pan: 0 gives -1, half the view width gives 0, the full width gives 1,
		// clamped outside.
		float balance = x / landscapeView.getWidth() * 2 - 1;
		sound.pan = Math.min(1, Math.max(-1, balance));
		sound.volume = Math.min(1, Math.max(0, r));

		sound.play();
	}
}
