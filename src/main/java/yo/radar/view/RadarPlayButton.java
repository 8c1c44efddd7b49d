/*
 * An image button that toggles between play and pause: each click dispatches the signal for the
 * current state, onPlay in state 0 and onPause in state 1, then flips the state and its icon.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

import yo.app.R;

public class RadarPlayButton extends AppCompatImageButton {

    public Signal<Event> onPlay = new Signal<>();
    public Signal<Event> onPause = new Signal<>();
    /**
     * 0 shows the play icon and 1 the pause icon.
     */
    private int actionState = 0;


    public RadarPlayButton(Context context) {
        this(context, null, 0);
    }

    public RadarPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadarPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupClickListener();
    }

    private void setupClickListener() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });
        // Starts in state 0, so the play icon is shown before any click.
        setActionState(0);
    }

    private void onButtonClick(View v) {
        dispatchAction(actionState);
    }

    /**
     * Values other than 0 or 1 match no case, so such a click neither dispatches nor changes
     * state.
     */
    private void dispatchAction(int actionState) {
        switch (actionState) {
            case 0: {
                onPlay.dispatch();
                setActionState(1);
                break;
            }
            case 1: {
                onPause.dispatch();
                setActionState(0);
                break;
            }

        }
    }

    /**
     * The value is stored before the switch, so an unknown state is kept while the icon stays as
     * it was; setting the state here changes the icon without dispatching onPlay or onPause.
     */
    public void setActionState(int actionState) {
        this.actionState = actionState;
        int resId = 0;
        switch(actionState) {
            case 0: {
                resId = R.drawable.ic_play_circle_outline_white_v;
                break;
            }
            case 1: {
                resId = R.drawable.ic_pause_circle_outline_white_v;
                break;
            }
            default: return;
        }
        setImageResource(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.onPlay.removeAll();
        this.onPause.removeAll();
    }
}
