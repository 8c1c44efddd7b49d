/*
 * Builds the unlock-landscape prompt: an AlertDialog with a localized title, text and unlock
 * button, whose click and dismissal fire the unlockClicked and dismissed signals. Callers
 * subscribe to the signals and show the returned dialog. Each createDialog call builds a fresh
 * dialog, and all of them fire the same two signals.
 */
package yo.host.ui.landscape.unlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.dates.LocaleStrings;
import rs.lib.core.event.Signal;

import yo.app.R;

public final class UnlockLandscapeDialog {
    public final Signal<Object> dismissed;
    private final Activity activity;
    public final Signal<Object> unlockClicked;

    public UnlockLandscapeDialog(Activity activity) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        this.activity = activity;
        this.unlockClicked = new Signal();
        this.dismissed = new Signal();
    }

    public final AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) this.activity);
        builder.setTitle((CharSequence) LocaleStrings.get("Get Full Version"));


        // Inflated with no parent, because setView below places the layout inside the dialog.
        View view = LayoutInflater.from((Context) this.activity).inflate(R.layout.unlock_landscape_dialog, null, false);
        View unlockBtn = view.findViewById(R.id.install_full_version);

        Intrinsics.checkExpressionValueIsNotNull(unlockBtn, "view.findViewById(R.id.install_full_version)");
        Button btn = (Button) unlockBtn;
        btn.setText((CharSequence) LocaleStrings.get("Unlock landscape"));
        btn.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The click only fires the signal; this handler does not dismiss the dialog.
                UnlockLandscapeDialog.this.unlockClicked.dispatch(null);
            }
        }));

        View textView = view.findViewById(R.id.install_full_version_text);

        Intrinsics.checkExpressionValueIsNotNull(textView, "view.findViewById(R.id.install_full_version_text)");
        ((TextView) textView).setText((CharSequence) LocaleStrings.get("All the landscapes available in Full Version of YoWindow"));

        builder.setView(view);

        AlertDialog dialog = builder.create();

        // The dismiss listener fires on any dismissal, so a subscriber can receive dismissed after
        // unlockClicked as well as without it.
        dialog.setOnDismissListener((DialogInterface.OnDismissListener) (new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface it) {
                UnlockLandscapeDialog.this.dismissed.dispatch(null);
            }
        }));

        Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
        return dialog;
    }
}
