// Stand-in for the app's four HTTPS servers, which can't be reached here: lotto-feed.example
// (draw results), lotto.example (statistics), data.example (next draw time, lucky numbers) and
// lotteryhub.example (the host whose cookies the app keeps). It serves the file root/<host><path>
// for GET and POST (query string ignored, 404 when missing) on port 443 of this machine, and gives
// lotteryhub.example's visitors a session cookie. Host names reach it through -Djdk.net.hosts.file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    /** One line per request: method, host and path, the Cookie header and the body. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    private FeedServer() {
    }

    /** Serves root on 127.0.0.1:443 with the key in the PKCS12 keystore (password changeit). */
    public static HttpsServer start(File root, File keystore) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            try (ex) {
                handle(root, ex);
            }
        });
        server.start();
        return server;
    }

    private static void handle(File root, HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
        String path = ex.getRequestURI().getPath();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = ex.getRequestMethod() + " " + host + path + " cookie=" + cookie + " body=" + body;
        LOG.add(line);
        System.out.println("FeedServer: " + line);
        if (host.equals("lotteryhub.example") && (cookie == null || !cookie.contains("lh_session="))) {
            ex.getResponseHeaders().add("Set-Cookie", "lh_session=" + UUID.randomUUID() + "; Path=/");
        }
        File file = new File(new File(root, host), path);
        byte[] out = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(file.isFile() ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
