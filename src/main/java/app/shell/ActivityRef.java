/*
 * Immutable holder of a MainActivity that the pack-loading step passes to PakVault.downloadFile.
 */
package app.shell;

import online.syvero.games.russia.MainActivity;

public final class ActivityRef {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
