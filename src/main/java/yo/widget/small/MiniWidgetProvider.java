/*
 * Each widget instance is drawn by reading the home location's current weather from the host
 * model, measuring the temperature text against the widget's minimum width and pushing RemoteViews
 * to the AppWidgetManager. onUpdate and onAppWidgetOptionsChanged go through update for single
 * ids, while the shared static listener redraws every instance through updateAll when the home
 * weather fires a change.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import rs.lib.android.ui.DisplayUtil;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.small.layout.MiniWidgetSizer;

/**
 * The small widget: the home location's current temperature, in the text size that
 * MiniWidgetSizer fits to the widget's width. It starts the app's model, as the launcher does,
 * and shows again when the home's weather changes or the widget is resized.
 */
public class MiniWidgetProvider extends AppWidgetProvider {
    /**
     * Static so that the same listener object is registered each time and keeps working after this
     * provider instance, which the system creates per broadcast, is gone. Host.geti() serves as
     * the Context.
     */
    private static final EventListener<Event> onHomeWeatherChange = e -> updateAll(Host.geti());

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            update(context, manager, id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        update(context, manager, id);
    }

    private static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The ids are looked up from the manager, so a weather change redraws every placed
        // instance of this widget.
        for (int id : manager.getAppWidgetIds(new ComponentName(context, MiniWidgetProvider.class))) {
            update(context, manager, id);
        }
    }

    private static void update(Context context, AppWidgetManager manager, int id) {
        HostModel model = Host.geti().getModel();
        model.start();
        Location home = model.getHomeLocation();
        // The listener is registered on every update, so redraws on weather changes start after
        // the first widget update.
        home.weather.getOnChange().add(onHomeWeatherChange);

        MiniWidgetSizer sizer = new MiniWidgetSizer();
        sizer.text = WeatherUtil.formatTemperature(home.weather.current.weather, false);
        // The widget option is in dp while the sizer works in pixels, so it is converted first; a
        // missing option reads as 0.
        sizer.availableSize = DisplayUtil.dpToPx(context, manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        sizer.computeLayout();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.mini_widget);
        views.setTextViewText(R.id.temperature, sizer.text);
        // The sizer's result is applied as sp, so the text also follows the user's font scale.
        views.setTextViewTextSize(R.id.temperature, TypedValue.COMPLEX_UNIT_SP, sizer.getScaledSize());
        manager.updateAppWidget(id, views);
    }
}
