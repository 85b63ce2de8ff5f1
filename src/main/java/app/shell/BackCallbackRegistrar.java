/*
 * Registers a BackInvokedListener with a window's OnBackInvokedDispatcher at default priority, so
 * system back events reach the activity's handleBack.
 */
package app.shell;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
