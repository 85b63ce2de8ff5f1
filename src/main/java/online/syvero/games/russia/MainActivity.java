/*
 * Runs the game in a full-screen WebView behind a localized launch screen, and answers the page's
 * file requests from an encrypted asset pack rather than the network. onCreate picks the UI
 * language, reads optional pack metadata from the assets, builds the loading views, starts vault
 * initialization on a background thread and posts a frame callback. ensureWebView creates the
 * WebView once, and it loads the start page only after vaultReady is set, with pageLoaded making
 * that load happen once. interceptRequest then serves requests for the game's host from the
 * vault's memory cache, its in-memory index or its backing file. appReady gates every script the
 * activity injects into the page (insets, pause and back handling), and the helper listeners and
 * runnables are all handed this activity.
 */
package online.syvero.games.russia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.shell.ActivityActionRunnable;
import app.shell.AssetEntry;
import app.shell.BackCallbackRegistrar;
import app.shell.BackInvokedListener;
import app.shell.BackPressExitCallback;
import app.shell.CutoutModeHelper;
import app.shell.FrameTickListener;
import app.shell.InsetsListener;
import app.shell.LaunchArtLayout;
import app.shell.LongClickBlocker;
import app.shell.PakVault;
import app.shell.PostcardToastTask;
import app.shell.RetryClickListener;
import app.shell.WebNavigationClient;
import app.shell.WindowEdgeHelper;
import app.shell.WorkerRequestInterceptor;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    // Service worker served in place of the site's own: clears all caches and unregisters itself.
    public static final byte[] SW_SCRIPT = (
            "self.addEventListener('install',function(){self.skipWaiting();});"
                    + "self.addEventListener('activate',function(e){e.waitUntil("
                    + "caches.keys().then(function(ks){return Promise.all(ks.map(function(k){return caches.delete(k);}));})"
                    + ".then(function(){return self.registration.unregister();}));});"
    ).getBytes(StandardCharsets.UTF_8);

    /**
     * Compared in ensureWebView with the value stored in shared preferences. On a first install
     * the stored default 0 differs from 57, so the cache is cleared and 57 is written. Later
     * WebView creations then skip the clear until this constant changes.
     */
    private static final int ASSET_BUNDLE_VERSION = 57;

    /**
     * JavascriptInterface methods run on a WebView background thread, so AndroidBridge posts its
     * work through this main-looper handler. onConfigurationChanged also uses it for its delayed
     * action.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FrameLayout rootLayout;
    public WebView webView;
    public LaunchArtLayout loadingView;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView footerText;
    public Button retryButton;
    public TextView percentText;

    /**
     * Read by interceptRequest on WebView request threads, so volatile makes a reference set by
     * another thread visible there. While it is null, every request falls through to the network.
     */
    public volatile PakVault vault;
    /**
     * These defaults apply only if vault_meta.json is missing, unreadable or lacks the key;
     * onCreate overwrites them from that file.
     */
    public String packFileName  = "rvz3d-vault-042.pak";
    public String packUrl       = "https://game.studio.example/russia/downloads/rvz3d-vault-042.pak";
    public String packSha256    = "";
    public long   packBytes     = 0L;

    /**
     * Always one of "fa", "ru" or "en", set in onCreate; localize and the start URL's syslang
     * parameter both read it.
     */
    public String  language = "fa";
    /**
     * Chosen separately from language, so an Arabic system gets English text but a right-to-left
     * layout and progress fill.
     */
    public boolean isRtl    = true;

    /**
     * Formatted as CSS pixel values by applySafeAreaInsets, one decimal each.
     */
    public float safeTop = 0f, safeRight = 0f, safeBottom = 0f, safeLeft = 0f;

    /**
     * appReady gates all evaluateJavascript calls, so scripts never run against a page that has
     * not reported ready.
     */
    public boolean appReady   = false;
    /**
     * vaultReady and pageLoaded together let ensureWebView call loadUrl exactly once, and only
     * after the vault is available.
     */
    public boolean vaultReady = false;
    public boolean pageLoaded = false;
    public long lastBackPressMs = 0;

    /**
     * Kept only so onDestroy can unregister the same instance on API 33 and later.
     */
    public BackInvokedListener backCallback;

    /**
     * The process-wide service worker client last set by ensureWebView, kept so onDestroy can
     * release it while it still points to that activity.
     */
    private static WorkerRequestInterceptor workerClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the language code alone, ignoring region. For example "tg" gives Persian text, "kk"
        // gives Russian, and "de" falls to English.
        String sys = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        if (sys.startsWith("fa") || sys.startsWith("tg"))             language = "fa";
        else if (sys.startsWith("ru") || sys.startsWith("uk") ||
                 sys.startsWith("be") || sys.startsWith("kk"))        language = "ru";
        else                                                           language = "en";
        isRtl = sys.startsWith("fa") || sys.startsWith("ar") ||
                sys.startsWith("ur") || sys.startsWith("he");

        // A static, process-wide switch, set before any WebView is created, that keeps page
        // contents closed to remote debugging.
        WebView.setWebContentsDebuggingEnabled(false);

        // Reads the whole asset into memory before parsing. Any failure, such as a missing asset
        // or malformed JSON, is swallowed, leaving the field defaults in place.
        try (InputStream is = getAssets().open("vault_meta.json")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096]; int n;
            while ((n = is.read(tmp)) != -1) bos.write(tmp, 0, n);
            JSONObject meta = new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            // optString and optLong return the given fallback when a key is absent, so a partial
            // file overrides only the keys it contains.
            packFileName = meta.optString("file",   packFileName);
            packUrl      = meta.optString("url",    packUrl);
            packSha256   = meta.optString("sha256", "");
            packBytes    = meta.optLong  ("bytes",  0L);
        } catch (Exception ignored) {}

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF060D1A);

        // Clickable and focusable, so touches and focus stop at this full-screen overlay instead
        // of reaching the WebView placed beneath it.
        LaunchArtLayout launchLayout = new LaunchArtLayout(this);
        launchLayout.setClickable(true);
        launchLayout.setFocusable(true);

        LinearLayout logoLayout = new LinearLayout(this);
        logoLayout.setOrientation(LinearLayout.VERTICAL);
        logoLayout.setLayoutDirection(isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        logoLayout.setGravity(Gravity.CENTER);
        logoLayout.setPadding(dp(6), dp(2), dp(6), dp(2));

        String appName;
        // If the resource lookup throws, a localized built-in name is used instead.
        try    { appName = getString(R.string.app_name); }
        catch (Throwable ignored) { appName = localize("\u0631\u0648\u0633\u06cc\u0647 \u0641\u0627\u0631\u0633\u06cc", "Persian Russia", "Персидская Россия"); }

        TextView title = new TextView(this);
        title.setText(appName);
        title.setTextColor(0xFFF3D58C);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dp(6), 0, dp(1), 0xCC000000);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        logoLayout.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView subtitle = new TextView(this);
        subtitle.setText(localize(
                "\u0634\u0628\u06cc\u0647\u200c\u0633\u0627\u0632 \u0633\u0647\u200c\u0628\u0639\u062f\u06cc \u0632\u0646\u062f\u06af\u06cc \u062f\u0631 \u0645\u0633\u06a9\u0648 \u00b7 \u0646\u0633\u062e\u0647\u0654 \u06f0.\u06f8.\u06f1",
                "3D Moscow Life Simulator · v0.8.1",
                "3D-симулятор жизни в Москве · v0.8.1"
        ));
        subtitle.setTextColor(0xFFA9D9E0);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setShadowLayer(dp(3), 0, dp(1), 0x99000000);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(3);
        logoLayout.addView(subtitle, subLp);

        View divider = new View(this);
        GradientDrawable dividerGlow = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00C9A24A, 0xFFC9A24A, 0x00C9A24A});
        divider.setBackground(dividerGlow);
        // dp(1) can round to 0 on a screen with density below 0.5, so the max keeps the divider at
        // least one pixel tall.
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(dp(150), Math.max(1, dp(1)));
        divLp.topMargin = dp(5);
        divLp.bottomMargin = dp(5);
        logoLayout.addView(divider, divLp);

        statusText = new TextView(this);
        statusText.setText(localize(
                "\u0628\u0631\u0631\u0633\u06cc \u062e\u0632\u0627\u0646\u0647\u0654 \u0627\u0645\u0646 \u0633\u0647\u200c\u0628\u0639\u062f\u06cc...",
                "Verifying encrypted 3D vault...",
                "Проверка защищённого 3D-хранилища..."
        ));
        statusText.setTextColor(0xFFF1F5F9);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        statusText.setMaxLines(2);
        statusText.setEllipsize(TextUtils.TruncateAt.END);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setGravity(Gravity.CENTER);
        statusText.setShadowLayer(dp(3), 0, dp(1), 0x99000000);
        logoLayout.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        footerText = new TextView(this);
        footerText.setText(localize(
                "\u0641\u0631\u0648\u062f\u06af\u0627\u0647 \u0648\u0646\u0648\u06a9\u0648\u0648 \u00b7 \u0645\u062a\u0631\u0648\u06cc \u0645\u0633\u06a9\u0648 \u00b7 \u0628\u0644\u0648\u0627\u0631 \u0645\u06cc\u0686\u0648\u0631\u06cc\u0646\u0633\u06a9\u06cc \u00b7 \u0645\u06cc\u062f\u0627\u0646 \u0633\u0631\u062e",
                "Vnukovo Airport · Moscow Metro · Michurinsky · Red Square",
                "Аэропорт Внуково · Метро · Мичуринский · Красная площадь"
        ));
        footerText.setTextColor(0xFF7FB3BD);
        footerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        footerText.setSingleLine(true);
        footerText.setEllipsize(TextUtils.TruncateAt.END);
        footerText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams footerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLp.topMargin = dp(4);
        logoLayout.addView(footerText, footerLp);

        launchLayout.addView(logoLayout);

        // A max of 1000 gives per-mille resolution. The starting 40 is 4%, which matches the "4%"
        // set on percentText below.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        progressBar.setProgress(40);
        GradientDrawable progBg = new GradientDrawable();
        progBg.setColor(0x00000000);
        GradientDrawable progFg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF8FFCF6, 0xFF1FE6DC, 0xFF00C2BC, 0xFF00A7A8});
        progFg.setCornerRadius(dp(99));
        // The clip gravity decides which edge the fill grows from: the right edge for RTL
        // languages, the left edge otherwise.
        ClipDrawable clipFg =
                new ClipDrawable(
                        progFg,
                        isRtl ? Gravity.RIGHT : Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
        LayerDrawable progLd =
                new LayerDrawable(
                        new Drawable[]{ progBg, clipFg });
        // ProgressBar locates its track and fill layers by these ids. Without them the custom
        // drawable would not reflect setProgress.
        progLd.setId(0, android.R.id.background);
        progLd.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(progLd);
        progressBar.setPadding(dp(2), dp(2), dp(2), dp(2));
        launchLayout.addView(progressBar);

        retryButton = new Button(this);
        retryButton.setText(localize(
                "\u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0633\u062a\u0647\u0654 \u06af\u0631\u0627\u0641\u06cc\u06a9\u06cc",
                "Retry 3D Asset Pack Download",
                "Повторить загрузку 3D-пакета"
        ));
        retryButton.setTextColor(0xFFF3D58C);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        retryButton.setTypeface(Typeface.DEFAULT_BOLD);
        retryButton.setAllCaps(false);
        GradientDrawable btnBg =
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0xFF0F5560, 0xFF07343F});
        btnBg.setCornerRadius(dp(14));
        btnBg.setStroke(Math.max(1, dp(1)), 0xFFC9A24A);
        retryButton.setBackground(btnBg);
        // The retry button and percentText start hidden, so only the status text and progress bar
        // show at launch.
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new RetryClickListener(this));
        launchLayout.addView(retryButton);

        percentText = new TextView(this);
        percentText.setText("4%");
        percentText.setTextColor(0xFFF3D58C);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        percentText.setTypeface(Typeface.DEFAULT_BOLD);
        percentText.setGravity(Gravity.CENTER);
        percentText.setShadowLayer(dp(3), 0, dp(1), 0xCC000000);
        percentText.setVisibility(View.GONE);
        launchLayout.addView(percentText);

        // LaunchArtLayout is given direct references to the logo block, progress bar and action
        // button besides holding them as children.
        launchLayout.logoLayout   = logoLayout;
        launchLayout.progressBar  = progressBar;
        launchLayout.actionButton = retryButton;

        this.loadingView = launchLayout;
        rootLayout.addView(launchLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        applySystemBars();

        // applySystemBars draws the window edge to edge, so system bar and cutout insets reach the
        // layout only through this listener.
        rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));

        // On API 33 and later, back navigation can be delivered through OnBackInvokedDispatcher.
        // Any failure here is ignored, and onBackPressed still routes to handleBack.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                backCallback = new BackInvokedListener(this);
                BackCallbackRegistrar.registerBackCallback(
                        getOnBackInvokedDispatcher(), backCallback);
            }
        } catch (Throwable ignored) {}

        // Vault initialization starts after the status views exist, because startVaultInit writes
        // to statusText.
        startVaultInit();
        Choreographer.getInstance().postFrameCallback(new FrameTickListener(this));
    }

    /**
     * Converts density-independent pixels to whole pixels. At density 2.75, dp(6) is 16.5, which
     * rounds to 17.
     */
    public final int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Every language other than fa and ru gets the English string, the same fallback onCreate
     * uses.
     */
    public final String localize(String fa, String en, String ru) {
        if ("fa".equals(language)) return fa;
        if ("ru".equals(language)) return ru;
        return en;
    }

    // Edge-to-edge window with transparent system bars that keeps the screen on.
    public final void applySystemBars() {
        try {
            Window window = getWindow();
            // Returns quietly when no window exists; the surrounding catch likewise ignores
            // failures from any of the calls below.
            if (window == null) return;
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                CutoutModeHelper.enableShortEdgeCutout(attrs);
                window.setAttributes(attrs);
            }
            // peekDecorView does not create the decor view. getDecorView is called only when none
            // exists yet.
            View decor = window.peekDecorView();
            if (decor == null) decor = window.getDecorView();
            // From API 30 the inset controller path is used and the method returns early. Older
            // releases fall through to the legacy system UI flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowEdgeHelper.disableFitSystemWindows(window);
                WindowInsetsController controller =
                        decor != null ? decor.getWindowInsetsController() : null;
                if (controller != null) {
                    WindowEdgeHelper.clearLightSystemBars(controller);
                }
                return;
            }
            if (decor != null) {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable ignored) {}
    }

    public final void ensureWebView() {
        // Guards against a late callback building a WebView for an activity that is already
        // finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        if (webView == null) {
            webView = new WebView(this);
            webView.setBackgroundColor(0xFF060D1A);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            webView.setHapticFeedbackEnabled(true);
            webView.setLongClickable(false);
            webView.setOnLongClickListener(new LongClickBlocker());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // File and content URLs are disabled, and mixed content is refused, so the https page
            // cannot pull in plain http resources.
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Lets game audio and video start without a user tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setTextZoom(100);

            // Drop the WebView cache once whenever the bundled asset version changes.
            SharedPreferences prefs = getSharedPreferences("russia_syvero_meta", MODE_PRIVATE);
            int lastBundleVersion = prefs.getInt("asset_bundle_version", 0);
            if (lastBundleVersion != ASSET_BUNDLE_VERSION) {
                webView.clearCache(true);
                prefs.edit().putInt("asset_bundle_version", ASSET_BUNDLE_VERSION).apply();
            }

            // Page scripts reach AndroidBridge under this global name, but only through its
            // @JavascriptInterface methods.
            webView.addJavascriptInterface(new AndroidBridge(), "RussiaSyveroNative");
            try {
                CookieManager.getInstance().setAcceptCookie(true);
                // Keeps first-party cookies and refuses third-party ones for this WebView.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
            } catch (Throwable ignored) {}
            webView.setWebChromeClient(new WebChromeClient());
            // The service worker client is process-wide. It sends requests made by service
            // workers, which the WebViewClient does not see, through WorkerRequestInterceptor.
            try {
                workerClient = new WorkerRequestInterceptor(this);
                ServiceWorkerController.getInstance().setServiceWorkerClient(workerClient);
            } catch (Throwable ignored) {}
            webView.setWebViewClient(new WebNavigationClient(this));
            // Inserted at index 0 so the launch overlay added earlier stays drawn on top until it
            // is faded out.
            rootLayout.addView(webView, 0,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // ensureWebView may be called more than once. This branch loads the start page once and
        // passes the chosen language in the query string.
        if (vaultReady && !pageLoaded) {
            pageLoaded = true;
            webView.loadUrl("https://game.studio.example/russia/?v=0801&syslang=" + language);
        }
    }

    // Passes the safe-area insets to the page as CSS custom properties.
    public final void applySafeAreaInsets() {
        if (webView != null && appReady) {
            // Locale.US forces a '.' decimal separator and ASCII digits, which CSS needs even
            // under Russian or Persian locales. For example, safeTop 24.375 becomes "24.4px".
            String script = String.format(Locale.US,
                    "(function(){var d=document.documentElement;if(!d)return;var s=d.style;s.setProperty('--native-safe-top','%.1fpx');s.setProperty('--native-safe-right','%.1fpx');s.setProperty('--native-safe-bottom','%.1fpx');s.setProperty('--native-safe-left','%.1fpx');d.classList.add('native-android-app');})();",
                    safeTop, safeRight, safeBottom, safeLeft);
            // A null callback means the script's return value is discarded.
            webView.evaluateJavascript(script, null);
        }
    }

    public final void startVaultInit() {
        // The status text is set on the calling thread before the worker starts, and it is never
        // touched from that worker here.
        statusText.setText(localize(
                "\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0647\u0633\u062a\u0647\u0654 \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc\u200c\u0634\u062f\u0647...",
                "Initializing encrypted engine...",
                "Инициализация защищённого движка..."
        ));
        // The named thread runs ActivityActionRunnable with action code 1.
        new Thread(new ActivityActionRunnable(this, 1), "rvz-vault-init").start();
    }

    /**
     * Static, taking the activity explicitly. It does nothing unless the overlay is still visible,
     * then fades it over 280 ms and runs action code 3 when the animation ends.
     */
    public static void fadeOutLoading(MainActivity activity) {
        if (activity.loadingView != null && activity.loadingView.getVisibility() == View.VISIBLE) {
            activity.loadingView.animate()
                    .alpha(0f).setDuration(280)
                    .withEndAction(new ActivityActionRunnable(activity, 3))
                    .start();
        }
    }

    // While loading, back exits; afterwards the page gets to handle it first.
    public final void handleBack() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            finish();
            return;
        }
        // The script returns the string '1' when the page's handler exists and reports it handled
        // the press, and '0' otherwise. BackPressExitCallback receives that result. Before the app
        // is ready, back simply finishes the activity.
        if (webView != null && appReady) {
            webView.evaluateJavascript(
                    "(window.__rvzHandleAndroidBack && window.__rvzHandleAndroidBack()) ? '1' : '0'",
                    new BackPressExitCallback(this));
        } else finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onPause() {
        // Cookies are flushed to storage on every pause, so they survive if the process is killed
        // while in the background.
        try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        if (webView != null) {
            // The page is told it is paused before WebView.onPause runs, while the WebView can
            // still run the script.
            if (appReady) {
                webView.evaluateJavascript(
                        "window.__rvzSetAppPaused && window.__rvzSetAppPaused(true);", null);
            }
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus reapplies the bar settings, because dialogs or system UI can change them
        // while focus is away.
        if (hasFocus) applySystemBars();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rootLayout != null) {
            // Asks for fresh insets after rotation or resize, then runs action code 0 after 80 ms.
            rootLayout.requestApplyInsets();
            mainHandler.postDelayed(new ActivityActionRunnable(this, 0), 80);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // The WebView is resumed before the unpause script, so the script runs in a live page.
            webView.onResume();
            if (appReady) {
                webView.evaluateJavascript(
                        "window.__rvzSetAppPaused && window.__rvzSetAppPaused(false);", null);
            }
        }
        // Insets are requested again on every resume so the page's safe-area values follow any
        // change made while paused.
        if (rootLayout != null) rootLayout.requestApplyInsets();
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the back callback registered in onCreate. Failures are ignored so teardown
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
                getOnBackInvokedDispatcher()
                        .unregisterOnBackInvokedCallback(backCallback);
                backCallback = null;
            }
        } catch (Throwable ignored) {}
        // The service worker client outlives this activity, so it is swapped for an empty one
        // unless a newer activity has already set its own.
        if (workerClient != null && workerClient.activity == this) {
            workerClient = null;
            try {
                ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient());
            } catch (Throwable ignored) {}
        }
        if (webView != null) {
            // Loading is stopped before destroy, and the field is cleared so later code sees no
            // WebView.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // Serves the game's files from the decrypted vault; null lets the request go to the network.
    public static WebResourceResponse interceptRequest(MainActivity activity, WebResourceRequest request) {
        // Returning null lets the WebView fetch the request itself, which happens for anything off
        // the game's https host and for every request before the vault exists.
        if (request == null || activity.vault == null) return null;
        Uri uri = request.getUrl();
        if (uri == null || !"https".equals(uri.getScheme())) return null;
        if (!"game.studio.example".equalsIgnoreCase(uri.getHost())) return null;

        String path = uri.getPath();
        if (path == null) return null;
        // API, auth, download and pack paths always go to the network, even when the vault is
        // ready.
        if (path.startsWith("/russia/api/") || path.startsWith("/russia/auth/")
                || path.startsWith("/russia/downloads/") || path.startsWith("/russia/packs/"))
            return null;

        // The site's service worker script is replaced with SW_SCRIPT and marked no-store, so no
        // cached copy is reused.
        if (path.equals("/russia/sw.js")) {
            Map<String, String> h = new HashMap<>();
            h.put("Access-Control-Allow-Origin", "https://game.studio.example");
            h.put("Cache-Control", "no-store");
            return new WebResourceResponse("text/javascript", "UTF-8", 200, "OK",
                    h, new ByteArrayInputStream(SW_SCRIPT));
        }

        // Maps the bare game root to its index. For example "/russia/" becomes key "index.html",
        // which is later served as text/html with UTF-8.
        if (path.equals("/russia") || path.equals("/russia/"))
            path = "/russia/index.html";

        if (!path.startsWith("/russia/")) return null;

        // The key is the path below "/russia/". Keys that are empty, start with a slash (as in
        // "/russia//x"), contain "..", a backslash or a NUL character are refused and go to the
        // network.
        String key = path.substring("/russia/".length());
        if (key.isEmpty() || key.startsWith("/") || key.contains("..")
                || key.contains("\\") || key.indexOf(0) >= 0)
            return null;

        InputStream stream = null;
        PakVault v = activity.vault;
        byte[] cached;
        // The shared cache map is locked only for the lookup. Decryption below runs outside the
        // lock, so two threads can decode the same key at once, and each then stores it through
        // putCache.
        synchronized (v.cache) { cached = v.cache.get(key); }
        if (cached != null) {
            stream = new ByteArrayInputStream(cached);
        } else {
            AssetEntry e = v.index.get(key);
            if (e != null) {
                try {
                    // In-memory index path: the ciphertext is sliced from vaultBytes at
                    // initialDataEnd plus the entry offset, for the entry's length.
                    int start = (int)(v.initialDataEnd + e.offset);
                    byte[] enc = new byte[e.length];
                    System.arraycopy(v.vaultBytes, start, enc, 0, e.length);
                    // Each entry is decrypted with the vault key, its own IV and the UTF-8 bytes
                    // of the requested key, then inflated and cached. Any exception makes the
                    // request fall back to the network.
                    byte[] dec = PakVault.decryptAesGcm(
                            v.key, e.iv, key.getBytes(StandardCharsets.UTF_8), enc);
                    byte[] plain = PakVault.inflate(dec);
                    v.putCache(key, plain);
                    stream = new ByteArrayInputStream(plain);
                } catch (Exception ignored) {
                    stream = null;
                }
            } else {
                File vaultFile; long dataEnd; AssetEntry fileEntry;
                // File path: vaultFile, dataEnd and the entry are read together under the vault's
                // lock so they belong to one consistent state. The file is then opened outside
                // that lock.
                synchronized (v) {
                    vaultFile = v.vaultFile;
                    dataEnd   = v.dataEnd;
                    fileEntry = v.entries.get(key);
                }
                if (vaultFile != null && fileEntry != null) {
                    try (RandomAccessFile raf =
                                 new RandomAccessFile(vaultFile, "r")) {
                        // The file is read from dataEnd plus the entry offset. readFully throws if
                        // the file is shorter than the entry, which ends in the network fallback.
                        raf.seek(dataEnd + fileEntry.offset);
                        byte[] enc = new byte[fileEntry.length];
                        raf.readFully(enc);
                        byte[] dec = PakVault.decryptAesGcm(
                                v.key, fileEntry.iv, key.getBytes(StandardCharsets.UTF_8), enc);
                        byte[] plain = PakVault.inflate(dec);
                        v.putCache(key, plain);
                        stream = new ByteArrayInputStream(plain);
                    } catch (Exception ignored) {
                        stream = null;
                    }
                }
            }
        }
        if (stream == null) return null;

        // The extension is matched on a lowercased key, so "Scene.GLB" still gets
        // model/gltf-binary. ".webmanifest" is tested before ".json", and unknown types fall
        // through to octet-stream.
        String lower = key.toLowerCase(Locale.ROOT);
        String mime;
        if      (lower.endsWith(".html"))                           mime = "text/html";
        else if (lower.endsWith(".mjs") || lower.endsWith(".js"))  mime = "text/javascript";
        else if (lower.endsWith(".css"))                            mime = "text/css";
        else if (lower.endsWith(".wasm"))                           mime = "application/wasm";
        else if (lower.endsWith(".glb"))                            mime = "model/gltf-binary";
        else if (lower.endsWith(".gltf"))                           mime = "model/gltf+json";
        else if (lower.endsWith(".hdr"))                            mime = "application/octet-stream";
        else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) mime = "image/jpeg";
        else if (lower.endsWith(".png"))                            mime = "image/png";
        else if (lower.endsWith(".webp"))                           mime = "image/webp";
        else if (lower.endsWith(".gif"))                            mime = "image/gif";
        else if (lower.endsWith(".svg"))                            mime = "image/svg+xml";
        else if (lower.endsWith(".woff2"))                          mime = "font/woff2";
        else if (lower.endsWith(".webmanifest"))                    mime = "application/manifest+json";
        else if (lower.endsWith(".json"))                           mime = "application/json";
        else                                                        mime = "application/octet-stream";
        // A charset is given only to textual types. This includes "model/gltf+json" and
        // "image/svg+xml" through the contains checks, while images, fonts, wasm and binary models
        // get null.
        String enc = (mime.startsWith("text/") || mime.contains("javascript")
                || mime.contains("json") || mime.contains("svg")) ? "UTF-8" : null;
        Map<String, String> headers = new HashMap<>();
        // Every vault response carries no-store, so decrypted content is not kept in the WebView
        // cache. It also allows only the game's own origin for cross-origin reads.
        headers.put("Access-Control-Allow-Origin", "https://game.studio.example");
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(mime, enc, 200, "OK", headers, stream);
    }

    /**
     * An inner, non-static class: its methods run on a WebView thread, use the activity's
     * mainHandler and post all UI work to the main thread.
     */
    public final class AndroidBridge {
        // The owning activity, read by PostcardToastTask.
        public final MainActivity activity = MainActivity.this;

        @JavascriptInterface
        public void haptic(String type) {
            // PostcardToastTask receives this bridge, the type string and mode 1.
            mainHandler.post(new PostcardToastTask(this, type, 1));
        }

        @JavascriptInterface
        public void notifyAppReady() {
            // Action code 7 is posted to the main thread rather than run on the bridge thread.
            mainHandler.post(new ActivityActionRunnable(MainActivity.this, 7));
        }

        @JavascriptInterface
        public boolean isNativeAndroid() { return true; }

        @JavascriptInterface
        public boolean shareImageDataUrl(String dataUrl, String title) {
            // Returns true as soon as the task is posted, before it has run. The task receives the
            // title and mode 0.
            mainHandler.post(new PostcardToastTask(this, title, 0));
            return true;
        }
    }
}
