/*
 * Service worker client that sends every worker resource request through
 * MainActivity.interceptRequest, the same path WebNavigationClient uses, so worker fetches and
 * page fetches are served alike.
 */
package app.shell;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import online.syvero.games.russia.MainActivity;

public final class WorkerRequestInterceptor extends ServiceWorkerClient {
    public final MainActivity activity;

    public WorkerRequestInterceptor(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return MainActivity.interceptRequest(activity, request);
    }
}
