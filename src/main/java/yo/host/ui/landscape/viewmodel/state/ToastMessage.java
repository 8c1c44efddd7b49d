/*
 * Text and Toast length the view shows; a failed import sends LENGTH_LONG.
 */
package yo.host.ui.landscape.viewmodel.state;

public class ToastMessage {
    public final CharSequence text;
    public final int duration;

    public ToastMessage(CharSequence text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
