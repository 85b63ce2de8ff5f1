/*
 * WebView client that routes resource loads through MainActivity.interceptRequest and marks the
 * app ready and reinjects safe-area values at each page stage. It schedules the loading screen to
 * fade out 2.6 seconds after a page finishes, and it decides which main-frame navigations stay in
 * the WebView.
 */
package app.shell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import online.syvero.games.russia.MainActivity;

public final class WebNavigationClient extends WebViewClient {
    public final MainActivity activity;

    public WebNavigationClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return MainActivity.interceptRequest(activity, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // appReady is set at the start, the first visible commit and the finish, so whichever of
        // these callbacks fires first sets it.
        activity.appReady = true;
        activity.applySafeAreaInsets();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        activity.appReady = true;
        activity.applySafeAreaInsets();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.appReady = true;
        activity.applySafeAreaInsets();
        // Action 7 falls to the default branch of ActivityActionRunnable, which calls
        // fadeOutLoading.
        activity.mainHandler.postDelayed(new ActivityActionRunnable(activity, 7), 2600L);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Subframe navigations are never overridden and load normally.
        if (!request.isForMainFrame()) {
            return false;
        }
        String scheme = url.getScheme();
        String host = url.getHost();
        // Own hosts stay inside the WebView.
        if ("https".equals(scheme)
                && ("play.studio.example".equalsIgnoreCase(host) || "account.studio.example".equalsIgnoreCase(host))) {
            return false;
        }
        // Other web, mail and phone links open externally; everything else is blocked.
        if (!"http".equals(scheme) && !"https".equals(scheme) && !"mailto".equals(scheme) && !"tel".equals(scheme)) {
            // A scheme outside the four listed, such as intent or javascript, returns true without
            // starting anything, so nothing loads.
            return true;
        }
        try {
            // If no app can handle the link, the exception is ignored and the WebView still does
            // not navigate.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }
}
