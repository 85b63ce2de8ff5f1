/*
 * Platform back callback that forwards every system back invocation to the activity's handleBack;
 * BackCallbackRegistrar registers it at default priority.
 */
package app.shell;

import android.window.OnBackInvokedCallback;

import online.syvero.games.russia.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onBackInvoked() {
        activity.handleBack();
    }
}
