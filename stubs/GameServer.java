/*
 * Stand-in for the game's server, on this machine only: on 127.0.0.1 at PackBuilder.PORT, the port
 * that vault_meta.json's url names, GET /russia/downloads/<file> answers with that file from
 * stubs/ and its Content-Length; anything else is 404. StartApp and the tests start and stop it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class GameServer {
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PackBuilder.PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith("/russia/downloads/") ? path.substring(18) : "";
            File file = new File("stubs", name);
            if ("GET".equals(exchange.getRequestMethod()) && !name.contains("/") && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
