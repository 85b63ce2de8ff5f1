/*
 * Handles the retry button on the download error screen. After haptic feedback it hides the
 * button, shows the progress bar and percent text again to undo the failure step, and calls
 * startVaultInit.
 */
package app.shell;

import android.view.HapticFeedbackConstants;
import android.view.View;

import online.syvero.games.russia.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        activity.retryButton.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.VISIBLE);
        if (activity.percentText != null) {
            activity.percentText.setVisibility(View.VISIBLE);
        }
        activity.startVaultInit();
    }
}
