/*
 * Checks how MainActivity obtains and opens the downloaded game pack through PakVault and what the
 * launch screen shows along the way. Tests place the pack in the no-backup vault directory, let
 * the app download it from the local game server, or stop that server to force offline or failing
 * paths. PakVault is also tested directly: openVault refuses short, mislabelled, wrongly keyed or
 * wrongly hashed packs and remembers a verified file by name, length and modification time;
 * downloadFile keeps the old file on any failure; and the small-item cache evicts the least
 * recently used entry.
 */
package online.syvero.games.russia;

import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;

import app.shell.ActivityRef;
import app.shell.PakVault;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.PackBuilder;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * The page URL the activity loads once the vault is open; PageTest reuses it.
     */
    static final String START_URL = "https://game.studio.example/russia/?v=0801&syslang=en";
    static final Path PACK = Path.of("stubs", PackBuilder.PACK);
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory the activity keeps the downloaded pack in.
     */
    private final File vaultDir = new File(app.getNoBackupFilesDir(), "vault");

    @Before
    public void startServer() throws IOException {
        server = GameServer.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Progress 1000 of 1000 with the entering message and the start URL loaded mark a finished
     * launch.
     */
    private static void assertEnteredGame(MainActivity activity) {
        assertEquals(1000, activity.progressBar.getProgress());
        assertEquals("100%", activity.percentText.getText().toString());
        assertEquals("Entering 3D Moscow...", activity.statusText.getText().toString());
        assertEquals(START_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void packMetadataComesFromVaultMeta() throws Exception {
        JSONObject meta = new JSONObject(Files.readString(Path.of("src/main/assets/vault_meta.json")));
        // Only create runs here, enough for the activity to have read vault_meta.json from its
        // assets.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(meta.getString("file"), activity.packFileName);
        assertEquals(meta.getString("url"), activity.packUrl);
        assertEquals(meta.getString("sha256"), activity.packSha256);
        assertEquals(meta.getLong("bytes"), activity.packBytes);
    }

    @Test
    public void verifiedPackOpensWithoutDownload() throws Exception {
        // With the server down any download would fail, so reaching the game proves the copied
        // pack was used as it is.
        server.stop(0);
        vaultDir.mkdirs();
        Files.copy(PACK, new File(vaultDir, PackBuilder.PACK).toPath());
        MainActivity activity = StartApp.launch(false).get();
        assertEnteredGame(activity);
        // No download ran: the footer never showed download progress.
        assertTrue(activity.footerText.getText().toString().startsWith("Vnukovo Airport"));
        // The verified hash is remembered in its own preferences file.
        assertEquals(activity.packSha256,
                app.getSharedPreferences("russia_syvero_vault_sig", 0).getString("sha256", ""));
        // The start page is loaded once: a later frame's ensureWebView loads nothing.
        activity.webView.loadUrl("about:blank");
        activity.ensureWebView();
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchDownloadsThePackAndEntersTheGame() throws Exception {
        vaultDir.mkdirs();
        // An older pack left in the directory is expected to be removed, so only the current pack
        // remains.
        Files.writeString(new File(vaultDir, "rvz3d-vault-041.pak").toPath(), "old pack");
        MainActivity activity = StartApp.launch(false).get();
        File pack = new File(vaultDir, PackBuilder.PACK);
        assertArrayEquals(Files.readAllBytes(PACK), Files.readAllBytes(pack.toPath()));
        assertArrayEquals(new String[]{PackBuilder.PACK}, vaultDir.list());
        // The stored pack is readable and writable by its owner alone.
        assertEquals(EnumSet.of(OWNER_READ, OWNER_WRITE), Files.getPosixFilePermissions(pack.toPath()));
        assertEquals("0.0 / 0.0 MB \u00b7 Sandboxed private vault", activity.footerText.getText().toString());
        assertEnteredGame(activity);
    }

    @Test
    public void failureShowsRetryWhichRunsTheLoadingStepAgain() throws Exception {
        // No server means the first download fails and the retry UI replaces the progress bar and
        // percentage.
        server.stop(0);
        MainActivity activity = StartApp.launch(false).get();
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.percentText.getVisibility());
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertEquals("Internet connection needed once to download the 3D pack", activity.statusText.getText().toString());

        // Retry hides itself and shows progress at once, then reruns the loading step, which now
        // reaches the server.
        server = GameServer.start();
        activity.retryButton.performClick();
        assertEquals(View.GONE, activity.retryButton.getVisibility());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        StartApp.settle(activity, false);
        assertEnteredGame(activity);
    }

    @Test
    public void openVaultRefusesBadPacksAndRemembersVerification() throws Exception {
        // The certificate is installed before PakVault is built, as it is before every direct use
        // of PakVault in these tests.
        StartApp.installCertificate();
        PakVault vault = new PakVault(app);
        byte[] good = Files.readAllBytes(PACK);
        String sha = PakVault.fileSha256(PACK.toFile());
        File file = new File(app.getCacheDir(), PackBuilder.PACK);

        // Each bad pack in turn: 63 bytes, a wrong first magic byte, a pack sealed under another
        // key, then the good pack with an expected hash it cannot match.
        Files.write(file.toPath(), Arrays.copyOf(good, 63));
        assertFalse(vault.openVault(file, ""));
        byte[] badMagic = good.clone();
        badMagic[0] = 'X';
        Files.write(file.toPath(), badMagic);
        assertFalse(vault.openVault(file, ""));
        Files.write(file.toPath(), PackBuilder.pack(new byte[32], PackBuilder.files(Path.of("stubs/game/pack"))));
        assertFalse(vault.openVault(file, ""));
        Files.write(file.toPath(), good);
        assertFalse(vault.openVault(file, "0" + sha.substring(1).replace('0', '1')));

        // The expected hash is compared without regard to case.
        assertTrue(vault.openVault(file, sha.toUpperCase()));
        assertTrue(vault.entries.containsKey("models/moscow.glb"));
        // Same name, length and time as the verified file: it is not hashed again.
        long time = file.lastModified();
        byte[] changed = good.clone();
        changed[good.length - 1] ^= 1;
        Files.write(file.toPath(), changed);
        file.setLastModified(time);
        // The changed file keeps the verified name, length and time, so it opens without a new
        // hash; moving the time by 2000 ms forces a hash, which fails.
        assertTrue(vault.openVault(file, sha));
        file.setLastModified(time + 2000);
        assertFalse(vault.openVault(file, sha));
    }

    @Test
    public void downloadRefusesAWrongHashAndAnErrorAnswer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        File dest = new File(app.getCacheDir(), PackBuilder.PACK);
        Files.writeString(dest.toPath(), "kept");
        // A wrong hash throws SecurityException, leaves the old file in place and removes the
        // .part file.
        assertThrows(SecurityException.class, () ->
                PakVault.downloadFile(activity.packUrl, dest, "00", new ActivityRef(activity)));
        assertEquals("kept", Files.readString(dest.toPath()));
        assertFalse(new File(app.getCacheDir(), PackBuilder.PACK + ".part").exists());

        // A non-200 answer throws IOException with the status in its message, again leaving the
        // destination untouched.
        IOException notFound = assertThrows(IOException.class, () -> PakVault.downloadFile(
                activity.packUrl.replace(PackBuilder.PACK, "missing.pak"), dest, "", new ActivityRef(activity)));
        assertEquals("HTTP 404", notFound.getMessage());
        assertEquals("kept", Files.readString(dest.toPath()));
    }

    @Test
    public void cacheKeepsSmallItemsWithinFourMiBDroppingTheLeastRecentlyUsed() throws Exception {
        StartApp.installCertificate();
        PakVault vault = new PakVault(app);
        // Items over 384 KiB are not cached at all, so one byte more leaves the cache empty.
        vault.putCache("big.glb", new byte[384 * 1024 + 1]);
        assertTrue(vault.cache.isEmpty());
        for (int i = 0; i < 10; i++) vault.putCache("part" + i, new byte[384 * 1024]);
        // Reading part0 makes it most recent; part10 would bring 11 × 384 KiB over 4 MiB, so
        // part1, now the oldest, is evicted and 10 × 384 KiB = 3932160 bytes remain.
        vault.cache.get("part0");
        vault.putCache("part10", new byte[384 * 1024]);
        assertTrue(vault.cache.containsKey("part0"));
        assertFalse(vault.cache.containsKey("part1"));
        assertEquals(10 * 384 * 1024, vault.cacheBytes);
    }
}
