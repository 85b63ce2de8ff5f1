/*
 * Checks which WebView requests the activity's WebViewClient answers from the game packs and which
 * it leaves to the network. Each test starts the local game server, launches MainActivity through
 * StartApp and sends requests straight to shouldInterceptRequest; a null answer means the WebView
 * fetches the URL itself. Served answers must carry status 200, a MIME type and encoding chosen by
 * file extension, no-store caching and a CORS header for the game origin. Files come from both the
 * bundled core pack and the downloaded pack, and a file read once is kept in the vault's in-memory
 * cache.
 */
package online.syvero.games.russia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    /**
     * Base URL of the game; a path after it is looked up as a pack key, so GAME itself maps to
     * index.html.
     */
    static final String GAME = "https://game.studio.example/russia/";
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = GameServer.start();
        activity = StartApp.launch(false).get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Sends the request to the same client the WebView uses, so the answer is exactly what the
     * page would receive.
     */
    private WebResourceResponse get(String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldInterceptRequest(activity.webView, StartApp.request(url, false));
    }

    /**
     * Text types are expected with UTF-8 and binary types with a null encoding; the body is read
     * to the end and compared byte for byte.
     */
    private static void assertServed(byte[] body, String mime, String encoding, WebResourceResponse response)
            throws Exception {
        assertEquals(200, response.getStatusCode());
        assertEquals(mime, response.getMimeType());
        assertEquals(encoding, response.getEncoding());
        assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
        assertEquals("https://game.studio.example", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertArrayEquals(body, response.getData().readAllBytes());
    }

    @Test
    public void servesTheGameFilesFromBothPacks() throws Exception {
        // index.html comes from the core pack and the model from the downloaded pack, so this one
        // test needs both vaults open.
        byte[] page = Files.readAllBytes(Path.of("stubs/game/core/index.html"));
        assertServed(page, "text/html", "UTF-8", get(GAME));
        byte[] model = Files.readAllBytes(Path.of("stubs/game/pack/models/moscow.glb"));
        assertServed(model, "model/gltf-binary", null, get(GAME + "models/moscow.glb"));
        // Kept in the cache, it is served again from there.
        assertArrayEquals(model, activity.vault.cache.get("models/moscow.glb"));
        assertServed(model, "model/gltf-binary", null, get(GAME + "models/moscow.glb"));
    }

    @Test
    public void requestRules() throws Exception {
        assertServed(MainActivity.SW_SCRIPT, "text/javascript", "UTF-8", get(GAME + "sw.js"));
        assertServed(Files.readAllBytes(Path.of("stubs/game/core/style.css")), "text/css", "UTF-8",
                get(GAME + "style.css"));
        // Each key below is put in the cache first, so a null answer proves the request rule
        // refused it rather than a missed lookup.
        byte[] data = {1, 2, 3};
        // Even when held in the cache, these paths and keys are left to the network.
        String[] keys = {"api/state", "auth/login", "downloads/rvz3d-vault-042.pak", "packs/x.glb",
                "models/../index.html", "\\index.html", "index.html\0", "/index.html"};
        for (String key : keys) activity.vault.putCache(key, data);
        // Refused URLs include reserved path prefixes, traversal, an encoded backslash or NUL, a
        // double slash, another host, plain http and a key that is in neither pack nor cache.
        String[] network = {GAME + "api/state", GAME + "auth/login", GAME + "downloads/rvz3d-vault-042.pak",
                GAME + "packs/x.glb", GAME + "models/../index.html", GAME + "%5Cindex.html", GAME + "index.html%00",
                "https://game.studio.example/russia//index.html", "https://cdn.studio.example/russia/index.html",
                "http://game.studio.example/russia/index.html", GAME + "missing.js"};
        for (String url : network) assertNull(url, get(url));

        // The extension match ignores case (Scene.GLB is still a model), and an unknown extension
        // such as .hdr falls back to application/octet-stream with no encoding.
        String[][] types = {{"Scene.GLB", "model/gltf-binary", null}, {"icon.svg", "image/svg+xml", "UTF-8"},
                {"app.webmanifest", "application/manifest+json", "UTF-8"}, {"data.json", "application/json", "UTF-8"},
                {"sky.hdr", "application/octet-stream", null}};
        for (String[] type : types) {
            activity.vault.putCache(type[0], data);
            assertServed(data, type[1], type[2], get(GAME + type[0]));
        }
    }
}
