/*
 * Fakes a flat door swinging on a vertical hinge by scaling a display object horizontally by 1 −
 * angle/90, so 0° shows it face-on, 90° flattens it and 180° mirrors it. open and close only set a
 * target angle and start a 33 ms timer, and each timer event runs tick, which moves myAngle toward
 * the target at 540° per second and calls update to rebuild the custom transform. Nothing is drawn
 * until an object is given through the constructor or setDob.
 */
package yo.lib.gl.town.house;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.gl.box.BoxBounds;
import rs.lib.gl.box.DisplayUtil;
import rs.lib.math.MatrixUtil;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.IdentityMatrix;
import rs.lib.display.Point2;
import rs.lib.core.time.Timer;

/**
 * box horizontal flat sliding door
 */
public final class SlidingDoor {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final Companion Companion = new Companion(null);

	/**
	 * Package-private so the MyDobReference classes can read and write it; null until an object is
	 * selected.
	 */
	DisplayObject myDob;
	/**
	 * Measured at selection; reused to restore the object's size when it is replaced and to place
	 * a right-side hinge.
	 */
	private final Point2 mySize;
	/**
	 * The object's x and y at selection; update translates to it, and selectDob puts it back when
	 * the object is replaced.
	 */
	private Point2 myLocation;
	private float myTargetAngle;
	private float myAngle;
	private float mySpeedAnglePerSecond;
	private float minAngle;
	private float maxAngle;
	private int pivotAxis;
	private final EventListener<Event> tick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			SlidingDoor.this.tick();
		}
	};
	private final Timer myTimer;

	public SlidingDoor(DisplayObject dob) {
		this.mySpeedAnglePerSecond = 540.0F;
		this.mySize = new Point2();
		this.maxAngle = 180.0F;
		this.pivotAxis = LEFT;
		if(dob != null) {
			this.selectDob(dob);
		}

		// 33 ms period; tick scales its step by the timer's delta, so the swing speed doesn't hang
		// on the period.
		Timer timer = new Timer((long) 33.333332F);
		this.myTimer = timer;
		timer.getEventDispatcher().add(this.tick);
	}

	/**
	 * Bit 1 of mask swaps dob for null, which is how the no-argument constructor makes a door with
	 * no object yet.
	 */
	public SlidingDoor(DisplayObject dob, int mask, DefaultConstructorMarker marker) {
		this((mask & 1) != 0 ? null : dob);
	}

	public final float getMinAngle() {
		return this.minAngle;
	}
	/**
	 * A new limit only redraws at the current angle; myAngle is not clamped and the limit takes
	 * effect on the next open or close.
	 */
	public final void setMinAngle(float value) {
		if(this.minAngle == value) {
			return;
		}
		else {
			this.minAngle = value;
			this.update();
		}
	}
	public final float getMaxAngle() {
		return this.maxAngle;
	}

	public final void setMaxAngle(float value) {
		if(this.maxAngle == value) {
			return;
		}
		else {
			this.maxAngle = value;
			this.update();
		}
	}

	public final int getPivotAxis() {
		return this.pivotAxis;
	}

	public final void setPivotAxis(int value) {
		if(this.pivotAxis == value) {
			return;
		}
		else {
			this.pivotAxis = value;
			this.update();
		}
	}

	/**
	 * The listener is removed before stopping, so no tick reaches this door afterwards.
	 */
	public final void dispose() {
		this.myTimer.getEventDispatcher().remove(this.tick);
		this.myTimer.stop();
	}

	/**
	 * Throws on null; passing the current object again does nothing, otherwise the object is
	 * swapped and redrawn at the current angle.
	 */
	public final void setDob(DisplayObject value) {

		Intrinsics.checkParameterIsNotNull(value, "value");
		if(this.myDob != null && this.myDob == value) {

		}
		else {

			this.selectDob(value);
			this.update();
		}
	}

	private final void selectDob(DisplayObject value) {

		if(this.myDob != null && this.myDob == value) {

		}
		else {

			if(this.myDob != null) {

				// restore the previous object's position and size
				DisplayObject oldDob = this.myDob;
				if(oldDob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				Point2 oldLocation = this.myLocation;
				if(oldLocation == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				oldDob.setX(oldLocation.getX());
				oldDob = this.myDob;
				if(oldDob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				oldLocation = this.myLocation;
				if(oldLocation == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				oldDob.setY(oldLocation.getY());
				oldDob = this.myDob;
				if(oldDob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				DisplayUtil.setSize(oldDob, this.mySize.getX(), this.mySize.getY());
			}

			// mySize still held the old object's size for the restore above and is overwritten by
			// the measurement below, so this order matters.
			this.myDob = value;
			DisplayObject dob = this.myDob;
			dob.setCustomTransform(IdentityMatrix.INSTANCE.create());
			Point2 location = new Point2(dob.getX(), dob.getY());
			this.myLocation = location;
			BoxBounds.measurer.measure(dob, this.mySize);
		}
	}

	public final void setPlay(boolean value) {
		this.myTimer.setEnabled(value);
	}

	public final void open() {
		// At or past maxAngle the target is still updated, so a timer already running heads back
		// to maxAngle, but an idle one isn't started.
		if(this.myAngle >= this.maxAngle) {
			this.myTargetAngle = this.maxAngle;
			return;
		}
		else {
			this.myTargetAngle = this.maxAngle;
			this.myTimer.start();
		}
	}

	public final void close() {
		if(this.myAngle <= this.minAngle) {
			this.myTargetAngle = this.minAngle;
			return;
		}
		else {
			this.myTargetAngle = this.minAngle;
			this.myTimer.start();
		}
	}

	public final boolean isOpen() {
		return this.myAngle > this.minAngle;
	}

	private final void update() {
		if(this.myDob == null) {
			return;
		}
		else {
			DisplayObject dob = this.myDob;
			if(dob == null) {
				Intrinsics.throwUninitializedPropertyAccessException("myDob");
			}

			// The matrix is rebuilt from identity on every call, so nothing builds up across
			// ticks; for example 45° scales x by 0.5 and 135° by −0.5.
			float[] transform = dob.getCustomTransform();
			if(this.pivotAxis == LEFT) {
				MatrixUtil.setIdentity(transform);
				MatrixUtil.translate(transform, 0.0F, 0.0F);
				// horizontal scale goes from 1 at 0 degrees to -1 at 180 degrees
				MatrixUtil.scale(transform, -((this.myAngle - 90.0F) / 90.0F), 1.0F);
				Point2 location = this.myLocation;
				if(location == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				float x = location.getX();
				dob = this.myDob;
				if(dob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				float translateX = x - dob.getPivotX();
				dob = this.myDob;
				if(dob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				float pivotY = dob.getPivotY();
				location = this.myLocation;
				if(location == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				MatrixUtil.translate(transform, translateX, location.getY() - pivotY);
			}
			else if(this.pivotAxis == RIGHT) {
				MatrixUtil.setIdentity(transform);
				MatrixUtil.translate(transform, -this.mySize.getX(), 0.0F);
				// horizontal scale goes from 1 at 0 degrees to -1 at 180 degrees
				MatrixUtil.scale(transform, -((this.myAngle - 90.0F) / 90.0F), 1.0F);
				Point2 location = this.myLocation;
				if(location == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				float x = location.getX() + this.mySize.getX();
				dob = this.myDob;
				if(dob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				float translateX = x - dob.getPivotX();
				dob = this.myDob;
				if(dob == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myDob");
				}

				float pivotY = dob.getPivotY();
				location = this.myLocation;
				if(location == null) {
					Intrinsics.throwUninitializedPropertyAccessException("myLocation");
				}

				MatrixUtil.translate(transform, translateX, location.getY() - pivotY);
			}

			dob = this.myDob;
			if(dob == null) {
				Intrinsics.throwUninitializedPropertyAccessException("myDob");
			}

			// The matrix was edited in place through the array from getCustomTransform, so the
			// object is told only once every step is done.
			dob.customTransformUpdated();
		}
	}

	/**
	 * With a delta of 33 ms the step is 540 × 33 / 1000 = 17.82°; from 170° toward 180° the new
	 * 187.82° overshoots, so the angle snaps to 180° and the timer stops.
	 */
	public final void tick() {

		long delta = this.myTimer.getDelta();
		float step = this.mySpeedAnglePerSecond * (float)delta / (float) 1000;
		if(this.myTargetAngle > this.myAngle) {
			float newAngle = this.myAngle + step;
			this.myAngle += step;
			if(newAngle > this.myTargetAngle) {
				this.myTimer.stop();
				this.myAngle = this.myTargetAngle;
			}
		}
		else if(this.myTargetAngle < this.myAngle) {
			float newAngle = this.myAngle - step;
			this.myAngle -= step;
			if(newAngle < this.myTargetAngle) {
				this.myTimer.stop();
				this.myAngle = this.myTargetAngle;
			}
		}
		else {
			this.myTimer.stop();
		}

		this.update();
	}

	public SlidingDoor() {
		this(null, 1, null);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
