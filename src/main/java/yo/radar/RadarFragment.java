/*
 * Shows a weather radar map with a time slider and drives it through the fragment lifecycle.
 * doCreateView reads the launch extras, builds the map and wires the views. onStart creates and
 * loads the map, and the map's ready signal leads to onMapReady. onMapReady builds the
 * TileOverlayController and subscribes to its events. When the controller reports ready with at
 * least two frames, locationReadyListener builds the timeline and slides up the control bar. After
 * that, seek-bar drags and play buttons call into the controller, and its frame, play, loading and
 * error events update the slider, time badge, scene and retry button. The isDestroyed flag, set in
 * onDestroyView, stops the self-repeating debug refreshes and timeline callbacks.
 */
package yo.radar;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import android.transition.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import rs.lib.core.ErrorReporter;
import rs.lib.AppFlags;
import rs.lib.RsSystemContext;
import rs.lib.android.map.projection.MapProjection;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.collections.ListUtil;
import rs.lib.core.BuildFlags;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.time.Time;
import rs.lib.dates.LocaleStrings;
import rs.lib.map.api.GeoBounds;
import rs.lib.l.astro.GeoPoint;
import rs.lib.map.api.MapController;
import rs.lib.map.api.MapMarker;
import rs.lib.util.GeneralUtil;
import rs.lib.util.StringUtil;
import rs.weather.radar.RadarAuth;
import rs.weather.radar.context.RadarDataSource;
import rs.weather.radar.foreca.ForecaSession;
import rs.weather.radar.foreca.ForecaWebClient;
import rs.weather.radar.logging.Logger;
import rs.weather.radar.tile.Region;
import rs.weather.radar.tile.RadarFrame;
import rs.weather.radar.tile.RadarSource;
import rs.weather.radar.tile.RegionParser;
import rs.weather.radar.tile.StatefulTileParams;
import rs.weather.radar.tile.TileOverlayController;
import rs.weather.radar.tile.cache2.TileState;

import yo.app.R;
import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.host.ui.PurchaseLauncher;
import yo.lib.android.YoFragment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.radar.cells.WeatherCellsController;
import yo.radar.icon.CheckerboardDrawable;
import yo.radar.map.MapFactory;
import yo.radar.map.MapModelResolver;
import yo.radar.view.MapTouchInterceptView;
import yo.radar.view.RadarPlayButton;
import yo.radar.view.RadarTimeControlBar;
import yo.radar.view.TileRectCalculator;
import yo.radar.view.TimeLineSeekBar;
import yo.radar.view.TimePoint;
import yo.radar.view.WeatherCellsBar;
import yo.skyeraser.ui.anim.ViewAnimator;

public class RadarFragment extends YoFragment {
	private static final String TAG = "YoRadar::RadarFragment";

	/**
	 * Created in onMapReady and set back to null in onDestroyView, so it is null before the map is
	 * ready and after the view is destroyed.
	 */
	private TileOverlayController tileOverlayController;
	private MapProjection projection;
    /**
     * Set true only at the end of a successful onMapReady; onStart asks the map to load only while
     * this is still false.
     */
    private boolean mapReady;

	private WeatherCellsController weatherCellsController;
	/**
	 * Set first thing in onDestroyView; the one-second debug refresh loops, setTimelineProgress
	 * and onProgressChanged check it and stop.
	 */
	private boolean isDestroyed;
	private ViewGroup sceneContainer;
	/**
	 * Holds the error tile found by tileHitTest until the matching tap reaches onTileTouch, which
	 * always clears it.
	 */
	private StatefulTileParams interceptedTile;
	private MapTouchInterceptView mapTouchInterceptView;
	private String baseUrl = null;
	private String networkId = null;
	private String contentProviderId = null;
	private RadarTimeControlBar timeControlBar;
	/**
	 * Starts as the top play button; setupControls switches it to the control bar's button in paid
	 * landscape mode before listeners are attached.
	 */
	private RadarPlayButton playButton;
	/** play button that belownd to topControlBar */
	private RadarPlayButton topPlayButton;
	private boolean landscape;
	private SeekBar seekBar;
	private Button retryButton;
	private View touchInterceptor;
	private TextView timeBadge;
	/**
	 * Radar API version from the "extra_api" extra, 1 when absent; passed to
	 * TileOverlayController.
	 */
	private int apiVersion = 1;
	private Button buyButton;

	/**
	 * Starts at -1, which matches no scene constant, so the first setState call always runs a
	 * transition.
	 */
	private int currentScene = -1;

	private TextView memInfoView;
	private TextView tileInfoView;

	private int maxProgress = 9;

	private int minProgress = 1;

	private MapController map;

    /**
     * Runs the delayed one-second refreshes of the debug memory and tile panels.
     */
    private Handler handler = new Handler();

	private boolean isUserSeeking = false;
	/**
	 * Radar location category
	 */
	private Region locationCategory = Region.UNITED_STATES;
	private View legendView;
	private View bottomSection;
	/**
	 * Added once to the controller's readyEvent in onMapReady and removed again in onDestroyView,
	 * so it fires at most once per controller.
	 */
	private EventListener<Object> locationReadyListener = new EventListener<Object>() {
		@Override
		public void onEvent(Object e) {
			GeneralUtil.requireNotNull(tileOverlayController, "myTileOverlayController is null already");
			if (tileOverlayController == null) {
				String message = String.format("%s, isMain=%b", "myTileOverlayController is null already", RsSystemContext.geti().isMainThread());

                ErrorReporter.report(new IllegalStateException(message));

                return;
			}

			// With zero or one frame there is nothing to scrub, so the control bar stays hidden;
			// this also keeps setupTimeline from dividing by frames.size() - 1 = 0.
			boolean noTimeTiles = tileOverlayController.getTimeMoments().size() <= 1;
			if(noTimeTiles) {
				return;
			}

			LocationManager locationManager = Host.geti().getModel().getLocationManager();
			// A Location named "radar" selected to the resolved id; setupControls, setupTimeline
			// and showTimeBadge read its time zone, so it must be assigned before setupControls
			// runs.
			Location radarLocation = new Location(locationManager, "radar");
			radarLocation.select(resolvedLocationId);

			weatherCellsController.location = radarLocation;

			setState(SCENE_MAIN);

			// setupControls assigns playButton and the timeline before showControlBar's animation
			// sizes the touch area and starts loading weather cells.
			setupControls();
			showControlBar();
		}
	};
	private String resolvedLocationId;

	public RadarFragment() {
		super();
		// Not retained, so a rotation rebuilds the fragment and recomputes landscape and the
		// layout choices made from it.
		setRetainInstance(false);
        setName("RadarFragment");
	}

	@Override
	public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    apiVersion = getIntent().getIntExtra("extra_api", 1);

		resolvedLocationId = getIntent().getStringExtra("extra_resolved_location_id");
		baseUrl = getIntent().getStringExtra("extra_base_url");
		networkId = getIntent().getStringExtra("extra_network_id");
		contentProviderId = getIntent().getStringExtra("extra_content_provider_id");
		// Auth must be configured with the base URL and ids before onMapReady creates the web
		// client that issues radar requests.
		RadarAuth.INSTANCE.configure(baseUrl, networkId, contentProviderId);

		// The logger passes its arguments as one object that is cast to Object[]; Locale.US keeps
		// digits and separators in log lines independent of the device locale.
		Logger.INSTANCE.setFormatter(new Function2<String, Object, String>() {
			@Override
			public String invoke(String message, Object args) {
				Object[] argArray = (Object[]) args;
				return String.format(Locale.US, message, argArray);
			}
		});
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		weatherCellsController = new WeatherCellsController();
		weatherCellsController.setUseLeftMargin(landscape);

		// Without the "extra_loc_cat" extra the region code falls back to the United States code
		// before it is parsed into locationCategory.
		String locationCategoryCode;
		if (getIntent().hasExtra("extra_loc_cat")) {
			locationCategoryCode = getIntent().getStringExtra("extra_loc_cat");
		} else {
			locationCategoryCode = Region.UNITED_STATES.getCode(); // default
		}
		locationCategory = RegionParser.fromCode(locationCategoryCode);

		ErrorReporter.log(StringUtil.concat("radarApi=", Integer.toString(apiVersion),
				"locationCat=", locationCategoryCode,
				"locationId=", resolvedLocationId)
		);

		retryButton = (Button)findView(R.id.retry_button);
		retryButton.setText(LocaleStrings.get("Retry"));
		retryButton.setOnClickListener(view -> onRetryClick(view));

		buyButton = (Button)findView(R.id.buy_button);
        // The buy button is set up and shown only for unlicensed users; otherwise it keeps the
        // visibility from the layout.
        boolean isPaid = Host.geti().getModel().getLicenseManager().isLicensed();

		if(!isPaid) {
            buyButton.setText(LocaleStrings.get("Get Full Version"));
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(view -> onBuyClick(view));
        }

		// Only the ready listener is attached here; onStart creates the map and loads it, and the
		// one-shot ready signal then calls onMapReady.
		map = MapFactory.INSTANCE.createMap(getActivity());
		map.setContainerId(R.id.map);
		map.getReadyState().addOnce(e -> onMapEvent(e));

		sceneContainer = (ViewGroup) findView(R.id.content);
		mapTouchInterceptView = (MapTouchInterceptView)findView(R.id.map_toch_intercept_view);
		
		Logger.enabled = true;
		Logger.verbose = BuildFlags.debug;
		Logger.logDebug("YoRadar::RadarFragment", "onCreate: api url: %s", baseUrl);

        boolean isDebug = BuildFlags.debug;

        // Each stats method schedules its own refresh after 1000 ms, so the debug panel keeps
        // updating until isDestroyed is set.
        if (isDebug) {
            findView(R.id.debug_info).setVisibility(View.VISIBLE);

            memInfoView = (TextView)findView(R.id.tv_meminfo);
            updateMemoryStats();

            tileInfoView = (TextView)findView(R.id.tv_tile_info);
            updateTileStats();
        }
		
		// Because currentScene is -1 at this point, this call always inflates the main scene
		// layout into the content container.
		setState(SCENE_MAIN);

		topPlayButton = (RadarPlayButton)findView(R.id.top_button);
		playButton = topPlayButton;
		legendView = findView(R.id.control_bar_legend);
		// In landscape the bottom legend replaces the control-bar legend and the top play button
		// is hidden.
		if (landscape) {
			legendView = findView(R.id.landscape_mode_bottom_legend);
			topPlayButton.setVisibility(View.GONE);
		}

		legendView.setVisibility(View.VISIBLE);
		initLegend(legendView);

		timeControlBar = (RadarTimeControlBar)findView(R.id.control_bar);
		bottomSection = findView(R.id.bottom_section);
		seekBar = timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getSeekBar();

		timeBadge = (TextView)findView(R.id.portrait_time_badge);
		if (landscape) {
			timeBadge = (TextView)findView(R.id.landscape_time_badge);
		}

		weatherCellsController.weatherCellsBar = timeControlBar.getTimeLineSeekBar().getWeatheCellsBar();
		// Gives the time badge a semi-transparent grey rounded background from a private copy of
		// the drawable.
		tintBackground(timeBadge, ContextCompat.getDrawable(getActivity(), R.drawable.ic_round_rect) , ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent));

        TimeLineSeekBar timeLine = timeControlBar.getTimeLineSeekBar();
        touchInterceptor = findView(R.id.touch_interceptor);
		// Turns drags over the control-bar strip into timeline seeks, except for gestures that
		// start on the play button, which are left to the button.
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            private boolean touchActive;

            @Override
			public boolean onTouch(View v, MotionEvent event) {
                // Events other than ACTION_DOWN are ignored unless a gesture already started outside
                // the play button, and only ACTION_UP clears touchActive.
                if(event.getAction() != MotionEvent.ACTION_DOWN && !touchActive) {
                    return false;
                }

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(isTouchOutsidePlayButton(event)) {
                            touchActive = true;
                            // The label is hidden while dragging and shown again on ACTION_UP.
                            timeLine.hideLabel();
                            timeLine.seekToEvent(event);
                            break;
                        }

                        return false;

                    case MotionEvent.ACTION_MOVE:
                        timeLine.seekToEvent(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        touchActive = false;
                        timeLine.showLabel();
                        break;
                }

				return true;
			}
		});

		return null;
	}

	/**
	 * Shown after a capabilities failure; asks the overlay controller to load the overlays again.
	 */
	private void onRetryClick(View v) {
		Logger.logInfo(TAG, "onRetry");
		tileOverlayController.showOverlays();
	}

	private void onBuyClick(View v) {
		PurchaseLauncher.open(getActivity(), 3);
	}

	/**
	 * Clears every listener on the weather cells ready signal, so this callback runs once per wait
	 * started in onLoadingFinished.
	 */
	private void onLoadingSettled(Boolean e) {
		weatherCellsController.getReadySignal().removeAll();

		setState(SCENE_MAIN);
	}

	private void onMapEvent(Boolean e) {
		onMapReady(map);
	}

	/**
	 * Builds the Rain, Sleet and Snow legend sections, each a left-to-right gradient with rounded
	 * corners; the arrays are rebuilt on every call, so reverseIfRtl reverses each one only once.
	 */
	private void initLegend(View legend) {
		int[] sectionId = new int[] {R.id.section_1, R.id.section_2, R.id.section_3};
		int[][] colors = new int[][] {
				new int[] {0xFF00E182, 0xFF00C855, 0xFF00A541, 0xFF008737, 0xFF006E32, 0xFF005F28, 0xFFFFEB00, 0xFFF56400, 0xFFEB008C, 0xFF7C007C},
				new int[] {0xFFFFC8DE, 0xFF8C0A69},
				new int[] {0xFF3CF0FA, 0xFF050055}
		};
		String[] sectionName = new String[] {LocaleStrings.get("Rain"), LocaleStrings.get("Sleet"), LocaleStrings.get("Snow")};

		for (int i = 0; i < 3; i++) {
			View section = legend.findViewById(sectionId[i]);
			View image = section.findViewById(R.id.image);
			int[] sectionColors = colors[i];
			reverseIfRtl(sectionColors);
			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sectionColors);
			drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.radar_legend_corner_radius));
			image.setBackground(drawable);

			TextView title = (TextView)section.findViewById(R.id.title);
			title.setText(sectionName[i]);

			// Only the second section, and only when AppFlags.testPerformance is set, has its
			// image width adjusted to the title.
			boolean testPerfomance = i == 1 && AppFlags.testPerformance;
			if (!testPerfomance) continue;

			// widen the legend image so that the title fits
			title.measure(0, 0);
			int titleWidth = title.getMeasuredWidth();

			ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
			int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
			// Width is max(60dp, titleWidth - 2 * margin); for example a 200px title and a 16px
			// margin give 168px, unless 60dp is larger on the device.
			layoutParams.width = Math.max(DisplayUtil.dpToPx(getActivity(), 60), titleWidth - margin * 2);
			image.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Reverses in place on right-to-left layouts by swapping index i with length - 1 - i for i
	 * below length / 2; ten colours need five swaps, and an odd-length array keeps its middle
	 * element.
	 */
	private void reverseIfRtl(int[] colors) {
		if (getResources().getBoolean(R.bool.is_rtl)) {
			for(int i = 0; i < colors.length / 2; i++) {
				int temp = colors[colors.length - 1 - i];
				colors[colors.length - 1 - i] = colors[i];
				colors[i] = temp;
			}
		}
	}

	/**
	 * isDestroyed is set before teardown so pending handler callbacks stop. The ready listener is
	 * removed before dispose so it cannot fire on a disposed controller. Map, touch hooks and
	 * weather cells are then released.
	 */
	@Override
	public void onDestroyView() {
		Logger.logInfo(TAG, "onDestroyView");
		isDestroyed = true;
		com.crashlytics.android.Crashlytics.setBool("myIsDestroyed", true);
		if (tileOverlayController != null) {
			tileOverlayController.readyEvent.remove(locationReadyListener);
			tileOverlayController.dispose();
			tileOverlayController = null;
		}
        mapTouchInterceptView.tileClicked.removeAll();
        mapTouchInterceptView.tileHitTest = null;
		if(map != null) {
            map.reset();
        }
		map = null;
		mapReady = false;
		if (weatherCellsController != null) {
			weatherCellsController.cancel();
			weatherCellsController = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// startMapIfNeeded creates the map once and returns true in both branches, so loading is
		// requested whenever the map has not reported ready.
		boolean startAttempt = startMapIfNeeded();
		if (!mapReady && startAttempt) {
			map.loadMapAsync();
		}
	}

	@Override
	public void onStop() {
		// Stops the overlay controller and sets the play button back to action state 0;
		// timeControlBar is assigned in the same doCreateView pass as playButton.
		if (tileOverlayController != null) {
			tileOverlayController.stop();
		}
		if (timeControlBar != null) {
			playButton.setActionState(0);
		}
		super.onStop();
	}

	/**
	 * The drawable is copied through its constant state and mutated so the colour change does not
	 * reach other users of the same resource; backgrounds that are not GradientDrawables leave the
	 * view unchanged.
	 */
	private static void tintBackground(View view, Drawable icon, int color) {
		Drawable drawable = icon.getConstantState().newDrawable().mutate();
		if (drawable instanceof GradientDrawable) {
			GradientDrawable gradientDrawable = (GradientDrawable) drawable;
			gradientDrawable.setColor(color);
			view.setBackground(gradientDrawable);
		}
	}

	private boolean isTouchOutsidePlayButton(MotionEvent event) {
		Rect rect = new Rect();
		playButton.getGlobalVisibleRect(rect);
		// Raw coordinates are screen-relative, matching the global visible rect of the button.
		return !rect.contains(((int) event.getRawX()), ((int) event.getRawY())) ;
	}

	//
	// Scenes
	//

	/** Loading scene with progress bar */
	private static final int SCENE_LOADING = 3;

	/** Main map scene */
	private static final int SCENE_MAIN = 1;

	/** Demo scene, not implemented */
	private static final int SCENE_DEMO = 4;

	/**
	 * Repeated calls for the current scene do nothing. Scene.getSceneForLayout returns the scene
	 * for this container and layout, and entering it replaces the container's content.
	 */
	private void setState(int state) {
		if (state == currentScene) {
			return;
		}
		currentScene = state;

		int layoutResId = layoutForScene(state);
		Scene nextScene = Scene.getSceneForLayout(sceneContainer, layoutResId, getActivity());

		runSceneTransition(state, nextScene);
	}

	private void runSceneTransition(int state, Scene nextScene) {
		// The exit action belongs to the scene being entered and runs when a later scene replaces
		// it.
		nextScene.setExitAction(() -> onExitScene(state));
		nextScene.setEnterAction(() -> onEnterScene(state));
		nextScene.enter();
	}

	private void onExitScene(int state) {
		onSceneExited(state);
	}

	private void onEnterScene(int state) {
		applyScene(state);
	}

	/**
	 * The loading scene hides the retry button and tints the progress bar. The main scene has
	 * nothing extra to apply. The demo scene throws an Error.
	 */
	private void applyScene(int state) {
		switch (state) {
			case SCENE_LOADING:
				retryButton.setVisibility(View.GONE);
				showLoading();
				break;

			case SCENE_MAIN:
				showMainScene();
				break;

			case SCENE_DEMO:
				onUnsupportedState();
				break;
		}
	}

	private void onUnsupportedState() {
		throw new Error("NOT implemented");
	}

	private void onSceneExited(int state) {
	}

	private void showLoading() {
		ProgressBar progressBar = (ProgressBar)findView(R.id.progress_bar);
		int progressColor = ContextCompat.getColor(getActivity(), R.color.radar_progress_color);
		// Both the indeterminate and the determinate drawables get the same SRC_IN tint, so either
		// mode shows the radar progress colour.
		progressBar.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
		progressBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Maps each scene constant to its layout; any other value gives 0, and callers pass only the
	 * three constants.
	 */
	private int layoutForScene(int state) {
		int layoutResId = 0;
		switch (state) {
			case SCENE_LOADING:
				layoutResId = R.layout.scene_map_loading;
				break;

			case SCENE_MAIN:
				layoutResId = R.layout.scene_map_main;
				break;

			case SCENE_DEMO:
				layoutResId = R.layout.scene_demo;
				break;
		}
		
		return layoutResId;
	}

	private void showMainScene() {
	}

	private void updateMemoryStats() {
		// Dividing by 1048576 converts bytes to whole megabytes, so a 268435456-byte heap limit
		// shows as "Total: 256MB"; "Consumed" is the heap currently allocated by the runtime.
		String stats = "Memmory stats." +
				"\nTotal: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB" +
				"\nConsumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB" +
				"\nYoWindow support team.";

        memInfoView.setText(stats);
        handler.postDelayed(() -> refreshMemoryStats(), 1000);
	}

    private void refreshMemoryStats() {
		if (isDestroyed) {
			return;
		}

		updateMemoryStats();
	}

    private void updateTileStats() {
        // Reports zero counts until onMapReady creates the controller and again after
        // onDestroyView clears it.
        int cacheSize = tileOverlayController == null ? 0 : tileOverlayController.getCacheSize();
        int requestCount = tileOverlayController == null ? 0 : tileOverlayController.getRequestCount();
        String stats = "Tiles stats." +
                "\ntotal count: " + cacheSize +
                "\nrequest count: " + requestCount;
        tileInfoView.setText(stats);
		handler.postDelayed(() -> refreshTileStats(), 1000);
    }

    private void refreshTileStats() {
		if (isDestroyed) {
			return;
		}

		updateTileStats();
	}

	/**
	 * Creates the map only once; later calls find it already created.
	 */
	private boolean startMapIfNeeded() {
		if(map.isCreated()) {
			return true;
		}

		map.create();

		return true;
	}

	/**
	 * Runs once the map is ready. It configures the map, centres the camera and marker on the
	 * intent's coordinates, and builds the web client, session and data source chain behind a new
	 * TileOverlayController. It then wires controller and touch events and starts loading
	 * overlays. Without an intent it returns early and mapReady stays false.
	 */
	public void onMapReady(MapController map) {
		this.map = map;
		map.getUISettings().setZoomControlsEnabled(false);
		projection = MapModelResolver.INSTANCE.resolveModel(this.map);
		if (getResources().getBoolean(R.bool.isNightMode)) {
			this.map.setMapStyle(R.raw.mapstyle_night);
		}

		if (getIntent() == null) {
			return;
		}

		// Without coordinate extras the camera centres on the built-in defaults, at zoom 6.
		double lat = getIntent().getDoubleExtra("extra_lat", 40.705311);
		double lng = getIntent().getDoubleExtra("extra_long", -74.2581954);
		GeoPoint center = new GeoPoint(lat, lng);

		this.map.moveCamera(center, 6);

		Logger.logInfo("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory);

        mapReady = true;

		GeoPoint markerPosition = new GeoPoint(center.getLatitude(), center.getLongitude());
		MapMarker marker1 = new MapMarker(R.drawable.ic_map_marker_blue, markerPosition, 0.9f);
		this.map.addMarker(marker1);

        ForecaWebClient forecaClient = new ForecaWebClient(baseUrl);
        ForecaSession session = new ForecaSession(forecaClient);
        RadarDataSource radarDataSource = new RadarDataSource(session);
        tileOverlayController = new TileOverlayController(this.map, locationCategory, apiVersion, radarDataSource);
		// Separate checkerboard images, rendered with false and true, are handed over for touch
		// start and touch end.
		tileOverlayController.onTouchStart(CheckerboardDrawable.renderPng(getActivity(), false));
		tileOverlayController.onTouchEnd(CheckerboardDrawable.renderPng(getActivity(), true));
		// frameChangedEvent moves the seek bar, playStopEvent hides the badge and resets the play
		// button, and playStartEvent shows the badge for the current progress.
		tileOverlayController.frameChangedEvent.add(i -> onTimeChanged(i));
		tileOverlayController.playStopEvent.add(e -> onTileStateChanged(e));
		tileOverlayController.playStartEvent.add(e -> onFrameChanged(e));
		// A single Point is reused for every touch. A touch is taken over only when the tile under
		// it is in STATE_ERROR and the point lies inside that tile's rect on the map. The tile is
		// kept for onTileTouch.
		mapTouchInterceptView.tileHitTest = new Function1<MotionEvent, Boolean>() {
			private Point point = new Point();

			@Override
			public Boolean invoke(MotionEvent event) {
				// Touch coordinates are rounded to whole pixels before being projected to a map
				// position.
				point.set(Math.round(event.getX()), Math.round(event.getY()));
				GeoPoint latLng = projection.fromScreenLocation(point);
				GeoBounds viewport = RadarFragment.this.map.getVisibleBounds().bounds;
				StatefulTileParams tile = tileOverlayController.collectHighResTilesAt(latLng, viewport);
				boolean hasInterception = tile != null && tile.getState() == TileState.STATE_ERROR;
				if (!hasInterception) return false;

				Logger.logDebug("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}");
				// The nearest error tile must also contain the touch on screen; otherwise the map
				// keeps the gesture.
				if (!TileRectCalculator.INSTANCE.tileRect(projection, tile.getCoords()).contains(event.getX(), event.getY())) return false;

				interceptedTile = tile;
				Logger.logDebug("YoRadar::RadarFragment", "intercepting tile touch");
				return true;
            }
		};

		mapTouchInterceptView.tileClicked.add(e -> onTileTouch(e));
		tileOverlayController.capabilitiesFailedEvent.add(e -> onNetworkError(e));
		tileOverlayController.errorTilesEvent.add(e -> onLoadingStarted(e));
		tileOverlayController.tilesLoadedEvent.add(e -> onLoadingFinished(e));
		// locationReadyListener fires once when the controller is ready, after showOverlays starts
		// loading.
		tileOverlayController.readyEvent.addOnce(locationReadyListener);
        tileOverlayController.showOverlays();

		// Gives the weather cells controller the same overlay controller that drives the timeline.
		weatherCellsController.overlayController = tileOverlayController;

		findView(R.id.reset_tiles).setOnClickListener(v -> onResetTiles(v));
		findView(R.id.show_debug_tiles).setOnClickListener(v -> onShowDebugTiles(v));
		findView(R.id.zoom_in).setOnClickListener(v -> onZoomIn(v));
		findView(R.id.zoom_out).setOnClickListener(v -> onZoomOut(v));
	}

	private void onTimeChanged(Integer e) {
		setTimelineProgress(e);
	}

	private void onTileStateChanged(Object e) {
        hideTimeBadge();

        if (timeControlBar != null) {
            playButton.setActionState(0);
        }
	}

	private void onFrameChanged(Object e) {
		showTimeBadge(timeControlBar.getTimeLineSeekBar().getSeekBarWithLabel().getProgress());
	}

	/**
	 * The tap counts only if it also ends inside the intercepted tile's rect; in every case the
	 * stored tile is cleared so a stale one is never reused.
	 */
	private void onTileTouch(MotionEvent e) {
		if (TileRectCalculator.INSTANCE.tileRect(projection, interceptedTile.getCoords()).contains(e.getX(), e.getY())) {
			tileOverlayController.tileTouched(interceptedTile);
		}
		interceptedTile = null;
	}

	private void onNetworkError(Object e) {

		// A detached fragment has no activity for the toast or scene, so the error is ignored.
		if (getActivity() == null) {
			return;
		}

		setState(SCENE_MAIN);
		String message = LocaleStrings.get("Network error");
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

		retryButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Wired to errorTilesEvent; switches to the loading scene and hides the retry button.
	 */
	private void onLoadingStarted(Object e) {
		Logger.logInfo("YoRadar::RadarFragment", "onLoadingStarted");
		setState(SCENE_LOADING);
	}

	private void onLoadingFinished(Object e) {
		Logger.logInfo("YoRadar::RadarFragment", "onLoadingFinished");

		// When weather cells are not ready yet, leaving the loading scene waits for their ready
		// signal; otherwise the main scene is shown at once.
		Boolean sceneReady = weatherCellsController.getReadySignal().getValue();
		if (!sceneReady) {
			weatherCellsController.getReadySignal().add(ready -> RadarFragment.this.onLoadingSettled(ready));
		} else {
			setState(RadarFragment.SCENE_MAIN);
		}
	}

	private void onResetTiles(View v) {
		tileOverlayController.resetCurrentOverlay();
	}

	private void onShowDebugTiles(View v) {
		tileOverlayController.toggleErrorOverlay();
	}

	private void onZoomIn(View v) {
		tileOverlayController.zoomIn();
	}

	private void onZoomOut(View v) {
		tileOverlayController.zoomOut();
	}

	/**
	 * At animation start the touch interceptor takes the control wrapper's height, so drags seek
	 * only over the control bar, and weather cell loading begins. In landscape the legend is shown
	 * when the animation ends.
	 */
	private void showControlBar() {
		bottomSection.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.radar_botton_up_animation);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				View controlBar = findView(R.id.control_wrapper);
                ViewGroup.LayoutParams params = touchInterceptor.getLayoutParams();
				params.height = controlBar.getHeight();
                touchInterceptor.setLayoutParams(params);

				weatherCellsController.loadWeather();
			}
            @Override
            public void onAnimationRepeat(Animation aimation) {}
			@Override
			public void onAnimationEnd(Animation animation) {

				if (landscape) {
					legendView.setVisibility(View.VISIBLE);
				}
			}
		});
		bottomSection.startAnimation(anim);
	}

	private void setupControls() {
        LicenseManager settings = Host.geti().getModel().getLicenseManager();
        // Debug builds count as paid. Paid landscape plays from the control bar, paid portrait
        // from the top button, and unpaid users get no play button at all.
        boolean isPaid = BuildFlags.debug || settings.isLicensed();
        boolean enablePlay = landscape && isPaid;
		timeControlBar.setPlayVisible(enablePlay);
		if (enablePlay) {
			playButton = timeControlBar.getPlayButton();
		}
		topPlayButton.setVisibility(landscape || !isPaid ? View.GONE : View.VISIBLE);

		TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
		timeLineSeekBar.setTimeZone(weatherCellsController.location.getInfo().getTimeZone());
		setupTimeline();
        // Listeners go on whichever button playButton refers to after the swap above.
        playButton.onPlay.add(e -> onPlayStart(e));
        playButton.onPause.add(e -> onPlayStop(e));
		WeatherCellsBar weatherCellsBar = timeLineSeekBar.getWeatheCellsBar();
		weatherCellsController.applyLayout(weatherCellsBar);

		findView(R.id.control_wrapper).requestLayout();
	}

	private void onPlayStart(Event e) {
        tileOverlayController.onPlayClick();
	}

	private void onPlayStop(Event e) {
        tileOverlayController.onPauseClick();
	}

	/**
	 * Fills the seek bar with one point per frame and starts it at the frame marked isNow. Each
	 * point's progress is index / (size - 1), so with 10 frames frame 3 sits at 3/9 ≈ 0.33. The
	 * "LIVE" label replaces the time on the current frame.
	 */
	private void setupTimeline() {
		TimeLineSeekBar timeLineSeekBar = timeControlBar.getTimeLineSeekBar();
		List<RadarFrame> frames = tileOverlayController.getTimeMoments();
		if (frames.isEmpty()) {
			return;
		}

		final String liveLabel = LocaleStrings.get("LIVE");
		int timelineProgress = ListUtil.indexOf(frames, new ListUtil.Condition<RadarFrame>() {
			@Override
			protected boolean condition() {
				return getItem().isNow;
			}
		});

		timeLineSeekBar.setMax(frames.size() - 1);
		final List<TimePoint> timePoints = new ArrayList<>();
		ListUtil.forEachIndexed(frames, new ListUtil.IndexedAction<RadarFrame>() {
			@Override
			public void run() {
				String label = item.isNow
						? liveLabel
						: TimeLineSeekBar.formatTime(Time.plusHours(item.getTimestamp(), weatherCellsController.location.getInfo().getTimeZone()));
				float progress = (float)index / (frames.size() - 1);
				timePoints.add(new TimePoint(label, item.isNow, item.getTimestamp(), progress));
			}
		});

		timeLineSeekBar.setValues(timePoints);
		timeLineSeekBar.setProgress(timelineProgress);

		timeLineSeekBar.setProgressChangeListener(new TimeLineSeekBar.ProgressChangeListener() {
			@Override
			public void onTouchStart(SeekBar seekBar) {
				onStartTracking(seekBar);
			}

			@Override
			public void onProgressChange(SeekBar seekBar, int progress, boolean fromUser) {
				onProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onTouchEnd(SeekBar seekBar) {
				onStopTracking(seekBar);
			}
		});
	}

	/**
	 * Ignored after destruction or before the control bar exists.
	 */
	public void setTimelineProgress(int value) {
		if (isDestroyed) {
			return;
		}

		if (timeControlBar != null) {
			timeControlBar.getTimeLineSeekBar().setProgress(value);
		}
	}

	public void onStartTracking(SeekBar seekBar) {
		Logger.logInfo(TAG, "onStartTackingTouch");

		tileOverlayController.onStartTrackingTouch();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (isDestroyed) {
			return;
		}

		// A user drag jumps the overlay to the frame at that index and puts the play button back
		// into action state 0.
		if (fromUser) {
			isUserSeeking = false;
			RadarFrame currentMoment = tileOverlayController.getTimeMoments().get(progress);
            tileOverlayController.showOverlayForTimeMoment(currentMoment);
            playButton.setActionState(0);
		}

        if(tileOverlayController == null) {
            return;
        }

		// The badge appears only while the controller is playing or the user is dragging.
		if (tileOverlayController.isPlaying() || fromUser) {
			showTimeBadge(progress);
		}

	}

	/**
	 * Hides the badge and tells the overlay controller the drag has ended.
	 */
	public void onStopTracking(SeekBar seekBar) {
		Logger.logInfo("YoRadar::RadarFragment", "onStopTrackingTouch");
		hideTimeBadge();
		tileOverlayController.onStopTrackingTouch();
	}

	private void hideTimeBadge() {
		// Animates the badge out only when it is visible, so repeated calls do nothing.
		if (timeBadge.getVisibility() == View.VISIBLE) {
			ViewAnimator.hide(timeBadge);
		}
	}

	/**
	 * Labels the badge with the frame's time in the radar location's zone. The current frame reads
	 * "LIVE" unless the provider is NWS_RADAR, which always shows clock time.
	 */
	private void showTimeBadge(int progress) {
		RadarFrame currentMoment = tileOverlayController.getTimeMoments().get(progress);
		String time = TimeLineSeekBar.formatTime(Time.plusHours(currentMoment.getTimestamp(), weatherCellsController.location.getInfo().getTimeZone()));

		String timeLabel = time;
		if (tileOverlayController.getProviderType() != RadarSource.NWS_RADAR && currentMoment.isNow) {
			timeLabel = LocaleStrings.get("LIVE");
		}
		timeBadge.setText(timeLabel);
		timeBadge.setVisibility(View.VISIBLE);
	}
}
