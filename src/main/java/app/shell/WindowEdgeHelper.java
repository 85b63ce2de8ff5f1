/*
 * Edge-to-edge helpers: one stops the decor view from fitting content inside the system bars, and
 * the other clears the light appearance of both bar types.
 */
package app.shell;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowEdgeHelper {
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void clearLightSystemBars(WindowInsetsController controller) {
        // The mask names both light flags and the value is 0, so both flags are cleared and other
        // appearance bits keep their state.
        controller.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        );
    }
}
