/*
 * Checks the launch screen MainActivity shows before its loading step reports: the localized
 * texts, the progress bar, the window flags and where views sit over the background art. Each test
 * sets the JVM default locale before building the activity, so language and layout direction are
 * taken from it; the @After step puts the original locale back. Layout is measured by hand at
 * fixed screen sizes so that view positions can be checked against the art's scaling.
 */
package online.syvero.games.russia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    /**
     * Read once per test instance, before create changes the default, so restoreLocale can undo
     * it.
     */
    private final Locale system = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(system);
    }

    /** Creates MainActivity on a system in the given language; its loading step has not reported yet. */
    private static ActivityController<MainActivity> create(String lang) {
        // Locale.setDefault is global for the JVM, which is why every test relies on restoreLocale
        // afterwards.
        Locale.setDefault(new Locale(lang));
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** The logo block's direction once the window is shown and layout directions are resolved. */
    private static int direction(ActivityController<MainActivity> activity) {
        // Layout direction only resolves once the view is attached and visible, hence the full
        // start, resume and visible chain.
        return activity.start().resume().visible().get().loadingView.logoLayout.getLayoutDirection();
    }

    private static boolean persian(CharSequence text) {
        // Persian script lies in the Unicode Arabic block, so any such code point shows the
        // Persian strings were used.
        return text.codePoints().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC);
    }

    @Test
    public void launchScreenShowsLocalizedOverTheArt() {
        ActivityController<MainActivity> shown = create("en");
        MainActivity en = shown.get();
        assertNotNull(en.loadingView.artBitmap);
        // The bar runs to 1000 rather than 100, and the launch screen starts it at 40 before any
        // loading step reports.
        assertEquals(1000, en.progressBar.getMax());
        assertEquals(40, en.progressBar.getProgress());
        assertEquals(View.GONE, en.retryButton.getVisibility());
        assertEquals(View.GONE, en.percentText.getVisibility());
        assertEquals("Initializing encrypted engine...", en.statusText.getText().toString());
        WindowManager.LayoutParams window = en.getWindow().getAttributes();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.layoutInDisplayCutoutMode);
        assertEquals(Color.TRANSPARENT, en.getWindow().getStatusBarColor());
        assertNotNull(en.backCallback);

        // A 1080x2400 screen fits the art by width: the top part stays, the lower part moves down 480.
        en.loadingView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        en.loadingView.layout(0, 0, 1080, 2400);
        // At scale 1.875 (1080 over the art width that the short-screen offset of 33.75 implies),
        // art point (95, 751) gives left 178 and top 1408 + 480 = 1888.
        assertEquals(926, en.loadingView.logoLayout.getTop());
        assertEquals(1888, en.progressBar.getTop());
        assertEquals(178, en.progressBar.getLeft());

        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(shown));

        // The app name in the logo block stays as the resource string while the status and footer
        // switch to Persian.
        ActivityController<MainActivity> persian = create("fa");
        MainActivity fa = persian.get();
        assertEquals(fa.getString(R.string.app_name), ((TextView) fa.loadingView.logoLayout.getChildAt(0)).getText());
        assertTrue(persian(fa.statusText.getText()));
        assertTrue(persian(fa.footerText.getText()));
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(persian));
    }

    @Test
    public void languageAndDirectionFollowTheSystemLanguage() {
        // Tajik maps to Persian text but not to right-to-left; Kazakh and Ukrainian map to
        // Russian.
        MainActivity tg = create("tg").get();
        assertEquals("fa", tg.language);
        assertFalse(tg.isRtl);
        MainActivity kk = create("kk").get();
        assertEquals("ru", kk.language);
        assertEquals("ru", create("uk").get().language);
        // Arabic has no strings of its own and falls back to English text, yet the layout still
        // resolves right-to-left from the system locale.
        ActivityController<MainActivity> ar = create("ar");
        assertEquals("en", ar.get().language);
        assertEquals("Initializing encrypted engine...", ar.get().statusText.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(ar));
    }

    @Test
    public void shortScreensFitTheArtByHeightCentred() {
        MainActivity en = create("en").get();
        en.loadingView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        en.loadingView.layout(0, 0, 1080, 1800);
        assertFalse(en.loadingView.fitWidth);
        // scale 1800/1024, centred: offsetX 33.75; the bar is at art (95, 751) with no vertical shift.
        assertEquals(201, en.progressBar.getLeft());
        assertEquals(1320, en.progressBar.getTop());
    }
}
