/*
 * Sets the error row's text and Retry label from LocaleStrings and sends each Retry tap to the
 * view model's onRetryClick().
 */
package yo.host.ui.landscape.holders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rs.lib.dates.LocaleStrings;
import yo.app.R;
import yo.host.ui.landscape.viewmodel.LandscapeViewModel;

/**
 * The row shown when categories failed to load, with Retry.
 */
public class ErrorViewHolder extends BaseCategoryViewHolder {
    private final LandscapeViewModel viewModel;

    public ErrorViewHolder(View itemView, LandscapeViewModel viewModel) {
        super(itemView);
        this.viewModel = viewModel;
    }

    public void bind() {
        ((TextView) itemView.findViewById(R.id.text)).setText(LocaleStrings.get("Error"));
        Button retry = itemView.findViewById(R.id.button);
        retry.setText(LocaleStrings.get("Retry"));
        // Set again on every bind, replacing the previous listener instead of adding another.
        retry.setOnClickListener(v -> viewModel.onRetryClick());
    }
}
