package yo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.Config;
import rs.lib.TimeSystem;
import rs.lib.android.utils.IntentUtil;
import rs.lib.core.event.Event;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskGroup;
import stub.gl.StageSurfaceView;
import yo.host.Host;
import yo.host.ui.RateDialog;
import yo.host.ui.RemindLater;
import yo.lib.gl.YoGlLibrary;
import yo.lib.gl.houses.StationLandscape;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;

/**
 * The main screen: the home location's landscape on the GL surface, at the home's moment and
 * weather, with the time and temperature indicators and the weather state panel over it. The
 * landscape is the one chosen for the home when the code has it, a photo landscape from the
 * server or one of the user's own files; otherwise the station landscape, the one built-in
 * landscape.
 * <p>
 * It loads the UI atlas and shows the indicators, then the landscape's manifest and content; the
 * landscape is then attached and shown in the whole surface, under the indicators. The scene
 * plays while the screen is resumed.
 * <p>
 * When its time has come (RemindLater), the screen asks for a rating in the store (RateDialog).
 */
public class MainFragment extends Fragment {
    public static final String STATION_ID = "com.yowindow.station";

    private StageSurfaceView surface;
    private YoStageModel stageModel;
    private YoStage yoStage;
    private String landscapeId;
    private Landscape landscape;
    private TimeIndicator timeIndicator;
    private TemperatureIndicator temperatureIndicator;
    private WeatherStatePanel weatherStatePanel;
    private RateDialog rateDialog;
    public final RemindLater remindLater = new RemindLater();
    private boolean isOpened;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TimeSystem.getInstance().setIs24Hour(DateFormat.is24HourFormat(inflater.getContext()));
        surface = new StageSurfaceView(inflater.getContext());
        Location home = Host.geti().getModel().getHomeLocation();
        stageModel = new YoStageModel(new MomentModel(home));
        yoStage = new YoStage(surface.getRenderer(), stageModel);
        surface.getStage().addChild(yoStage);
        surface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layout(right - left, bottom - top));

        TaskGroup preload = new TaskGroup();
        preload.setName("MainFragment preload");
        preload.add(YoGlLibrary.getThreadInstance().createUiAtlasTask(surface.getRenderer()));
        preload.onFinishSignal.add(e -> {
            if (preload.isSuccess() && surface != null) {
                showIndicators();
                selectLandscape();
            }
        });
        preload.start();
        return surface;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Opens the app's page in the store app.
     */
    public void openStore() {
        startActivity(IntentUtil.createActionIntent());
    }

    public StageSurfaceView getSurface() {
        return surface;
    }

    public YoStage getYoStage() {
        return yoStage;
    }

    public Landscape getLandscape() {
        return landscape;
    }

    /**
     * Opens the landscape chosen for the home, unless it is the one open or loading, which is
     * disposed otherwise. A photo landscape is one from the server (its id is a URL) or a file of
     * the user's; any other id gives the station. The manifest is loaded when the app does not
     * hold it or it is marked for reload; the version of a server landscape that the app holds is
     * checked on the server.
     */
    public void selectLandscape() {
        LocationInfo homeInfo = Host.geti().getModel().getHomeLocation().getInfo();
        String id = homeInfo == null ? null : homeInfo.findLandscapeId();
        if (!LandscapeInfo.isRemote(id) && (id == null || !id.startsWith("file://"))) {
            id = STATION_ID;
        }
        if (id.equals(landscapeId)) {
            return;
        }
        disposeLandscape();
        String selected = landscapeId = id;
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        if (info != null && info.hasManifest() && !info.isReloadPending()) {
            if (LandscapeInfo.isRemote(id)) {
                new CheckLandscapeServerVersionTask(id).start();
            }
            loadLandscape();
            return;
        }
        LandscapeManifestLoadTask task = new LandscapeManifestLoadTask(id);
        task.onFinishSignal.add(e -> {
            if (!task.isSuccess() && selected.equals(landscapeId)) {
                // a failed load leaves the id free for the next pick
                landscapeId = null;
            }
            if (task.isSuccess() && surface != null && selected.equals(landscapeId)) {
                loadLandscape();
            }
        });
        task.start();
    }

    private void disposeLandscape() {
        if (landscape != null && landscape.getRootPart().isAttached) {
            landscape.detach();
            yoStage.removeChild(landscape);
        }
        if (landscape != null) {
            // also one whose preload still runs
            landscape.dispose();
        }
        landscape = null;
        isOpened = false;
    }

    private void loadLandscape() {
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        Landscape loading = landscape = STATION_ID.equals(landscapeId) ? new StationLandscape() : new PhotoLandscape();
        landscape.onHostEvent.add(this::onLandscapeHostEvent);
        landscape.init(yoStage, info);
        Task task = landscape.createPreloadTask(yoStage);
        task.onFinishSignal.add(e -> {
            if (!task.isSuccess() && loading == landscape) {
                // a failed preload leaves the id free for the next pick
                landscapeId = null;
            }
            if (surface != null && loading == landscape) {
                openLandscape(info);
            }
        });
        task.start();
    }

    /**
     * What the landscape asks of the app: a tap on the town's clock opens the alarm clock.
     */
    private void onLandscapeHostEvent(Event e) {
        if ("openAlarmClock".equals(e.type)) {
            startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS));
        }
    }

    private void openLandscape(LandscapeInfo info) {
        landscape.attach(info);
        yoStage.addChildAt(landscape, 0);
        landscape.setPlay(stageModel.isPlay());
        layout(surface.getWidth(), surface.getHeight());
    }

    private void showIndicators() {
        timeIndicator = new TimeIndicator(stageModel.moment);
        temperatureIndicator = new TemperatureIndicator(stageModel.momentModel);
        temperatureIndicator.fontStyle = surface.getStage().getUiManager().theme.largeFontStyle;
        weatherStatePanel = new WeatherStatePanel(stageModel.momentModel);
        yoStage.addChild(timeIndicator);
        yoStage.addChild(temperatureIndicator);
        yoStage.addChild(weatherStatePanel);
        layout(surface.getWidth(), surface.getHeight());
    }

    /**
     * The landscape fills the surface; the time is at the top left with the weather state panel
     * under it, the temperature at the top right.
     */
    private void layout(int width, int height) {
        yoStage.setSize(width, height);
        if (timeIndicator == null) {
            return;
        }
        float margin = 8 * Config.scale;
        timeIndicator.setX(margin);
        timeIndicator.setY(margin);
        temperatureIndicator.setSize(100 * Config.scale, 60 * Config.scale);
        temperatureIndicator.setX(width - margin - temperatureIndicator.getWidth());
        temperatureIndicator.setY(margin);
        weatherStatePanel.setX(margin);
        weatherStatePanel.setY(margin + 40 * Config.scale);
        if (landscape == null || !landscape.getRootPart().isAttached) {
            return;
        }
        landscape.setViewport(width, height);
        if (!isOpened && width > 0) {
            // opened once fitted to the surface: the station's train comes in at the land's edge
            isOpened = true;
            landscape.apply();
            landscape.opened();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setPlay(true);
        if (remindLater.take()) {
            rateDialog = new RateDialog(this);
            rateDialog.show();
        }
    }

    @Override
    public void onPause() {
        setPlay(false);
        super.onPause();
    }

    private void setPlay(boolean value) {
        stageModel.setPlay(value);
        if (landscape != null) {
            landscape.setPlay(value);
        }
    }

    @Override
    public void onDestroyView() {
        if (rateDialog != null) {
            rateDialog.stop();
        }
        disposeLandscape();
        landscapeId = null;
        surface.getStage().dispose();
        stageModel.dispose();
        stageModel.momentModel.dispose();
        surface = null;
        super.onDestroyView();
    }
}
