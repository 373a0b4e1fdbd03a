// Stand-in for the subscription provider's panel server (HTTPS on 127.0.0.1), for local runs only.
// Serves the files of <dir> by path; a file X gets the response headers listed in X.headers
// ("name: value" lines, '#' comments). Unknown paths answer 404. A self-signed certificate
// (SAN ip:127.0.0.1, dns:localhost) is made at start; the app trusts it through
// -Djavax.net.ssl.trustStore=<outDir>/truststore -Djavax.net.ssl.trustStorePassword=changeit.
// Run: java PanelServer.java <dir> <port> [outDir]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PanelServer {
    static final String PASS = "changeit";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java PanelServer.java <dir> <port> [outDir]");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toRealPath();
        int port = Integer.parseInt(args[1]);
        Path out = Paths.get(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/sybetec-panel");
        Files.createDirectories(out);
        Path keys = out.resolve("panel.p12"), pem = out.resolve("panel.pem"), trust = out.resolve("truststore");
        for (Path p : List.of(keys, pem, trust)) Files.deleteIfExists(p);

        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "panel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.toString(), "-storepass", PASS, "-keypass", PASS);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "panel", "-keystore", keys.toString(),
                "-storepass", PASS, "-file", pem.toString());
        // The truststore is the JDK's own CA list plus this certificate, so other HTTPS keeps working.
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isReadable(cacerts)) Files.copy(cacerts, trust);
        if (!keytool(keytool, "-importcert", "-noprompt", "-alias", "sybetec-panel-stand-in", "-file", pem.toString(),
                "-keystore", trust.toString(), "-storepass", PASS)) {
            Files.deleteIfExists(trust);
            if (!keytool(keytool, "-importcert", "-noprompt", "-alias", "sybetec-panel-stand-in", "-file",
                    pem.toString(), "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASS)) {
                throw new IllegalStateException("keytool could not write the truststore");
            }
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try { serve(root, exchange); } finally { exchange.close(); }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("panel: https://127.0.0.1:" + port + "/ serving " + root);
        System.out.println("truststore: " + trust + " password " + PASS);
        System.out.println("certificate: " + pem);
    }

    static void serve(Path root, HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        boolean found = file.startsWith(root) && Files.isRegularFile(file)
                && !file.getFileName().toString().endsWith(".headers");
        int status;
        byte[] body;
        if (!method.equals("GET") && !method.equals("HEAD")) {
            status = 405;
            body = "method not allowed\n".getBytes(StandardCharsets.UTF_8);
        } else if (!found) {
            status = 404;
            body = "not found\n".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".dat") ? "application/octet-stream"
                    : name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : "text/plain; charset=utf-8");
            Path headers = file.resolveSibling(name + ".headers");
            if (Files.isRegularFile(headers)) {
                for (String line : Files.readAllLines(headers, StandardCharsets.UTF_8)) {
                    String t = line.trim();
                    int colon = t.indexOf(':');
                    if (t.isEmpty() || t.startsWith("#") || colon <= 0) continue;
                    ex.getResponseHeaders().set(t.substring(0, colon).trim(), t.substring(colon + 1).trim());
                }
            }
        }
        System.out.println(method + " " + path + " -> " + status
                + " | x-hwid=" + ex.getRequestHeaders().getFirst("x-hwid")
                + " | User-Agent=" + ex.getRequestHeaders().getFirst("User-Agent")
                + " | x-device-os=" + ex.getRequestHeaders().getFirst("x-device-os")
                + " x-ver-os=" + ex.getRequestHeaders().getFirst("x-ver-os")
                + " x-device-model=" + ex.getRequestHeaders().getFirst("x-device-model"));
        System.out.flush();
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static boolean keytool(String... command) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(command));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int code = p.waitFor();
        if (code != 0) System.err.println("keytool " + cmd.get(1) + " failed: " + output.trim());
        return code == 0;
    }
}
