/*
 * Sets a window's layout attributes so its content may extend into display cutouts on the screen's
 * short edges.
 */
package app.shell;

import android.view.WindowManager;

public abstract class CutoutModeHelper {
    public static void enableShortEdgeCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
