/*
 * Runs one of the activity's steps, chosen by an integer action code fixed at construction, and is
 * posted through the activity's main handler by this and other classes. Code 1 is the pack-loading
 * step: it opens the pack in the no-backup "vault" directory or downloads it there. It then posts
 * code 4 before a download, 5 on success or 6 on any failure, so that the status screen is updated
 * on the handler's thread. Codes 0 and 2 forward to applySafeAreaInsets and ensureWebView, and 3 tears
 * down the loading view. Any other code, such as the 7 that WebNavigationClient posts, fades the
 * loading screen out.
 */
package app.shell;

import android.view.View;

import java.io.File;
import java.util.Locale;

import online.syvero.games.russia.MainActivity;

public final class ActivityActionRunnable implements Runnable {
    /**
     * Selects the switch branch in run; the same instance always repeats the same step.
     */
    public final int action;
    public final MainActivity activity;

    public ActivityActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void run() {
        switch (action) {
            case 0:
                activity.applySafeAreaInsets();
                break;
            case 1:
                // Verify the cached pack; download it once when it is missing or invalid.
                try {
                    // The PakVault is created once and kept on the activity, so later runs of this
                    // step reuse it.
                    if (activity.vault == null) {
                        activity.vault = new PakVault(activity.getApplicationContext());
                    }
                    File noBackupDir = activity.getApplicationContext().getNoBackupFilesDir();
                    File vaultDir = new File(noBackupDir, "vault");
                    if (!vaultDir.exists()) {
                        // mkdirs also creates any missing parents of the vault directory.
                        vaultDir.mkdirs();
                    }
                    File packFile = new File(vaultDir, activity.packFileName);
                    // A false result from openVault with the expected hash sends control into the
                    // download path; a true result skips straight to the success step.
                    if (!activity.vault.openVault(packFile, activity.packSha256)) {
                        // Code 4 is posted before downloadFile is called, so the screen switches
                        // to download mode while this thread runs the download.
                        activity.mainHandler.post(new ActivityActionRunnable(activity, 4));
                        PakVault.downloadFile(activity.packUrl, packFile, activity.packSha256, new ActivityRef(activity));
                        // The pack is opened a second time after the download. If it still fails,
                        // the SecurityException is caught below like any other error and leads to
                        // code 6.
                        if (!activity.vault.openVault(packFile, activity.packSha256)) {
                            throw new SecurityException("Vault signature verification failed");
                        }
                    }
                    activity.mainHandler.post(new ActivityActionRunnable(activity, 5));
                } catch (Exception e) {
                    // Every exception in this step, whether from the download, file access or
                    // verification, ends on the error screen with the retry button.
                    activity.mainHandler.post(new ActivityActionRunnable(activity, 6));
                }
                break;
            case 2:
                activity.ensureWebView();
                break;
            case 3: {
                // Hides the loading view and recycles its art bitmap to free its pixels. The
                // isRecycled check stops a second run from recycling the bitmap twice, and
                // clearing the field means later code never sees a recycled bitmap.
                LaunchArtLayout loadingView = activity.loadingView;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    if (loadingView.artBitmap != null && !loadingView.artBitmap.isRecycled()) {
                        loadingView.artBitmap.recycle();
                    }
                    loadingView.artBitmap = null;
                }
                break;
            }
            case 4: {
                // Progress starts at 15 on the scale where success sets 1000; ProgressUpdateTask
                // later keeps the bar at 20 or more.
                activity.progressBar.setProgress(15);
                if (activity.percentText != null) {
                    activity.percentText.setVisibility(View.VISIBLE);
                    activity.percentText.setText("0%");
                }
                activity.statusText.setText(activity.localize(
                        "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u06cc\u06a9\u200c\u0628\u0627\u0631\u0647\u0654 \u0628\u0633\u062a\u0647\u0654 \u06af\u0631\u0627\u0641\u06cc\u06a9\u06cc \u0627\u0645\u0646 \u062f\u0631 \u0641\u0636\u0627\u06cc \u062e\u0635\u0648\u0635\u06cc \u0627\u067e...",
                        "Downloading one-time encrypted 3D pack into private storage...",
                        "\u0420\u0430\u0437\u043e\u0432\u0430\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0433\u043e 3D-\u043f\u0430\u043a\u0435\u0442\u0430..."));
                // The size footer is only rewritten when packBytes is known and positive;
                // otherwise it keeps its earlier text.
                if (activity.packBytes > 0L) {
                    // Bytes are turned into megabytes by dividing by 1048576; for example,
                    // 52428800 bytes shows as "0.0 / 50.0 MB".
                    double packMb = activity.packBytes / 1048576.0;
                    // Locale.US keeps the decimal separator a dot on every device, while localize
                    // receives the three language variants.
                    String persianText = String.format(Locale.US,
                            "0.0 / %.1f MB \u00b7 \u0645\u062d\u0627\u0641\u0638\u062a\u200c\u0634\u062f\u0647 \u0628\u0627 AES-256",
                            packMb);
                    String englishText = String.format(Locale.US, "0.0 / %.1f MB \u00b7 Protected by AES-256", packMb);
                    String russianText = String.format(Locale.US,
                            "0.0 / %.1f \u041c\u0411 \u00b7 \u0417\u0430\u0449\u0438\u0442\u0430 AES-256",
                            packMb);
                    activity.footerText.setText(activity.localize(persianText, englishText, russianText));
                }
                break;
            }
            case 5: {
                // vaultReady is set before ensureWebView is called, so the flag is already true
                // when that method runs.
                activity.progressBar.setProgress(1000);
                if (activity.percentText != null) {
                    activity.percentText.setText("100%");
                }
                activity.statusText.setText(activity.localize(
                        "\u0648\u0631\u0648\u062f \u0628\u0647 \u062f\u0646\u06cc\u0627\u06cc \u0633\u0647\u200c\u0628\u0639\u062f\u06cc \u0645\u0633\u06a9\u0648...",
                        "Entering 3D Moscow...",
                        "\u0412\u0445\u043e\u0434 \u0432 3D-\u043c\u0438\u0440 \u041c\u043e\u0441\u043a\u0432\u044b..."));
                activity.vaultReady = true;
                activity.ensureWebView();
                break;
            }
            case 6: {
                // Hides the bar and the percent text and shows the retry button;
                // RetryClickListener reverses these visibilities before it restarts the download.
                activity.progressBar.setVisibility(View.GONE);
                if (activity.percentText != null) {
                    activity.percentText.setVisibility(View.GONE);
                }
                activity.statusText.setText(activity.localize(
                        "\u0627\u0631\u062a\u0628\u0627\u0637 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0648\u0644\u06cc\u0647\u0654 \u0628\u0633\u062a\u0647\u0654 \u0633\u0647\u200c\u0628\u0639\u062f\u06cc \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f",
                        "Internet connection needed once to download the 3D pack",
                        "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0434\u043b\u044f \u0440\u0430\u0437\u043e\u0432\u043e\u0439 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 3D-\u043f\u0430\u043a\u0435\u0442\u0430"));
                activity.footerText.setText(activity.localize(
                        "\u067e\u0633 \u0627\u0632 \u06cc\u06a9 \u0628\u0627\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0648\u0644\u06cc\u0647\u060c \u0627\u062c\u0631\u0627\u06cc \u0628\u0627\u0632\u06cc \u06a9\u0627\u0645\u0644\u0627\u064b \u0622\u0641\u0644\u0627\u06cc\u0646 \u0648 \u0641\u0648\u0631\u06cc \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f.",
                        "After this one-time download, the game launches offline instantly.",
                        "\u041f\u043e\u0441\u043b\u0435 \u043f\u0435\u0440\u0432\u043e\u0439 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0438\u0433\u0440\u0430 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f \u043c\u0433\u043d\u043e\u0432\u0435\u043d\u043d\u043e \u0438 \u043e\u0444\u043b\u0430\u0439\u043d."));
                activity.retryButton.setVisibility(View.VISIBLE);
                break;
            }
            default:
                // Reached by code 7, which WebNavigationClient posts 2600 ms after a page
                // finishes.
                MainActivity.fadeOutLoading(activity);
                break;
        }
    }
}
