/*
 * Stand-in for the phone: the start command. It starts the game server stand-in and launches
 * MainActivity on its host, Robolectric, doing the host's part and no more: the installer's
 * signing certificate, the activity's creation and resume, the main looper, and the WebView's
 * request for the page it loads. It prints what the launch screen shows as it changes.
 * Run from the project root: mvn -q test -Dtest=StartApp   (-Dserver=down leaves the server off)
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import online.syvero.games.russia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = "down".equals(System.getProperty("server")) ? null : GameServer.start();
        System.out.println("game server stand-in: " + (server == null ? "down" : "http://127.0.0.1:" + PackBuilder.PORT));
        try {
            MainActivity activity = launch(true).get();
            if (!activity.pageLoaded) return;
            WebView webView = activity.webView;
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("loaded: " + url);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            WebResourceResponse page = client.shouldInterceptRequest(webView, request(url, true));
            System.out.println("served: " + (page == null ? "nothing (left to the network)"
                    : page.getStatusCode() + " " + page.getMimeType() + " " + page.getEncoding() + ", "
                    + page.getData().readAllBytes().length + " bytes"));
            client.onPageFinished(webView, url);
            idleFor(Duration.ofMillis(3000));
            System.out.println("launch screen faded out: " + (activity.loadingView.getVisibility() == View.GONE));
        } finally {
            if (server != null) server.stop(0);
        }
    }

    /** The installer's part: the release certificate as the package's signing info. */
    public static void installCertificate() throws Exception {
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[]{new Signature(Files.readAllBytes(PackBuilder.CERT))});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signingInfo = si;
    }

    /**
     * Installs the certificate, creates and resumes MainActivity, runs the main looper until the
     * loading step has ended, then shows the activity's window.
     */
    public static ActivityController<MainActivity> launch(boolean print) throws Exception {
        installCertificate();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        settle(controller.get(), print);
        return controller.visible();
    }

    /** Runs the main looper, a task at a time, until the start page is loaded or the error screen shows. */
    public static void settle(MainActivity activity, boolean print) throws InterruptedException {
        String shown = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            String now = "status: " + activity.statusText.getText()
                    + (activity.percentText.getVisibility() == View.VISIBLE ? " | " + activity.percentText.getText() : "")
                    + " | footer: " + activity.footerText.getText()
                    + (activity.retryButton.getVisibility() == View.VISIBLE ? " | retry button: " + activity.retryButton.getText() : "");
            if (print && !now.equals(shown)) System.out.println(now);
            shown = now;
            if (activity.pageLoaded || activity.retryButton.getVisibility() == View.VISIBLE) return;
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Lets the main looper's clock run on, as time passes on a phone. */
    public static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** A request as the WebView makes it. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
