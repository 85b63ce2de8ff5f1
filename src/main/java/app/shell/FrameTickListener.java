/*
 * Choreographer frame callback that posts action 2 of ActivityActionRunnable to the activity's
 * main handler when a frame arrives, which in turn calls ensureWebView.
 */
package app.shell;

import android.view.Choreographer;

import online.syvero.games.russia.MainActivity;

public final class FrameTickListener implements Choreographer.FrameCallback {
    public final MainActivity activity;

    public FrameTickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void doFrame(long frameTimeNanos) {
        activity.mainHandler.post(new ActivityActionRunnable(activity, 2));
    }
}
