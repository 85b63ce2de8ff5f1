/*
 * Turns window insets into safe-area margins. For each edge it takes the largest of the status
 * bar, cutout and navigation bar insets, stores the results on the activity in density-independent
 * units, pads the loading view in pixels, and pushes the values to the page through
 * applySafeAreaInsets.
 */
package app.shell;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import online.syvero.games.russia.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left = 0;
        int right = 0;
        int bottom = 0;
        int top = 0;
        // Values computed before a failure are kept; the rest stay 0.
        try {
            // From API 30, status bar and cutout insets are read even while the bars are hidden,
            // and navigation bar insets are merged into each side with max.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets barInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.displayCutout());
                Insets navInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                top = Math.max(barInsets.top, navInsets.top);
                right = Math.max(barInsets.right, navInsets.right);
                bottom = Math.max(barInsets.bottom, navInsets.bottom);
                left = Math.max(barInsets.left, navInsets.left);
            } else {
                // Older APIs use the system window insets, and from API 28 each side is raised to
                // the cutout's safe inset when that value is larger.
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        top = Math.max(top, cutout.getSafeInsetTop());
                        right = Math.max(right, cutout.getSafeInsetRight());
                        bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                        left = Math.max(left, cutout.getSafeInsetLeft());
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Density is clamped to at least 1, so converting never enlarges a value; for example, 96
        // px at density 3.0 becomes 32.0.
        float density = Math.max(1.0f, activity.getResources().getDisplayMetrics().density);
        activity.safeTop = top / density;
        activity.safeRight = right / density;
        activity.safeBottom = bottom / density;
        activity.safeLeft = left / density;
        if (activity.loadingView != null) {
            // The padding adds the raw pixel insets to fixed margins of 20 dp on the sides and 24
            // dp at top and bottom.
            activity.loadingView.setPadding(activity.dp(20) + left, activity.dp(24) + top,
                    activity.dp(20) + right, activity.dp(24) + bottom);
        }
        activity.applySafeAreaInsets();
        // The insets are returned unchanged, so they are passed through rather than consumed.
        return insets;
    }
}
