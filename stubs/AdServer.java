// Plain stand-in for the XGram ad server, for local runs only; it is not the real ad service.
// HTTPS on localhost with a self-signed certificate for localhost (stubs/localhost.p12, made with keytool
// when absent). GET .../v1/ads/decision answers 200 with stubs/decisions/<placement>.json, or 204 where
// there is none; POST .../v1/ads/events answers 204. Every request is printed.
// Start from the project's root: java stubs/AdServer.java [port]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path keyStore = Path.of("stubs", "localhost.p12");
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "365", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore.toFile())) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + exchange.getRequestURI()
                    + " X-XGram-Viewer=" + exchange.getRequestHeaders().getFirst("X-XGram-Viewer")
                    + " User-Agent=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + (body.isEmpty() ? "" : " body=" + body));
            if ("GET".equals(method) && path.endsWith("/v1/ads/decision")) {
                String placement = "";
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("placement=")) {
                        placement = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
                    }
                }
                Path decision = Path.of("stubs", "decisions", placement + ".json");
                if (placement.matches("\\w+") && Files.isRegularFile(decision)) {
                    byte[] json = Files.readAllBytes(decision);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, json.length);
                    exchange.getResponseBody().write(json);
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
            } else if ("POST".equals(method) && path.endsWith("/v1/ads/events")) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Ad server stand-in on https://localhost:" + port + "/xgram");
    }
}
