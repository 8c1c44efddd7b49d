package yo.host.ui.landscape.viewmodel.state;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * Something the view model asks the organizer to start: requestCode says what, and comes back
 * with its result.
 */
public class LandscapeAction {
    public final int requestCode;
    public Bundle extras = new Bundle();
    public Uri uri;
    public ClipData clipData;

    public LandscapeAction(int requestCode) {
        this.requestCode = requestCode;
    }
}
