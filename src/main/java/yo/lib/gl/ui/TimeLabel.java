package yo.lib.gl.ui;

import rs.lib.TimeSystem;
import rs.lib.core.event.Event;
import rs.lib.core.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.Moment;
import rs.lib.ui.text.TextField;

/**
 * The local time of a moment as text, in the app's time format, in the stage theme's medium font.
 * While on a stage it follows the moment, the time format and, each second, the clock.
 */
public class TimeLabel extends DisplayObjectContainer {
    private final Moment moment;
    private TextField txt;
    private final Timer timer = new Timer(1000);

    private final EventListener<Event> onChange = e -> update();

    public TimeLabel(Moment moment) {
        this.moment = moment;
        timer.getTickSignal().add(onChange);
    }

    public TextField getTxt() {
        return txt;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        if (txt == null) {
            txt = new TextField(getStage().getUiManager().theme.mediumFontStyle);
            addChild(txt);
        }
        moment.observable.add(onChange);
        TimeSystem.getInstance().onFormatChange.add(onChange);
        timer.start();
        update();
    }

    @Override
    protected void doStageRemoved() {
        moment.observable.remove(onChange);
        TimeSystem.getInstance().onFormatChange.remove(onChange);
        timer.stop();
        super.doStageRemoved();
    }

    private void update() {
        txt.setText(TimeSystem.getInstance().getTimeFormat().format(moment.getLocalTime()));
    }
}
