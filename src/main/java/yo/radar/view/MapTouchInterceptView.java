/*
 * Detects taps on map tiles while letting every touch pass through to the children. On ACTION_DOWN
 * the externally supplied tileHitTest decides whether the touch starts on a tile, and if it does,
 * the start point is remembered. A move beyond the system touch slop on either axis cancels that
 * candidate, and ACTION_UP on a live candidate dispatches the event on tileClicked. tileHit and
 * touchOrigin are the state shared between these steps, and resetInterception clears both.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;

import rs.lib.display.Point2;
import rs.lib.core.event.Signal;
import rs.weather.radar.logging.Logger;

/**
 * Watches touches over the map to detect tile clicks without consuming the events.
 */
public final class MapTouchInterceptView extends FrameLayout {

	public static final class Companion {
		private Companion() {
		}
	}

	public static final Companion Companion = new Companion();

	/**
	 * Set from the hit test on ACTION_DOWN; ACTION_UP and ACTION_MOVE act only while it is true.
	 */
	private boolean tileHit;
	private Point2 touchOrigin;
	/**
	 * Scaled touch slop in pixels for this display, read once during construction.
	 */
	private int touchSlop;

	public Function1<? super MotionEvent, Boolean> tileHitTest;

	public Signal<MotionEvent> tileClicked;

	public MapTouchInterceptView(Context context) {
		super(context);
		tileClicked = new Signal<MotionEvent>();
		initTouchSlop();
	}

	public MapTouchInterceptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tileClicked = new Signal<MotionEvent>();
		initTouchSlop();
	}

	public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		tileClicked = new Signal<MotionEvent>();
		initTouchSlop();
	}

	private void initTouchSlop() {
		ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
		touchSlop = viewConfiguration.getScaledTouchSlop();
	}

	/**
	 * Only observes: every path returns false, so children still receive the whole gesture.
	 * getAction() is not masked, so pointer actions match none of the cases below.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Function1<? super MotionEvent, Boolean> hitTest = tileHitTest;
				if(hitTest != null) {
					Boolean hit = hitTest.invoke(ev);
					// The assignment inside the condition stores the hit result in tileHit only
					// when it is non-null; a true result also records the touch origin for the
					// slop check.
					if(hit != null && (this.tileHit = hit)) {
						this.touchOrigin = new Point2(ev.getX(), ev.getY());
						Logger.logDebug("YoRadar::MapTouchInterceptView", "onInterceptTouchEvent: tile hit");
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if(!this.tileHit) {
					return false;
				}

				Logger.logDebug("YoRadar::MapTouchInterceptView", "onTouch: tile click performed");
				this.tileClicked.dispatch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if(!this.tileHit) {
					return false;
				}

				Point2 origin = this.touchOrigin;
				// touchOrigin is set in the same step that makes tileHit true and is cleared
				// together with it in resetInterception, so a null here means the two fields went
				// out of step.
				if(origin == null) {
					throw new IllegalStateException("Required value was null.");
				}

				// Example with a slop of 16: origin (100, 100) and a move to (110, 105) give dx 10
				// and dy 5, so the click survives; a move to (120, 100) gives dx 20 and cancels
				// it.
				float dx = Math.abs(ev.getX() - origin.getX());
				float dy = Math.abs(ev.getY() - origin.getY());
				// Still within the touch slop of where the gesture began: the tile click stays
				// possible.
				if(dx < (float)this.touchSlop && dy < (float)this.touchSlop) {
					return false;
				}

				Logger.logDebug("YoRadar::MapTouchInterceptView", "onTouch: tile touch cancel");
				this.resetInterception();
				break;
		}

		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.tileClicked.removeAll();
	}

	private void resetInterception() {
		Logger.logDebug("YoRadar::MapTouchInterceptView", "resetInterceptionStatus");
		this.tileHit = false;
		this.touchOrigin = null;
	}
}
