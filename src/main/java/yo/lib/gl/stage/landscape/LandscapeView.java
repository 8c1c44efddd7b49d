/*
 * Fits a landscape's land part into the viewport, lays the sky model out above the land's horizon,
 * and keeps both in step with user zoom and pan, animated transforms and parallax tilt. doLayout
 * rebuilds a default transform from the viewport, the stage width, the parallax radius and the
 * manifest pivot. It then uses either that transform or a user transform copied from it or from
 * orientation info, places the land, sizes the sky, and records the full size, which fires
 * onResize. Zoom, pan, pan ratio and assignTransform all write into the user transform, clamp it
 * with fitPan and re-place the land through doReflectTransform. Parallax angles become
 * landParallaxVector, which projectShiftAtDistance scales by a focal-length factor before the
 * shift is pushed down the part tree.
 */
package yo.lib.gl.stage.landscape;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import rs.lib.DeviceProfile;
import rs.lib.core.event.Signal;
import rs.lib.core.ErrorReporter;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;
import rs.lib.geom.Size;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * Landscape view scales and translates the land to fit the viewport,
 * lays out the sky above it and applies parallax shifts.
 */
public class LandscapeView extends LandscapePart {
	/**
	 * Fixed at construction and never null; it supplies the landscape info for orientation
	 * transforms and pivots, and the manifest horizon level for sun sampling.
	 */
	private final LandscapeViewInfo info;

    /**
     * Fired with a null event by setSize, and only when the width or the height actually changes.
     */
    public Signal<Event> onResize = new Signal<Event>();

	/**
	 * Dispatched at the end of each reflectParallax() call.
	 */
	public Signal<Event> onParallaxChange = new Signal<Event>();

	/**
	 * Created lazily and recomputed by every doLayout once the land size is known;
	 * requestUserTransform copies it, so user transforms cannot exist before the first full
	 * layout.
	 */
	public LandscapeTransform defaultTransform;

	/**
	 * Stays null until setParallaxRotation runs; while it is null, projectShiftAtDistance returns
	 * a zero shift.
	 */
	private Point2 landParallaxVector;

	/**
	 * When non-null it overrides defaultTransform. It is dropped on each orientation change and
	 * re-seeded from the orientation info unless appRole is 4.
	 */
	private LandscapeTransform myUserTransform;

	public LandPart land;

	/**
	 * When false, the land is scaled to cover the whole viewport and no sky layout is done.
	 */
	private boolean myWantSky = true;
	public ClassicSkyPart skyPart;
	private SkyLine skyLine;
	/**
	 * Starting at NaN makes the first setSize always dispatch onResize, because NaN never compares
	 * equal to the new value.
	 */
	private float myWidth = Float.NaN;
	private float myHeight = Float.NaN;

	/**
	 * Multiplies values given in source pixels (parallax radius, pivot, undisclosed size, horizon
	 * level) to turn them into land-local pixels.
	 */
	private float vectorScale = 4f / 3f;
	/**
	 * pixels per meter
	 */
	private float pixelsPerMeter = 1;

	/**
	 * defines amount of parallax in default transform
	 * in source landscape pixels.
	 */
	private final Point2 landParallaxRadiusVector = new Point2(40f, 10f);

	/**
	 * Only stored and returned here.
	 */
	private boolean isReadyToTransform = true;

	/**
	 * horizontal position of land in case land is wider than viewport
	 * 0 means the land left border is shown
	 * 1 means the land right border is shown
	 * NaN means the ratio is not set.
	 */
	private float myXPanRatio = Float.NaN;

	/**
	 * parallax model focal length.
	 */
	private float myParallaxFocalLength = 1;

	/**
	 * parallax model land distance.
	 */
	private float myParallaxDistanceToLand = 500;


	/**
	 * Snapshots taken by animateTransform; onStageTick interpolates between them. They are reused
	 * rather than reallocated on each animation.
	 */
	private LandscapeTransform myStartAnimationTransform = new LandscapeTransform();
	private LandscapeTransform myEndAnimationTransform = new LandscapeTransform();
	/**
	 * True from animateTransform until finishTransformAnimation. Zoom, pan, orientation change and
	 * detach cancel the animation first, so the tick listener cannot overwrite their result.
	 */
	private boolean myIsTransformAnimating;
	private TimeInterpolator myTransformInterpolator = new AccelerateDecelerateInterpolator();
	/**
	 * [0,1]
	 */
	private float myTransformAnimationPhase;
	/**
	 * Phase gained per millisecond of ticker time; at 0.001 a full animation takes 1000 ms.
	 * animateTransform overwrites it.
	 */
	private float myTransformAnimationSpeed = 0.001f;


	/**
	 * Created and added once, on the first doAfterAttach.
	 */
	private SunGlowBoxPart mySunGlowPart;

	/**
	 * 0 means no orientation yet; doLayout sets 1 for portrait or 2 otherwise. Resetting it to 0
	 * forces the next layout down the orientation-change path.
	 */
	private int myOrientation;


	/**
	 * Shared result of projectShiftAtDistance: every caller gets this same instance, which the
	 * next call overwrites.
	 */
	private final Point2 myParallaxProjectResult = new Point2();
	/**
	 * Scratch point used by the sun sampling methods; its content is valid only until the next of
	 * those calls.
	 */
	protected Point2 myTempPoint = new Point2();

	/**
	 * Only stored and returned here.
	 */
	private boolean myOwnParallaxAnimation;


	/**
	 * Registered by animateTransform. Each tick advances the phase by deltaMs times speed, eases
	 * it, and writes the interpolated scale and pan into the user transform. For example, scale
	 * going from 1 to 2 with a phase of 0.5 eases to 0.5 and gives a scale of 1.5.
	 */
	private final EventListener<Event> onStageTick = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            // A tick can still arrive after disposal, so nothing is touched then.
            if (isDisposed) return;
            long deltaTime = getStageModel().ticker.deltaMs;
            float phase = myTransformAnimationPhase + deltaTime * myTransformAnimationSpeed;
            // Past the end, the listener is removed, but this tick still applies phase 1, so the
            // end transform is reached exactly.
            if (phase > 1) {
                phase = 1;
                finishTransformAnimation();
            }
            myTransformAnimationPhase = phase;
            float delta = myTransformInterpolator.getInterpolation(phase);
            LandscapeTransform transform = requestUserTransform();
            transform.scale = myStartAnimationTransform.scale + delta * (myEndAnimationTransform.scale - myStartAnimationTransform.scale);
            transform.pan.setX(myStartAnimationTransform.pan.getX() + delta * (myEndAnimationTransform.pan.getX() - myStartAnimationTransform.pan.getX()));
            transform.pan.setY(myStartAnimationTransform.pan.getY() + delta * (myEndAnimationTransform.pan.getY() - myStartAnimationTransform.pan.getY()));
            // No fitPan here: the end transform is applied as given.
            doReflectTransform();
        }
    };

    public LandscapeView(Landscape landscape) {
        // Mask 2 selects the landscape's default view info in the four-argument constructor.
        this(landscape, null, 2, null);
    }

    public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, null);
        Intrinsics.checkParameterIsNotNull(landscape, "landscape");
        Intrinsics.checkParameterIsNotNull(info, "info");
        this.info = info;
    }

    /**
     * When bit 2 of mask is set, the landscape's default view info is used instead of info.
     */
    public LandscapeView(Landscape landscape, LandscapeViewInfo info, int mask, DefaultConstructorMarker marker) {
        // The second bit of the mask decides the info; with it set, the passed info is ignored and
        // may be null.
        this(landscape, (mask & 2) != 0 ? defaultViewInfo(landscape) : info);
    }

    /**
     * Throws IllegalStateException if the landscape info or its default view is null.
     */
    private static LandscapeViewInfo defaultViewInfo(Landscape landscape) {
        LandscapeInfo landscapeInfo = landscape.info;
        Intrinsics.checkExpressionValueIsNotNull(landscapeInfo, "landscape.info");
        LandscapeViewInfo viewInfo = landscapeInfo.getDefaultView();
        Intrinsics.checkExpressionValueIsNotNull(viewInfo, "landscape.info.defaultView");
        return viewInfo;
    }

    @Override
    public LandscapeView getView() {
        return this;
    }

    public final LandscapeViewInfo getInfo() {
        return info;
    }

    public final float getWidth() {
        return myWidth;
    }

    /**
     * Goes through setSize, so a change fires onResize.
     */
    public final void setWidth(float value) {
        setSize(value, myHeight);
    }

    public final float getHeight() {
        return myHeight;
    }

    public final void setHeight(float value) {
        setSize(myWidth, value);
    }

    public final SkyLine getSkyLine() {
        return skyLine;
    }

    public final void setSkyLine(SkyLine skyLine) {
        this.skyLine = skyLine;
    }

    protected final float getMyWidth() {
        return myWidth;
    }

    /**
     * Writes the field directly, with no onResize.
     */
    protected final void setMyWidth(float value) {
        myWidth = value;
    }

    protected final float getMyHeight() {
        return myHeight;
    }

    protected final void setMyHeight(float value) {
        myHeight = value;
    }

    @Override
    public float getVectorScale() {
        return vectorScale;
    }

    public void setVectorScale(float value) {
        vectorScale = value;
    }

    public final float getPixelsPerMeter() {
        return pixelsPerMeter;
    }

    public final void setPixelsPerMeter(float value) {
        pixelsPerMeter = value;
    }

    /**
     * Returns the live point; changing it directly skips the invalidate that
     * setLandParallaxRadiusVector performs.
     */
    public final Point2 getLandParallaxRadiusVector() {
        return landParallaxRadiusVector;
    }

    public final boolean isReadyToTransform() {
        return isReadyToTransform;
    }

    public final void setReadyToTransform(boolean value) {
        isReadyToTransform = value;
    }

    public final Point2 getLandParallaxVector() {
        return landParallaxVector;
    }

    @Override
    protected void doAttachDob() {
        // The new container serves as dob, created dob and content container, so child parts
        // attach inside it. It joins the parent's container only when both the parent and that
        // container exist.
        DisplayObjectContainer dob = new DisplayObjectContainer();
        dob.name = "landscape.view";
        super.dob = dob;
        super.myCreatedDob = dob;
        this.myContentContainer = dob;
        LandscapePart parent = this.parent;
        if (parent == null) return;
        DisplayObjectContainer parentContainer = parent.getContentContainer();
        if (parentContainer == null) return;
        parentContainer.addChild(dob);
    }

	@Override
	protected void doAfterAttach() {
		if (mySunGlowPart == null) {
			SunGlowBoxPart p;
            add(p = new SunGlowBoxPart());
			mySunGlowPart = p;
		}
		myOrientation = 0;
        layout();
	}
	
	@Override
	protected void doDetach() {
		// Cancelling first removes the tick listener, so no animation step runs against a detached
		// view.
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		DisplayObjectContainer dob = this.myContentContainer;
		if (dob != null) {
			LandscapePart parent = this.parent;
			if (parent != null) {
				DisplayObjectContainer parentContainer = parent.getContentContainer();
				if (parentContainer != null) parentContainer.removeChild(dob);
			}
			this.myContentContainer = null;
		}
		this.dob = null;
	}

	@Override
	protected void doLayout() {
		Landscape landscape = getMyLandscape();
		int w = landscape.getViewportWidth();
        int h = landscape.getViewportHeight();

		if( !landscape.isContentVisible() || landscape.getHost() == null || w == -1 || h == -1) return;

        SkyModel skyModel = getSkyModel();
        // Sky scale follows screen density: 160 dpi gives 0.8 and 320 dpi gives 1.6. getSkyModel
        // throws here if no sky part is present.
        skyModel.setScale(DeviceProfile.dpi / 160f * 0.8f);

		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		int landWidth = land.getWidth();
		int landHeight = land.getHeight();

        YoStageModel stageModel = getStageModel();
		// Portrait (width less than height) is 1; square or landscape is 2.
		int orientation = w < h ? 1 : 2;
		boolean needInvalidate = myOrientation != orientation;
		if (needInvalidate) {
			if (myIsTransformAnimating) {
				cancelTransformAnimation();
			}
			myUserTransform = null;
            // With appRole 4, no orientation transform is read, so the default transform is used.
            if (stageModel.appRole != 4) {
                //read transform from info
                LandscapeTransform transform = info.getLandscapeInfo().getOrientationInfo(orientation).transform;
                if (transform != null) {
                    myUserTransform = new LandscapeTransform(transform);
                }
            }

			myOrientation = orientation;
		}

        // While the land size is unknown, the view just takes the viewport size and the sky still
        // gets laid out.
        if( landWidth == -1 || landHeight == -1) {
            if (wantSky()) {
                doLayoutSky();
            }
			if (myWidth != w || myHeight != h) setSize(w, h);
			deepReflectParallax(this);
			return;
		}

		// Recomputed even when a user transform exists, so later requestUserTransform calls copy
		// an up-to-date default.
		LandscapeTransform transform = layoutDefaultTransform(orientation);

		LandscapeTransform useTransform = myUserTransform != null ? myUserTransform : transform;
		float earthSkyLevel = land.getSkyHorizonLevel(); //in local pixels
		float scale = useTransform.scale;

		// set the fixed pan for land in xPanRatio mode
		if (!Float.isNaN(myXPanRatio)) {
			// Ratio mode overrides the user pan X. With radius 100, ratio 0 gives pan 100, which
			// puts the land's left edge at x 0; ratio 1 gives -100 and shows the right edge.
			transform = requestUserTransform();
			float xPanRadius = computeXPanRadius(scale);
			float deltaX = (0.5f - myXPanRatio) * xPanRadius;
			transform.pan.setX(2 * deltaX);
            fitPan(transform);
            useTransform = transform;
		}

		land.setScale(scale);
		// The land is centred horizontally and bottom-aligned, then offset by the pan. For
		// example, with w=1000, landWidth=2000 and scale 0.6, x = 500 - 600 + pan.x = pan.x - 100.
		land.setX((int) (w / 2f - landWidth * scale / 2f + useTransform.pan.getX()));
		land.setY((int) (h - landHeight * scale + useTransform.pan.getY()));

		int fullHeight;
		if (wantSky()) {
            doLayoutSky();
			// Full height is the land below its horizon plus the sky model height in pixels. For
			// example, with landHeight 1000, scale 0.5 and horizon 300, that is 500 - 150 = 350
			// plus the sky height.
			int skyPixels = (int) (earthSkyLevel * scale);
			float a = landHeight * scale - skyPixels;
			a += skyModel.getHeight() * skyModel.getScale();
			fullHeight = (int) a;
        } else {
			fullHeight = (int)(landHeight * scale);
		}
		land.setFullHeight(fullHeight);

		int fullWidth = (int) (landWidth * scale);
		boolean changed = myWidth != fullWidth || myHeight != fullHeight;
		// Width is the scaled land width, not the viewport width.
		if (changed) setSize(fullWidth, fullHeight);
		deepReflectParallax(this);
	}

	/**
	 * Throws NullPointerException when the sky part, its sky view or the model is missing.
	 */
	public final SkyModel getSkyModel() {
		ClassicSkyPart skyPart = this.skyPart;
		if (skyPart != null) {
			ClassicSky classicSky = skyPart.getSkyView();
			if (classicSky != null) {
				SkyModel model = classicSky.getModel();
				if (model != null) return model;
			}
		}
		throw new NullPointerException();
	}

	@Override
	protected void doReflectParallax() {
		// The view container is shifted by the projected parallax at this part's distance,
		// multiplied by the land scale so that the shift matches land pixels.
		if (getMyLandscape().getLand() == null) return;
		float distance = requestDobParallaxDistance();
		LandPart land = getMyLandscape().getLand();
		Intrinsics.checkExpressionValueIsNotNull(land, "myLandscape.land");
		float scale = land.getScale();
		Point2 shift = projectShiftAtDistance(distance);
		shift.setX(shift.getX() * scale);
		shift.setY(shift.getY() * scale);
		DisplayObject dob = this.dob;
		if (dob == null) throw new IllegalStateException("Required value was null.");
		dob.setX(shift.getX());
		dob.setY(shift.getY());
	}

	/**
	 * layout Sky model rect and adjust ClassicSky view to it
	 */
	protected void doLayoutSky() {
		int viewportWidth = getMyLandscape().getViewportWidth();
		int viewportHeight = getMyLandscape().getViewportHeight();
		float w = viewportWidth;
		float h = viewportHeight;

		SkyModel skyModel = getSkyModel();
		float offsetY = 0;
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		boolean landReady = land.getWidth() != -1 && land.getHeight() != -1;
		if (landReady) {
			float landScale = land.getScale();
			float fh = land.getSkyHorizonLevel() * landScale;
			h = (int)(land.getY() + fh);
			float parallaxShift = landParallaxRadiusVector.getY() * getVectorScale() * landScale;
			if (getYostage().isParallaxEnabled()) {
				if (getMyLandscape() instanceof PhotoLandscape) {
					offsetY -= (int) parallaxShift;
				}
				h += parallaxShift;
			}
		}
		// Nothing is applied when the horizon lies at or above the top of the viewport.
		if (h <= 0) return;
		float scale = skyModel.getScale();
		skyModel.setSize(w / scale, h / scale);
		// The longer viewport side is used, so the azimuth width does not change when the device
		// rotates.
		float azimuthWidth = Math.max(viewportWidth, viewportHeight) / scale;
		skyModel.setSunAzimuthWidth(azimuthWidth);
		skyModel.setLocation(0, offsetY);
		skyModel.apply();
	}

	@Override
	public YoStage getYostage() {
        YoStage yostage = getLandscape().getYoStage();
        Intrinsics.checkExpressionValueIsNotNull(yostage, "landscape.yoStage");
        return yostage;
	}

	public final void addSkyPart(ClassicSkyPart skyPart) {
        Intrinsics.checkParameterIsNotNull(skyPart, "skyPart");
		// The reference is kept so getSkyModel can reach the sky view.
		this.skyPart = skyPart;
		this.add(skyPart);
	}

	public final void addLandPart(LandPart landPart) {
        Intrinsics.checkParameterIsNotNull(landPart, "landPart");
		// doLayout and the transform methods throw IllegalStateException until a land part has
		// been added.
		this.land = landPart;
		this.add(landPart);
	}

	public final void setWantSky(boolean wantSky) {
		// Invalidates only on a real change.
		if (myWantSky == wantSky) return;
		myWantSky = wantSky;
		getMyLandscape().invalidate();
	}

	public final boolean wantSky() {
		return myWantSky;
	}

	/**
	 * Without sky, the land covers the viewport: for a 1080x1920 viewport and 2000x1000 land,
	 * max(0.54, 1.92) = 1.92. With sky, it scales by stage width. Throws if the land size is
	 * unknown.
	 */
	private LandscapeTransform layoutDefaultTransform(int orientation) {
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");

		int landWidth = land.getWidth();
		int landHeight = land.getHeight();
		boolean landReady = landWidth != -1 && landHeight != -1;
		if (!landReady) {
			throw new IllegalStateException("landWidth or landHeight is -1");
		}

        if (defaultTransform == null) defaultTransform = new LandscapeTransform();
		LandscapeTransform dt = defaultTransform;
		if (dt == null) throw new IllegalStateException("Required value was null.");
		if (!wantSky()) {
			float scale = getMyLandscape().getViewportWidth() / (float)landWidth;
			float scaleY = getMyLandscape().getViewportHeight() / (float)landHeight;
			scale = Math.max(scale, scaleY);
			dt.scale = scale;
			dt.pan.setX(0);
			dt.pan.setY(0);
			return dt;
		}

		float vscale = getVectorScale();

        LandscapeInfo landscapeInfo = info.getLandscapeInfo();
        Intrinsics.checkExpressionValueIsNotNull(landscapeInfo, "info.landscapeInfo");
        LandscapeManifest.OrientationInfo info = landscapeInfo.getManifest().getOrientationInfo(orientation);
		Stage stage = getMyLandscape().getStage();
		if (stage == null) throw new IllegalStateException("Required value was null.");

		// scale by width, not by height
		float stageWidth = stage.getStageWidth();
		dt.scale = stageWidth / landWidth;

		if (getYostage().isParallaxEnabled()) {
			// Parallax margins are hidden by fitting a narrower land: radius 40 at vector scale
			// 4/3 removes 2*53.33 px, so the scale becomes stageWidth / 1893.33 for a 2000 px
			// land.
			dt.scale = stageWidth / (landWidth - landParallaxRadiusVector.getX() * vscale * 2);
		}

		// undisclosed size limits the scale so that the land fits above the hud
		if (info != null
            && info.getUndisclosedSize() != null
            && getMyLandscape().getContentTask().getError() == null
                ) {
            Size size = info.getUndisclosedSize();
            int hudDisclosureY = getYostage().getHudDisclosureY();
			int uh = getMyLandscape().getViewportHeight() - hudDisclosureY;
			// The undisclosed area must fit the viewport width and the height above the HUD, but
			// the scale never drops below the one that fills the width with parallax margins. This
			// step is skipped if the content task failed.
			dt.scale = getMyLandscape().getViewportWidth() / (size.width * vscale);
            float testScale = uh / (size.height * vscale);
            if (dt.scale > testScale) {
                dt.scale = testScale;
            }
			// if placed here, can get past hudDisclosureY as well
			float minScale = getMyLandscape().getViewportWidth() / (landWidth - landParallaxRadiusVector.getX() * vscale * 2);
			if (dt.scale < minScale) dt.scale = minScale;
		}

		if (info != null) {
			// landWidth / 2 is integer division. For a 2000 px land, pivot x 600 and vector scale
			// 4/3, pan.x = (1000 - 800) * scale.
			int x = (int)((landWidth / 2 - info.getPivot().getX() * vscale) * dt.scale);
			dt.pan.setX(x);
		}
		if (info != null) {
			int y = (int)((landHeight - info.getPivot().getY() * vscale) * dt.scale);
			dt.pan.setY(y);
		}
        // Keeps the pivot-based pan within the limits fitPan enforces.
        fitPan(dt);
		return dt;
	}

	/**
	 * X is clamped to plus or minus computeXPanRadius. Y is raised to the parallax bottom gap and
	 * capped at that same gap, unless the manifest type is "picture", where the cap is the scaled
	 * land height. So for other types pan.y always ends up equal to the gap.
	 */
	private void fitPan(LandscapeTransform transform) {
		float scale = transform.scale;
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		float pLandHeight = land.getHeight() * scale;

		float xPanRadius = computeXPanRadius(scale);
		if (transform.pan.getX() < -xPanRadius) transform.pan.setX(-xPanRadius);
		else if (transform.pan.getX() > xPanRadius) transform.pan.setX(xPanRadius);

        float minBottomGap = 0;
        if (getYostage().isParallaxEnabled()) {
			minBottomGap += landParallaxRadiusVector.getY() * getVectorScale() * scale;
		}
		if (transform.pan.getY() <  minBottomGap) transform.pan.setY(minBottomGap);


		float maxBottomGap = minBottomGap;
        LandscapeInfo info = getMyLandscape().info;
        Intrinsics.checkExpressionValueIsNotNull(info, "myLandscape.info");
        LandscapeManifest manifest = info.getManifest();
        Intrinsics.checkExpressionValueIsNotNull(manifest, "myLandscape.info.manifest");
        if (Intrinsics.areEqual((Object)"picture", (Object)manifest.getType())) {
			maxBottomGap = pLandHeight;
		}
		if (transform.pan.getY() > maxBottomGap) transform.pan.setY(maxBottomGap);
	}

	/**
	 * @param scale - land scale
	 * @return maximum horizontal pan value to the left/right considering current scale and parallax radius
	 */
	private float computeXPanRadius(float scale) {
		int viewportWidth = getMyLandscape().getViewportWidth();
		float xPanRadius;
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		if (land.getWidth() == -1) xPanRadius = viewportWidth;
		else {
            float pWidth = viewportWidth;
            if (land.getWidth() != -1) pWidth = land.getWidth() * scale;
            xPanRadius = (pWidth - viewportWidth) / 2;
            if (getYostage().isParallaxEnabled()) {
                xPanRadius -= landParallaxRadiusVector.getX() * getVectorScale() * scale;
            }
            xPanRadius = Math.max(0f, xPanRadius);
		}
		return xPanRadius;
	}

	/**
	 * @param pivotScreenX - relative to landscape
	 * @param pivotScreenY - relative to landscape
	 */
	public final void setZoom(float pScale, float pivotScreenX, float pivotScreenY) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform transform = requestUserTransform();
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		float maxScale = getMyLandscape().getViewportWidth() / (land.getWidth() - landParallaxRadiusVector.getX() * getVectorScale() * 2);
		if (pScale < maxScale) {
			pScale = maxScale;
		}
		float maxGrow = 4;
		if (pScale > maxScale * maxGrow) {
			pScale = maxScale * maxGrow;
		}
		// scale by pivot
		float scaleDiff = pScale / transform.scale;
		transform.scale = pScale;
		transform.pan.setX(transform.pan.getX() - (scaleDiff - 1) * (pivotScreenX - getMyLandscape().getViewportWidth() / 2f - transform.pan.getX()));
		transform.pan.setY(transform.pan.getY() - (scaleDiff - 1) * (pivotScreenY - getMyLandscape().getViewportHeight() - transform.pan.getY()));
        fitPan(transform);
		doReflectTransform();
	}

	/**
	 * Re-places the land from the current transform. It returns silently while the land is
	 * unmeasured, and it does not update the size or the parallax the way doLayout does.
	 */
	protected void doReflectTransform() {
		LandscapeTransform transform = getTransform();
		if (transform == null) throw new IllegalStateException("Required value was null.");
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
        float landWidth = land.getWidth();
        float landHeight = land.getHeight();

        boolean landReady = landWidth != -1f && landHeight != -1f;
        if (!landReady) return;
        land.setScale(transform.scale);
        land.setX((int)(getMyLandscape().getViewportWidth() / 2f - landWidth * transform.scale / 2 + transform.pan.getX()));
        land.setY((int)(getMyLandscape().getViewportHeight() - landHeight * transform.scale + transform.pan.getY()));

        if (!wantSky()) return;
        doLayoutSky();
    }

	public final float getZoom() {
		LandscapeTransform transform = getTransform();
		// Throws before the first full layout, when neither transform exists.
		if (transform == null) throw new IllegalStateException("Required value was null.");
		return transform.scale;
	}

    /**
     * Replaces the pan outright, then clamps it; used by reflectXPanRatio.
     */
    private void setPan(float pX, float pY) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform transform = requestUserTransform();
		transform.pan.setX(pX);
		transform.pan.setY(pY);
        fitPan(transform);
		doReflectTransform();
	}

    /**
     * Adds a drag delta to the current pan; the result is clamped, so dragging past an edge just
     * stops at it.
     */
    public final void shiftPan(float dX, float dY) {
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		LandscapeTransform transform = requestUserTransform();
		transform.pan.setX(transform.pan.getX() + dX);
		transform.pan.setY(transform.pan.getY() + dY);
        fitPan(transform);
		doReflectTransform();
	}

    /**
     * updates pan to meet NewXPanRatio.
     * @param pXPanRatio see myXPanRatio
     */
	public final void setXPanRatio(float pXPanRatio) {
		myXPanRatio = pXPanRatio;
		if (!Float.isNaN(myXPanRatio)) {
            if (defaultTransform == null) return;
            reflectXPanRatio();
        }
	}

	/**
	 * internal method assumes that ratio is set
	 */
	private void reflectXPanRatio() {
		if (Float.isNaN(myXPanRatio)) throw new IllegalStateException("myXPanRatio is NaN");
		LandscapeTransform transform = requestUserTransform();
		float scale = transform.scale;
		float xPanRadius = computeXPanRadius(scale);
		float deltaX = (0.5f - myXPanRatio) * xPanRadius;
		// Y is passed as 0, but fitPan raises it to the parallax bottom gap.
		setPan(deltaX * 2, 0);
	}

	/**
	 * Lazily copies the default transform the first time a user change is made; throws if no
	 * default has been laid out yet.
	 */
	private LandscapeTransform requestUserTransform() {
		LandscapeTransform r = myUserTransform;
		if (r == null) {
            LandscapeTransform transform = this.defaultTransform;
            if (transform == null) throw new IllegalStateException("myDefaultTransform is null");
			r = myUserTransform = new LandscapeTransform(transform);
		}
		return r;
	}

	public final LandscapeTransform getTransform() {
		LandscapeTransform r = myUserTransform;
		if (r == null) r = defaultTransform;
		return r;
	}

	public final void assignTransform(LandscapeTransform newTransform) {
        Intrinsics.checkParameterIsNotNull(newTransform, "newTransform");
		// The new values go into the user transform and are clamped there.
		LandscapeTransform transform = requestUserTransform();
		Point2 newPan = newTransform.pan;
		transform.pan.assign(newPan);
		transform.scale = newTransform.scale;
        fitPan(transform);
		doReflectTransform();
	}

	/**
	 * Does nothing if no transform exists yet. Speed is phase per millisecond, so 0.002 finishes
	 * in 500 ms of ticker time.
	 */
	public final void animateTransform(LandscapeTransform transform, float pAniSpeed) {
		LandscapeTransform startTransform = getTransform();
        if (startTransform == null) return;
		if (myIsTransformAnimating) {
			cancelTransformAnimation();
		}
		myStartAnimationTransform.assign(startTransform);
		myEndAnimationTransform.assign(transform);
		myTransformAnimationPhase = 0;
		myTransformAnimationSpeed = pAniSpeed;
		myIsTransformAnimating = true;
		getStageModel().ticker.onTick.add(onStageTick);
	}
	
	/**
	 * Jumps straight to the end transform without re-placing the land; the caller's next step does
	 * that. If no animation is running, the error is reported and the method returns.
	 */
	private void cancelTransformAnimation() {
		if (!myIsTransformAnimating) {
            ErrorReporter.instance.report(new IllegalStateException("Animation is not in progress"));
			return;
		}
		LandscapeTransform transform = requestUserTransform();
		transform.assign(myEndAnimationTransform);
		finishTransformAnimation();
	}
	
	private void finishTransformAnimation() {
		myIsTransformAnimating = false;
		getStageModel().ticker.onTick.remove(onStageTick);
	}

	public final void setLandParallaxRadiusVector(float pValue1, float pValue2) {
        if(landParallaxRadiusVector.getX() == pValue1 && landParallaxRadiusVector.getY() == pValue2) return;
        landParallaxRadiusVector.setX(pValue1);
        landParallaxRadiusVector.setY(pValue2);
		// Invalidates only when a component actually changes.
		getMyLandscape().invalidate();
	}

    public final void setParallaxFocalLength(float pParallaxFocalLength) {
        if (myParallaxFocalLength == pParallaxFocalLength) return;
        // Takes effect at the next parallax reflection; nothing is invalidated here.
        myParallaxFocalLength = pParallaxFocalLength;
    }

    public final void setParallaxDistanceToLand(float pParallaxDistanceToLand) {
        if (myParallaxDistanceToLand == pParallaxDistanceToLand) return;
        myParallaxDistanceToLand = pParallaxDistanceToLand;
    }

    public final boolean isOwnParallaxAnimation() {
        return myOwnParallaxAnimation;
    }

    public final void setOwnParallaxAnimation(boolean pOwnParallaxAnimation) {
        if(myOwnParallaxAnimation == pOwnParallaxAnimation) return;
        myOwnParallaxAnimation = pOwnParallaxAnimation;
    }

    /**
     * @param pX landscape x rotation angle counted around "top" axis in landscape coordinates
     * @param pY landscape y rotation angle counted around "left" axis in landscape coordinates
     */
    public final void setParallaxRotation(float pX, float pY) {
        // Angles map to source-pixel offsets by their sine: pX = π/6 gives 0.5 * 40 = 20. An
        // unchanged vector skips the reflection.
        float dobX = (float) (Math.sin(pX) * landParallaxRadiusVector.getX());
        float dobY = (float) (Math.sin(pY) * landParallaxRadiusVector.getY());

        Point2 shift = landParallaxVector;
        if (shift == null) {
            shift = landParallaxVector = new Point2(0, 0);
        }
        else if(shift.getX() == dobX && shift.getY() == dobY) return;
        shift.setX(dobX);
        shift.setY(dobY);

        deepReflectParallax(this);
    }


    @Override
    public void reflectParallax() {
		super.reflectParallax();
		// Dispatched after the part has moved, so listeners see the new position.
		onParallaxChange.dispatch(null);
	}

    /**
     * On each branch, the walk stops at the first part that has a dob and does not report parallax
     * set in a descendant, and reflects that part. Other parts are walked into; those with no
     * children end the branch.
     */
    private void deepReflectParallax(LandscapePart part) {
        if (part == null) return;
        if (!part.isParallaxSetInDescendant() && part.dob != null) {
            part.reflectParallax();
            return;
        }
        ArrayList<LandscapePart> children = part.myChildren;
        int l = children.size();
        for (int i = 0; i < l; i++) {
            LandscapePart child = children.get(i);
            deepReflectParallax(child);
        }
    }

	/**
	 * @param parallaxDistance
	 * @return projected shift for specified distance
	 */
	public final Point2 projectShiftAtDistance(float parallaxDistance) {
		// The factor is computed first, even when no shift follows. For example, vector (20, 0) at
		// vector scale 4/3 and factor 1 gives (-26.67, 0).
		Point2 r = myParallaxProjectResult;
        r.setX(0);
        r.setY(0);

        float parallaxFactor = findParallaxFactorAtDistance(parallaxDistance);

		if (getYostage().isParallaxEnabled() && !Float.isNaN(parallaxDistance) && landParallaxVector != null) {
            r.setX(r.getX() - landParallaxVector.getX() * getVectorScale() * parallaxFactor);
            r.setY(r.getY() - landParallaxVector.getY() * getVectorScale() * parallaxFactor);
		}

		return r;
	}

	/**
	 * NaN means land depth, giving factor 1. At the default values, a distance of 500 gives 1 and
	 * 1001 gives 501/1002 = 0.5, so farther parts move less.
	 */
	public final float findParallaxFactorAtDistance(float parallaxDistance) {
		float r = Float.isNaN(parallaxDistance) ? 1f : (myParallaxDistanceToLand + myParallaxFocalLength) / (parallaxDistance + myParallaxFocalLength);
		return r;
	}

    /**
     * @param x x-location to test if sun shines through land
     * @param y y-location to test if sun shines through land
     * @return [0..1] level of land overlap over the sun
     */
	public final float getSunShineThroughLevel(float x, float y, float sunRadius) {
		return doGetSunShineThroughLevel(x, y, sunRadius);
	}

	/**
	 * Samples the sun centre plus 8 points on its rim at 45° steps. Only points above the land's
	 * horizon line count, each adding 1 minus the land alpha. The total is scaled by 4/9 and
	 * capped at 1, so three fully open points already give 1 and two give 8/9.
	 */
	protected float doGetSunShineThroughLevel(float x, float y, float sunRadius) {
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		// A detached land yields 1.
		if(!land.isAttached) return 1f;

		DisplayObject dob = land.dob;
		if (dob == null) throw new IllegalStateException("Required value was null.");

        LandscapeViewManifest manifest = info.getManifest();
        Intrinsics.checkExpressionValueIsNotNull(manifest, "info.manifest");
        int landHorizonLevelManifest = manifest.getHorizonLevel();
        if(landHorizonLevelManifest == -1) return 1f; // no horizon data

		Point2 p  = myTempPoint;
		p.setX(0);
		// The manifest horizon is converted to land-local pixels and then to a global y; ly is the
		// screen line the samples are tested against.
		p.setY((int)(landHorizonLevelManifest * getVectorScale()));
		p  = dob.localToGlobal(p);
		float ly = p.getY();

		int dotCount = 9;
		float sum = 0f;

		for (int i = 0; i <= (dotCount-1); i++) {
			if(i == 0) {
				p.setX(x);
				p.setY(y);
			}
			else {
                double angle = (float) ((i - 1) * Math.PI * 2 / (dotCount - 1));
                double dx = Math.sin(angle) * sunRadius;
                double dy = Math.cos(angle) * sunRadius;

                p.setX((float)(x + dx));
                p.setY((float)(y + dy));
			}

			float lya = (float) Math.ceil(p.getY());
			// Points within one pixel of the horizon or below it are skipped.
			if (lya <= ly - 1) {
				sum += 1f-doGetLandPointAlpha(p.getX(), p.getY());
			}
		}

		float r = Math.min(1f, sum * 4 / dotCount);
		return r;
	}

	/**
	 * The global point is converted to land coordinates and the land's own parallax shift (factor
	 * 1) is removed. Multiplying by 0.75 turns it into source pixels. The result is 1 where the
	 * sky line covers the point, and 0 otherwise or when there is no sky line.
	 */
	protected float doGetLandPointAlpha(float x, float y) {
		LandPart land = this.land;
		if (land == null) throw new IllegalStateException("Required value was null.");
		Point2 p  = myTempPoint;
		p.setX(x);
		p.setY(y);
		DisplayObject landObject = land.dob;
		if (landObject == null) throw new IllegalStateException("Required value was null.");
		p = landObject.globalToLocal(p, p);

        Point2 shift = land.projectShiftAtDistance(Float.NaN);
        p.setX(p.getX() - shift.getX());
        p.setY(p.getY() - shift.getY());
		p.setX(p.getX() * 0.75f);
		p.setY(p.getY() * 0.75f);

        SkyLine skyLine = this.skyLine;
		boolean isOnTheBackground = skyLine != null && skyLine.isCovered(p);
		float r = isOnTheBackground ? 1 : 0;
		return r;

	}

	public final void setSize(float width, float height) {
		// Equal sizes return early, so onResize fires only on a change.
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
        onResize.dispatch(null);
	}
}
