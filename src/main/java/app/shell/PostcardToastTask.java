/*
 * Runs a page request received by the bridge. Kind 0 shows a short localized toast saying a
 * postcard was saved, and any other kind plays haptic feedback on the WebView, with the strength
 * picked from the name.
 */
package app.shell;

import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import online.syvero.games.russia.MainActivity;

public final class PostcardToastTask implements Runnable {
    public final String name;
    public final int kind;
    public final MainActivity.AndroidBridge bridge;

    public PostcardToastTask(MainActivity.AndroidBridge bridge, String name, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.name = name;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                // A null name falls back to a default city name in each variant; for example, the
                // English text reads "Postcard saved: Moscow".
                String persianText = "\ud83d\udcf8 \u06a9\u0627\u0631\u062a\u200c\u067e\u0633\u062a\u0627\u0644 \u00ab"
                        + (name != null ? name : "\u0645\u0633\u06a9\u0648") + "\u00bb \u062b\u0628\u062a \u0634\u062f";
                String englishText = "\ud83d\udcf8 Postcard saved: ".concat(name != null ? name : "Moscow");
                String russianText = "\ud83d\udcf8 \u041e\u0442\u043a\u0440\u044b\u0442\u043a\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430: "
                        .concat(name == null ? "\u041c\u043e\u0441\u043a\u0432\u0430" : name);
                // The activity that owns the bridge.
                MainActivity activity = bridge.activity;
                Toast.makeText(activity, activity.localize(persianText, englishText, russianText), Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // Haptic feedback requested by the page; the name carries the strength.
                MainActivity activity = bridge.activity;
                // Haptics are skipped when the WebView does not exist yet.
                if (activity.webView != null) {
                    // "medium" picks CONTEXT_CLICK, "success" picks CONFIRM only from API 30,
                    // and any other name, including null or "success" on older APIs, falls back
                    // to KEYBOARD_TAP.
                    int feedback = "medium".equals(name) ? HapticFeedbackConstants.CONTEXT_CLICK
                            : "success".equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.KEYBOARD_TAP;
                    activity.webView.performHapticFeedback(feedback,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
                break;
            }
        }
    }
}
