/*
 * Carries one snapshot of download progress to the UI. The values are captured at construction,
 * and run writes them to the activity's progress bar, percent text, status line and size footer.
 * Because every field is final, a queued task shows the numbers from when it was built, even if
 * the download has moved on since.
 */
package app.shell;

import java.util.Locale;

import online.syvero.games.russia.MainActivity;

public final class ProgressUpdateTask implements Runnable {
    public final MainActivity activity;
    public final double downloadedMb;
    public final int percent;
    /**
     * Bar position on the scale where the success step sets 1000.
     */
    public final int progress;
    public final long totalBytes;
    public final double totalMb;

    public ProgressUpdateTask(MainActivity activity, int progress, int percent, long totalBytes, double downloadedMb, double totalMb) {
        this.activity = activity;
        this.progress = progress;
        this.percent = percent;
        this.totalBytes = totalBytes;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
    }

    @Override public void run() {
        // The bar never drops below 20 here, so it stays above the 15 set when the download began;
        // for example, a progress of 5 shows as 20.
        activity.progressBar.setProgress(Math.max(20, progress));
        if (activity.percentText != null) {
            activity.percentText.setText(percent + "%");
        }
        activity.statusText.setText(activity.localize(
                "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0645\u0646 \u062f\u0646\u06cc\u0627\u06cc \u0633\u0647\u200c\u0628\u0639\u062f\u06cc \u0645\u0633\u06a9\u0648...",
                "Downloading encrypted 3D world...",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 3D-\u043c\u0438\u0440\u0430 \u041c\u043e\u0441\u043a\u0432\u044b..."));
        // The size footer is skipped when the total size is unknown (zero or less), which leaves
        // the earlier footer text in place.
        if (totalBytes > 0L) {
            // Locale.US formats one decimal with a dot; for example, 12.345 and 50.0 give "12.3 /
            // 50.0 MB".
            String persianText = String.format(Locale.US,
                    "%.1f / %.1f MB \u00b7 \u062e\u0632\u0627\u0646\u0647\u0654 \u062e\u0635\u0648\u0635\u06cc \u0631\u0645\u0632\u0646\u06af\u0627\u0631\u06cc\u200c\u0634\u062f\u0647",
                    downloadedMb, totalMb);
            String englishText = String.format(Locale.US, "%.1f / %.1f MB \u00b7 Sandboxed private vault",
                    downloadedMb, totalMb);
            String russianText = String.format(Locale.US,
                    "%.1f / %.1f \u041c\u0411 \u00b7 \u0418\u0437\u043e\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u0435 \u0445\u0440\u0430\u043d\u0438\u043b\u0438\u0449\u0435",
                    downloadedMb, totalMb);
            activity.footerText.setText(activity.localize(persianText, englishText, russianText));
        }
    }
}
