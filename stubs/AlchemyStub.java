// Stand-in for Alchemy (its Sepolia JSON-RPC and prices API), which can't be had here: an HTTPS server
// on 127.0.0.1:443 that forwards POST /v2/<key> to a local anvil node and answers
// GET /prices/v1/<key>/tokens/by-symbol?symbols=ETH with the ETH/USD price of its setting and the time
// now. Any other key gets 401 with a JSON error. Run: java stubs/AlchemyStub.java
// Settings (environment): STUB_API_KEY, STUB_ETH_USD (2000), STUB_ANVIL_URL (http://127.0.0.1:8545),
// STUB_KEYSTORE (a PKCS12 for the two Alchemy host names), STUB_KEYSTORE_PASSWORD (changeit).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AlchemyStub {
    static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    public static void main(String[] args) throws Exception {
        String key = setting("STUB_API_KEY", "");
        String price = setting("STUB_ETH_USD", "2000");
        URI anvil = URI.create(setting("STUB_ANVIL_URL", "http://127.0.0.1:8545"));
        char[] password = setting("STUB_KEYSTORE_PASSWORD", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(setting("STUB_KEYSTORE", "stubs/alchemy-stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpClient client = HttpClient.newHttpClient();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            String body;
            try {
                if (key.isEmpty() || !(path.equals("/v2/" + key) || path.equals("/prices/v1/" + key + "/tokens/by-symbol"))) {
                    code = 401;
                    body = "{\"error\":{\"message\":\"Must be authenticated!\"}}";
                } else if (path.startsWith("/v2/")) {
                    HttpResponse<String> answer = client.send(
                        HttpRequest.newBuilder(anvil).header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes())).build(),
                        HttpResponse.BodyHandlers.ofString());
                    code = answer.statusCode();
                    body = answer.body();
                } else {
                    // The symbols query is never read: this stub always answers with ETH alone at
                    // its fixed setting price. Alchemy instead prices the symbols requested at
                    // market rates.
                    body = "{\"data\":[{\"symbol\":\"ETH\",\"prices\":[{\"currency\":\"usd\",\"value\":\"" + price
                        + "\",\"lastUpdatedAt\":\"" + Instant.now() + "\"}]}]}";
                }
            } catch (Exception error) {
                code = 502;
                body = "{\"error\":{\"message\":\"" + error + "\"}}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Alchemy stand-in on https://127.0.0.1:443, anvil at " + anvil);
    }
}
