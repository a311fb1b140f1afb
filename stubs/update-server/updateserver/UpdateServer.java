// Stand-in for Huar's update server, which can't be had: it answers GET /api/apk with the version it
// is given and serves the given APK at the FilePath it names, on the host that the request named.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    // A null value leaves its field out of the answer.
    public UpdateServer(File apk, int versionCode, String versionName, String updateContent) throws IOException {
        String apkPath = "/files/" + apk.getName();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/api/apk", exchange -> {
            try {
                JSONObject version = new JSONObject().put("VersionName", versionName)
                        .put("VersionCode", versionCode).put("VersionUpdateContent", updateContent)
                        .put("FilePath", "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath);
                send(exchange, "application/json; charset=utf-8", version.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        this.server.createContext(apkPath, exchange -> send(exchange, "application/vnd.android.package-archive",
                Files.readAllBytes(apk.toPath())));
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
