/*
 * Builds a vertical, centered column in code from a spinner, a text line and a Cancel button, with
 * no layout resource. The button's click is forwarded to the onCancel signal, and setCancelable
 * only hides or shows the button.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rs.lib.core.event.Signal;
import rs.lib.dates.LocaleStrings;

/**
 * A spinner with a text and, when cancelable, a Cancel button, which is told on onCancel.
 */
public class ProgressView extends LinearLayout {
    /**
     * Listeners receive null as the payload, since a click carries no data.
     */
    public final Signal<Object> onCancel = new Signal<>();
    private final TextView text;
    private final Button cancel;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        text = new TextView(context);
        addView(text);
        cancel = new Button(context);
        // The label comes from LocaleStrings, so it follows the app's chosen language.
        cancel.setText(LocaleStrings.get("Cancel"));
        cancel.setOnClickListener(v -> onCancel.dispatch(null));
        addView(cancel);
    }

    public void setText(String value) {
        text.setText(value);
    }

    /**
     * GONE rather than INVISIBLE, so the column closes up around the hidden button; the button is
     * visible until this is called with false.
     */
    public void setCancelable(boolean cancelable) {
        cancel.setVisibility(cancelable ? VISIBLE : GONE);
    }
}
