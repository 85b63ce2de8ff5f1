/*
 * Checks how MainActivity drives the game page once the WebView exists: which links leave the app,
 * when the launch screen fades, how safe-area insets reach the page as CSS variables, the
 * JavaScript bridge, Back handling and pause or resume. Each test starts the local game server and
 * launches the activity through StartApp, then calls the WebViewClient or bridge directly as the
 * WebView would. Page scripts are observed through the last JavaScript the shadow WebView
 * evaluated, and timed steps advance the main looper with StartApp.idleFor. Back follows a fixed
 * order: while loading it closes the activity, afterwards it asks the page first and then needs a
 * second press within a short window.
 */
package online.syvero.games.russia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() throws Exception {
        server = GameServer.start();
        controller = StartApp.launch(false);
        activity = controller.get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The page finishes loading and the launch screen has faded out. */
    private void pageReady() {
        // Three seconds covers the fade that follows onPageFinished; pageReadyPushesTheSafeArea
        // shows it still visible at 2.5 s and gone by 3 s.
        client.onPageFinished(webView, VaultTest.START_URL);
        StartApp.idleFor(Duration.ofMillis(3000));
    }

    private MainActivity.AndroidBridge bridge() {
        return (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("RussiaSyveroNative");
    }

    /** Calls haptic(type) as the page would and returns the feedback the WebView was asked to play. */
    private int haptic(String type) {
        // A one-element array lets the anonymous WebView write the played constant back; -1 stays
        // if nothing was played.
        int[] played = {-1};
        WebView page = activity.webView;
        // The bridge looks up activity.webView when it runs, so swapping the field briefly
        // captures the haptic request; it is put back so later calls reach the real WebView.
        activity.webView = new WebView(activity) {
            @Override public boolean performHapticFeedback(int feedback, int flags) {
                played[0] = feedback;
                return true;
            }
        };
        bridge().haptic(type);
        // The bridge posts its work to the main looper, so the haptic only plays once the looper
        // is idled.
        StartApp.idleFor(Duration.ZERO);
        activity.webView = page;
        return played[0];
    }

    /** Answers the page's back handler with the given value, as the WebView would. */
    private void back(String pageAnswer) {
        // Back evaluates a script that calls the page's __rvzHandleAndroidBack; the answer arrives
        // as a JSON string, so "1" and "0" are quoted.
        activity.onBackPressed();
        assertTrue(lastScript().contains("__rvzHandleAndroidBack"));
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(pageAnswer);
    }

    @Test
    public void linkPolicy() {
        // With the request flag false a foreign https URL stays in the WebView; with it true only
        // https studio hosts stay, matched without regard to case.
        assertFalse(client.shouldOverrideUrlLoading(webView, StartApp.request("https://ads.example/frame", false)));
        assertFalse(client.shouldOverrideUrlLoading(webView, StartApp.request("https://play.studio.example/x", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, StartApp.request("https://ACCOUNT.studio.example/", true)));
        // Plain http, mailto and tel are handed to the system as ACTION_VIEW with the URL
        // unchanged, even for a studio host.
        for (String url : new String[]{"http://example.org/news", "http://play.studio.example/x", "mailto:help@studio.example", "tel:+7000"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, StartApp.request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // intent: and javascript: URLs are consumed but open nothing, which the null next activity
        // below confirms.
        assertTrue(client.shouldOverrideUrlLoading(webView, StartApp.request("intent://x#Intent;end", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, StartApp.request("javascript:alert(1)", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageReadyPushesTheSafeAreaAndFadesTheLaunchScreen() {
        assertFalse(activity.appReady);
        // onPageStarted alone marks the app ready and pushes the safe-area variables.
        client.onPageStarted(webView, VaultTest.START_URL, null);
        assertTrue(activity.appReady);
        assertTrue(lastScript().contains("--native-safe-top"));

        // Overwriting the last script proves the configuration change pushes the variables again
        // within 80 ms.
        webView.evaluateJavascript("0", null);
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        StartApp.idleFor(Duration.ofMillis(80));
        assertTrue(lastScript().contains("--native-safe-top"));

        client.onPageFinished(webView, VaultTest.START_URL);
        StartApp.idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        StartApp.idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertNull(activity.loadingView.artBitmap);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsTakeTheLargestPerEdgeInCssPixels() {
        // xxhdpi is 3 pixels per CSS pixel; each edge takes the largest inset of any type, e.g.
        // top max(72, 60, 96) = 96 / 3 = 32 and left max(30, 15) = 10.
        client.onPageCommitVisible(webView, VaultTest.START_URL);
        WindowInsets insets = new WindowInsets.Builder()
                .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsetsIgnoringVisibility(WindowInsets.Type.displayCutout(), Insets.of(30, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(15, 96, 45, 144))
                .build();
        activity.rootLayout.dispatchApplyWindowInsets(insets);
        assertTrue(lastScript(), lastScript().contains("'--native-safe-top','32.0px'"));
        assertTrue(lastScript().contains("'--native-safe-right','15.0px'"));
        assertTrue(lastScript().contains("'--native-safe-bottom','48.0px'"));
        assertTrue(lastScript().contains("'--native-safe-left','10.0px'"));
        // The launch screen's padding is checked apart from the CSS values, expecting 90 on the
        // left and 168 on top.
        assertEquals(60 + 30, activity.loadingView.getPaddingLeft());
        assertEquals(72 + 96, activity.loadingView.getPaddingTop());
    }

    @Test
    public void pageBridge() {
        MainActivity.AndroidBridge bridge = bridge();
        assertTrue(bridge.isNativeAndroid());
        // The data URL is accepted and a toast names the postcard by its title once the main
        // looper runs.
        assertTrue(bridge.shareImageDataUrl("data:image/png;base64,AA==", "Red Square"));
        StartApp.idleFor(Duration.ZERO);
        assertEquals("\ud83d\udcf8 Postcard saved: Red Square", ShadowToast.getTextOfLatestToast());
        assertEquals(6, haptic("medium"));

        // notifyAppReady hides the launch screen within 400 ms, much sooner than the
        // onPageFinished path.
        bridge.notifyAppReady();
        StartApp.idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    @Test
    public void bridgeRules() {
        assertEquals(16, haptic("success"));
        assertEquals(3, haptic("light"));
        // A null type plays the same feedback as light, and a null title falls back to the default
        // name in the toast.
        assertEquals(3, haptic(null));
        bridge().shareImageDataUrl("data:image/png;base64,AA==", null);
        StartApp.idleFor(Duration.ZERO);
        assertEquals("\ud83d\udcf8 Postcard saved: Moscow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesWhileLoadingThenAsksThePageThenNeedsTwoPresses() {
        // Before the page is ready Back closes the activity at once; the flag is reset so later
        // checks start clean.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();

        pageReady();
        // The page answered "0", so it did not handle Back: a toast and haptic ask for a second
        // press instead of closing.
        back("\"0\"");
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(webView).lastHapticFeedbackPerformed());
        // A press 2000 ms after the first still counts as the second, and the page is asked again
        // before finishing.
        StartApp.idleFor(Duration.ofMillis(2000));
        activity.backCallback.onBackInvoked();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(activity.isFinishing());

        // Destroying the activity drops its back callback.
        controller.pause().stop().destroy();
        assertNull(activity.backCallback);
    }

    @Test
    public void backRules() {
        pageReady();
        // "1" means the page handled Back itself: no toast and no exit.
        back("\"1\"");
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        back("\"0\"");
        // After 2300 ms the first press has expired, so this press only starts a new window and
        // the activity stays open.
        StartApp.idleFor(Duration.ofMillis(2300));
        back("\"0\"");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        pageReady();
        controller.pause();
        // Pause tells the page through a guarded call, so a page without the hook is unaffected,
        // and pauses the WebView too.
        assertEquals("window.__rvzSetAppPaused && window.__rvzSetAppPaused(true);", lastScript());
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertEquals("window.__rvzSetAppPaused && window.__rvzSetAppPaused(false);", lastScript());
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        StartApp.idleFor(Duration.ZERO);
        assertTrue(lastScript().contains("--native-safe-top"));
        // Resume pushes the safe-area variables again, and long clicks on the WebView are
        // consumed.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
    }

    @Test
    public void webViewCacheIsClearedOncePerBundleVersion() throws Exception {
        // The first launch clears the WebView cache and stores bundle version 57; a second launch
        // with that version stored does not clear it.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(57, activity.getSharedPreferences("russia_syvero_meta", 0).getInt("asset_bundle_version", 0));
        MainActivity next = StartApp.launch(false).get();
        assertFalse(shadowOf(next.webView).wasClearCacheCalled());
    }
}
