// Stand-in for the app's four HTTPS servers, which can't be reached here: lotto-feed.example
// (draw results), lotto.example (statistics), data.example (next draw time, lucky numbers) and
// lotteryhub.example (the host whose cookies the app keeps). It serves the file root/<host><path>
// for GET and POST (query string ignored, 404 when missing) on port 443 of this machine, and gives
// lotteryhub.example's visitors a session cookie. Host names reach it through -Djdk.net.hosts.file.
package server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
    public static ServerSocket start(File root, File keystore) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve(root, s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "FeedServer");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(File root, Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String l = readLine(in); !l.isEmpty(); l = readLine(in)) {
                int colon = l.indexOf(':');
                headers.put(l.substring(0, colon).trim().toLowerCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8);
            String host = headers.getOrDefault("host", "").replaceFirst(":.*", "");
            String path = URI.create(request[1]).getPath();
            String cookie = headers.get("cookie");
            String line = request[0] + " " + host + path + " cookie=" + cookie + " body=" + body;
            LOG.add(line);
            System.out.println("FeedServer: " + line);

            File file = new File(new File(root, host), path);
            byte[] out = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder(file.isFile() ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 404 Not Found\r\n");
            head.append("Content-Type: ").append(path.endsWith(".png") ? "image/png" : "application/json; charset=utf-8").append("\r\n");
            head.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n");
            if (host.equals("lotteryhub.example") && (cookie == null || !cookie.contains("lh_session="))) {
                head.append("Set-Cookie: lh_session=").append(UUID.randomUUID()).append("; Path=/\r\n");
            }
            OutputStream os = s.getOutputStream();
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("FeedServer: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }
}
