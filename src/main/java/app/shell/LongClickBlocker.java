/*
 * Stateless long-click listener that returns true for every view it is attached to.
 */
package app.shell;

import android.view.View;

public final class LongClickBlocker implements View.OnLongClickListener {
    // Consumes long presses so no context menu or selection appears.
    @Override public boolean onLongClick(View view) {
        return true;
    }
}
