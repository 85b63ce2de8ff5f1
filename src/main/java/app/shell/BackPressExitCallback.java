/*
 * Receives the page's answer to a back press and, when the page did not handle it, applies a
 * press-twice-to-exit rule. A second unhandled press within 2200 ms finishes the activity.
 * Otherwise the press time is recorded, haptic feedback plays and a short "Press Back again to
 * exit" toast appears.
 */
package app.shell;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.webkit.ValueCallback;
import android.widget.Toast;

import online.syvero.games.russia.MainActivity;

public final class BackPressExitCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public BackPressExitCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onReceiveValue(String handledValue) {
        // The page reports "1" when it handled the back press itself.
        if (handledValue != null && handledValue.contains("1")) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // lastBackPressMs holds the time of the previous unhandled press. For example, presses at
        // 10000 and 11500 ms differ by 1500 ms, which is under 2200, so the second press exits.
        if (now - activity.lastBackPressMs < 2200L) {
            activity.finish();
            return;
        }
        // The new time is stored only on the first press, so a third press compares against the
        // second.
        activity.lastBackPressMs = now;
        activity.webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        String message = activity.localize(
                "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647\u060c \u062f\u06a9\u0645\u0647\u0654 \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0632\u0646\u06cc\u062f",
                "Press Back again to exit",
                "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041d\u0430\u0437\u0430\u0434\u00bb \u0435\u0449\u0451 \u0440\u0430\u0437 \u0434\u043b\u044f \u0432\u044b\u0445\u043e\u0434\u0430");
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
