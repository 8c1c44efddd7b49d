/*
 * A door belonging to a room of a house. attach picks a host container, and the room light then
 * decides between the day and night clips for the door front and its back. Taps on either clip
 * toggle the open state unless the door is busy; that state drives two SlidingDoor controllers and
 * plays an open or close sound panned by position. While the door is attached, a room light switch
 * re-selects the clips and retints them. Spawned men are added as actors inside the current clip
 * and are removed and disposed on detach.
 */
package yo.lib.gl.town.house;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;

import rs.lib.Log;
import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.TapListener;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.PointerEvent;
import rs.lib.pixi.Sprite;
import rs.lib.sound.SoundPool;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;

public class Door extends RoomChild {
	private boolean isAttached;
	/**
	 * Half-width of the random horizontal spread around enterScreenPoint used by spawnMan.
	 */
	public int enterRadius;
	public String closeSoundName;
	public String openSoundName;
	private final String myName;
	private SlidingDoor controller;
	private SlidingDoor leftController;
	private final ArrayList<LandscapeActor> myActors;
	private final TapListener myTapListener;
	private final TapListener myTapBackListener;
	/**
	 * Built once, from the host container's measured size, and shared by the day and night clips.
	 */
	private Rectangle myHitArea;
	private DisplayObject myCurrentBackMc;
	private final Point2 myTempPoint = new Point2();
	/**
	 * Must be set before a tap sound or spawnMan, since both read it without a null check.
	 */
	public Point2 enterScreenPoint;
	/**
	 * The visible front clip, day or night; it is null until the first attach and holds spawned
	 * actors.
	 */
	DisplayObjectContainer currentMc;
	private boolean myIsBusy;
	private boolean myIsOpened;
	
	private final EventListener<Event> onRoomLightSwitch = new EventListener<Event>() {
		@Override
		public void onEvent (Event event) {
			// Before attach, hostMc and currentMc may be unset, so light switches are ignored.
			if (!Door.this.isAttached) {
				return;
			}
			Door.this.reflectRoomLight();
			Door.this.doUpdateLight();
		}
	};
	
	/**
	 * Either the house clip itself or its child named after the door, when such a child exists.
	 */
	private DisplayObjectContainer hostMc;
	
	/**
	 * Registers the light listener at construction; dispose removes it. The left controller pivots
	 * on the LEFT axis so it can work as the second leaf of a pair.
	 */
	public Door(Room room, String name) {
		super(room);
		this.myName = name;
		this.controller = new SlidingDoor();
		this.leftController = new SlidingDoor();
		this.myActors = new ArrayList<LandscapeActor>();
		this.myTapListener = new TapListener();
		this.myTapBackListener = new TapListener();
		this.leftController.setPivotAxis(SlidingDoor.LEFT);
		this.myRoom.light.onSwitch.add(onRoomLightSwitch);
	}
	
	public Door(Room room) {
		this(room, "door");
	}
	
	public final Point2 getEnterScreenPoint() {
		return this.enterScreenPoint;
	}
	
	public final void setEnterScreenPoint(Point2 enterScreenPoint) {
		this.enterScreenPoint = enterScreenPoint;
	}

	
	public final DisplayObjectContainer getCurrentMc() {
		return this.currentMc;
	}
	
	public final boolean isAttached() {
		return this.isAttached;
	}
	

	
	public final SlidingDoor getController() {
		return this.controller;
	}
	

	
	public final SlidingDoor getLeftController() {
		return this.leftController;
	}
	
	@Override
	public void dispose() {
		myRoom.light.onSwitch.remove(onRoomLightSwitch);
		controller.dispose();
		leftController.dispose();
		super.dispose();
	}
	
	@Override
	public void attach() {
		this.isAttached = true;
		House house = this.myRoom.getHouse();
		DisplayObjectContainer mc = house.getMc();
		this.hostMc = mc;
		// The door's name, e.g. "door", selects a named child that holds this door's clips;
		// without one the whole house clip is searched.
		if (this.myName != null) {
			DisplayObjectContainer namedMc = (DisplayObjectContainer) mc.getChildByName(this.myName);
			if (namedMc != null) {
				this.hostMc = namedMc;
			}
		}
		
		this.reflectRoomLight();
	}
	
	@Override
	public void detach() {
		int size = this.myActors.size();

		// The loop always takes the current last actor, and each removeActor shrinks the list by
		// one, so it runs exactly once for each actor counted at the start.
		for (int i = 0; i < size; ++i) {
			LandscapeActor actor = this.myActors.get(this.myActors.size() - 1);
			if (actor.isDisposed()) {
				Log.warn("Door.dispose(), actor is disposed, actor=" + actor);
			}

			this.removeActor(actor);
			actor.dispose();
		}

		// Cleared after the actors have gone: one that leaves the door closes it, which needs it attached.
		this.isAttached = false;
		this.myTapListener.detach();
		if (this.myCurrentBackMc != null) {
			this.myTapBackListener.detach();
		}

		this.myCurrentBackMc = null;
	}
	
	
	@Override
	protected void doPlay(boolean play) {
		controller.setPlay(play);
		leftController.setPlay(play);
	}

	/**
	 * Front first, then back; doUpdateLight runs separately where needed.
	 */
	private final void reflectRoomLight() {
		boolean on = this.myRoom.light.on;
		this.updateCurrent(on);
		this.updateCurrentBack(on);
	}
	
	/**
	 * Requires a prior attach so that currentMc is set. Each part that is not a Sprite is treated
	 * as a container whose "body" gets the base tint and whose optional "glass" gets the air tint
	 * while the light is on.
	 */
	@Override
	protected void doUpdateLight() {
		boolean on = myRoom.light.on;
		DisplayObjectContainer currentMc = this.currentMc;
		if (currentMc == null) {
			throw new IllegalStateException("Required value was null.");
		}

		DisplayObject door = currentMc.getChildByName("door");
		DisplayObject doorLeft = currentMc.getChildByName("door_left");
		DisplayObject doorRight = currentMc.getChildByName("door_right");
		DisplayObject doorTop = currentMc.getChildByName("door_top");
		DisplayObject glass = null;

		// A non-interactive door part is a container holding "body" and optional "glass"
		if (door != null) {
			if (!(door instanceof Sprite)) {
				DisplayObjectContainer container = (DisplayObjectContainer) door;
				door = container.getChildByName("body");
				if (door != null) {
					glass = container.getChildByName("glass");
				}
			}
			if (door == null) {
				throw new IllegalStateException("Required value was null.");
			}
			door.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(on ? myAirCt : myCt);
			}
		}

		// The host's "door_frame" takes precedence over the clip's own "frame".
		Sprite frame = (Sprite) this.hostMc.getChildByName("door_frame");
		if (frame == null) {
			frame = (Sprite) currentMc.getChildByName("frame");
		}
		if (frame != null) {
			frame.setInteractive(false);
		}

		if (doorLeft != null) {
			if (!(doorLeft instanceof Sprite)) {
				DisplayObjectContainer container = (DisplayObjectContainer) doorLeft;
				doorLeft = container.getChildByName("body");
				if (doorLeft != null) {
					glass = container.getChildByName("glass");
				}
			} else {
				// Resets glass so that the previous part's glass is not tinted again.
				glass = null;
			}
			if (doorLeft == null) {
				// Returning here also skips the right, top, frame and back tints.
				Log.warn("Door, body is null");
				return;
			}
			doorLeft.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(on ? myAirCt : myCt);
			}
		}

		if (doorRight != null) {
			if (!(doorRight instanceof Sprite)) {
				DisplayObjectContainer container = (DisplayObjectContainer) doorRight;
				doorRight = container.getChildByName("body");
				if (doorRight != null) {
					glass = container.getChildByName("glass");
				}
			} else {
				glass = null;
			}
			if (doorRight == null) {
				throw new IllegalStateException("Required value was null.");
			}
			doorRight.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(on ? myAirCt : myCt);
			}
		}

		if (doorTop != null) {
			if (!(doorTop instanceof Sprite)) {
				DisplayObjectContainer container = (DisplayObjectContainer) doorTop;
				doorTop = container.getChildByName("body");
				if (doorTop != null) {
					glass = container.getChildByName("glass");
				}
			} else {
				glass = null;
			}
			if (doorTop == null) {
				throw new IllegalStateException("Required value was null.");
			}
			doorTop.setColorTransform(myCt);
			if (glass != null) {
				glass.setColorTransform(on ? myAirCt : myCt);
			}
		}

		if (frame != null) {
			frame.setColorTransform(myCt);
		}

		DisplayObject myCurrentBackMc = this.myCurrentBackMc;
		if (myCurrentBackMc != null) {
			myCurrentBackMc.setColorTransform(on ? myAirCt : myCt);
		}
	}
	
	private final void updateCurrent(boolean lightOn) {
		// "door_day" is required; "door_night" is optional, and without it the day clip is used
		// whatever the light.
		DisplayObjectContainer dayMc = (DisplayObjectContainer) this.hostMc.getChildByName("door_day");
		if (dayMc == null) {
			throw new IllegalStateException("Required value was null.");
		}

		DisplayObjectContainer nightMc = (DisplayObjectContainer) this.hostMc.getChildByName("door_night");
		DisplayObjectContainer mc = dayMc;
		if (nightMc != null) {
			dayMc.setVisible(!lightOn);
			nightMc.setVisible(lightOn);
			if (lightOn) {
				mc = nightMc;
			}
		}

		// Nothing is rebound when the chosen clip is already current.
		if (this.currentMc != null) {
			if (this.currentMc == mc) {
				return;
			}
		}

		if (this.myTapListener.isAttached()) {
			this.myTapListener.detach();
		}

		currentMc = mc;
		if (this.myHitArea == null) {
			Point2 size = new Point2();
			// Measured on the first switch only; its origin is 0,0 in the clip's own space.
			BoxBounds.measurer.measure(this.hostMc, size);
			this.myHitArea = new Rectangle(0.0F, 0.0F, size.getX(), size.getY());
		}
		mc.setHitRect(this.myHitArea);

		mc.setInteractive(true);
		// The tap listener moves to the new clip, and updateDoors binds the controllers to its
		// parts with the current open state.
		this.myTapListener.attach(mc, this.onTap);
		this.updateDoors();
	}

	private final void updateCurrentBack(boolean lightOn) {
		DisplayObjectContainer houseMc = myRoom.getHouse().getMc();
		String name = myName;
		if (name == null) {
			name = "door";
		}
		
		// With the default name these are "door_back" and "door_back_night"; both must exist.
		DisplayObjectContainer backDay = (DisplayObjectContainer) houseMc.getChildByName(name + "_back");
		if (backDay == null) {
			throw new IllegalStateException("door back not found, myName=" + myName);
		}

		DisplayObjectContainer backNight = (DisplayObjectContainer) houseMc.getChildByName(name + "_back_night");
		if (backNight == null) {
			throw new IllegalStateException("Required value was null.");
		}
		
		backDay.setVisible(!lightOn);
		backNight.setVisible(lightOn);
		
		DisplayObjectContainer dob = lightOn ? backNight : backDay;
		if (myCurrentBackMc == dob) return;
		
		if (myCurrentBackMc != null) {
			myTapBackListener.detach();
		}

		myCurrentBackMc = dob;
		dob.setInteractive(true);
		myTapBackListener.attach(dob, onTap);
	}
	
	public final void setBusy(boolean value) {
		// While busy, taps are ignored; spawnMan sets this flag.
		if (this.myIsBusy == value) {
			return;
		} else {
			this.myIsBusy = value;
		}
	}
	
	public final boolean isBusy() {
		return this.myIsBusy;
	}
	
	public final boolean isOpened() {
		return this.myIsOpened;
	}
	
	public final void setOpened(boolean isOpen) {
		// A disposed door ignores the call, but a live door that is detached throws.
		if (this.myIsDisposed) {
			return;
		} else if (!this.isAttached) {
			throw new RuntimeException("Door is not attached");
		} else if (this.myIsOpened == isOpen) {
			return;
		} else {
			this.myIsOpened = isOpen;
			this.updateDoors();
		}
	}
	
	private final void updateDoors() {
		DisplayObject doorMc = this.currentMc.getChildByName("door");
		DisplayObject doorLeft = this.currentMc.getChildByName("door_left");
		DisplayObject doorRight = this.currentMc.getChildByName("door_right");

		// "door_right" takes precedence over "door" for the main controller, while "door_left"
		// always drives the left controller.
		DisplayObject doorDob = doorMc;
		if (doorRight != null) {
			doorDob = doorRight;
		}

		if (doorDob != null) {
			controller.setDob(doorDob);
			if (myIsOpened) {
				controller.open();
			} else {
				controller.close();
			}
		}

		if (doorLeft != null) {
			leftController.setDob(doorLeft);
			if (myIsOpened) {
				leftController.open();
			} else {
				leftController.close();
			}
		}

	}
	
	private final TapListener.TapHandler onTap = new TapListener.TapHandler() {
		@Override
		public final void handle(PointerEvent e) {
			if (Door.this.myIsBusy) {
				return;
			}

			// Taps toggle the state, and the sound played matches the new state.
			boolean opened = !Door.this.myIsOpened;

			Door.this.setOpened(opened);
			Door.this.makeTapSound(opened);
		}
	};

	private final void makeTapSound(boolean opened) {
		YoStage yostage = myRoom.getHouse().getLandscapePart().getYostage();
		if (yostage == null) {
			throw new IllegalStateException("Required value was null.");
		}

		SoundPool soundPool = yostage.getSoundPool();
		if (soundPool != null) {
			String closeSoundName = this.closeSoundName;
			String soundName = (opened) ? openSoundName : closeSoundName;
			// Sounds are looked up under the "yolib/" prefix, for example with openSoundName when
			// opening.
			SoundPool.Sound soundPlay = soundPool.getSound("yolib/" + soundName);
			
			float enterPointX = enterScreenPoint.getX();
			// pan follows the door position across the landscape view, clamped to [-1, 1]
			soundPlay.pan = RangesKt.coerceAtMost(1.0F, RangesKt.coerceAtLeast(-1.0F, enterPointX / myRoom.getHouse().getLandscapeView().getWidth() * 2 - 1));
			// Clamping a constant 0.4 leaves the volume at 0.4.
			soundPlay.volume = RangesKt.coerceAtMost(1.0F, RangesKt.coerceAtLeast(0.0F, 0.4F));
			
			soundPlay.play();
		}
	}
	
	public final void spawnMan(Man man) {
		StreetLife streetLife = man.getStreetLife();
		LandscapeActor actor = man;
		// The man leaves the street before he is placed inside the door.
		if (streetLife.isChild(actor)) {
			man.getStreetLife().removeActor(actor);
		}

		man.setOutside(false);
		man.getManBody().selectArmature("Front");
		Point2 tempPoint = this.myTempPoint;
		// Math.random() is in [0, 1), so with enterRadius 10 the offset falls in (-10, 10].
		tempPoint.setX((float) ((double) this.enterScreenPoint.getX() + (double) (this.enterRadius * 2) * (0.5D - Math.random())));
		tempPoint.setY(this.enterScreenPoint.getY());
		// Converts the point from street content space to screen space and then into currentMc
		// space, so the man lands at the same screen spot.
		Point2 globalPoint = man.getStreetLife().getContentContainer().localToGlobal(tempPoint);
		Point2 localPoint = this.currentMc.globalToLocal(globalPoint);
		man.setWorldX(localPoint.getX());
		man.setWorldY(localPoint.getY());
		// The door becomes busy here, so taps cannot toggle it while the man is inside.
		this.addActor(actor);
		man.setDirection(4);
		this.setBusy(true);
		man.setBigThreat(true);
	}
	
	public final void addActor(LandscapeActor actor) {
		DisplayObjectContainer currentMc = this.currentMc;
		// Index 0 places the actor beneath the door parts already in the clip.
		currentMc.addChildAt(actor, 0);
		this.myActors.add(actor);
	}
	
	public final void removeActor(LandscapeActor actor) {
		// Detaches the actor from whatever its parent is, which might not be currentMc.
		DisplayObjectContainer parent = actor.parent;
		if (parent != null) {
			parent.removeChild(actor);
		}

		this.myActors.remove(actor);
	}
}
