// Stand-in for the macOS privileged helper daemon, for local runs only. Listens on the unix socket
// /var/run/ru.sybetec.vpn.helper.sock (or the first argument) for one-line requests:
//   START <base64 of {"enginePath":..., "configPath":...}>  -> OK | ERR <reason>
//   STOP -> OK        STATUS -> RUNNING | STOPPED
// START runs "<enginePath> run -c <configPath>" and answers once the engine prints "... started"
// (or ERR with its last line when it exits). Like a daemon launchd only runs once registered, it
// refuses START while the helper is not registered (flag file "helper-registered" that the bridge
// stand-in writes). State dir: $SYBETEC_HOST_STATE or ~/.sybetec-host; it keeps a copy of the
// last config (last-tunnel.json), the last request (last-start.txt) and the engine's output
// (engine.log). Run: java HelperDaemon.java [socketPath]
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelperDaemon {
    static Path state;
    static Process engine;

    public static void main(String[] args) throws Exception {
        Path socket = Paths.get(args.length > 0 ? args[0] : "/var/run/ru.sybetec.vpn.helper.sock");
        String dir = System.getenv("SYBETEC_HOST_STATE");
        state = Paths.get(dir != null && !dir.isEmpty() ? dir : System.getProperty("user.home") + "/.sybetec-host");
        Files.createDirectories(state);
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Files.setPosixFilePermissions(socket, PosixFilePermissions.fromString("rw-rw-rw-"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            try { Files.deleteIfExists(socket); } catch (IOException ignored) { }
        }));
        log("listening on " + socket + ", state in " + state);
        while (true) {
            try (SocketChannel client = server.accept()) {
                String request = readLine(client);
                String reply = handle(request);
                log((request.length() > 80 ? request.substring(0, 80) + "..." : request) + " -> " + reply);
                client.write(ByteBuffer.wrap((reply + "\n").getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                log("connection failed: " + e);
            }
        }
    }

    static String readLine(SocketChannel client) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        while (buf.hasRemaining() && client.read(buf) > 0) {
            if (buf.get(buf.position() - 1) == '\n') break;
        }
        return new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8).trim();
    }

    static synchronized String handle(String request) {
        String[] parts = request.split(" ", 2);
        switch (parts[0]) {
            case "STATUS": return engine != null && engine.isAlive() ? "RUNNING" : "STOPPED";
            case "STOP": stop(); return "OK";
            case "START":
                try { return start(parts.length > 1 ? parts[1] : ""); } catch (Exception e) { return "ERR " + e.getMessage(); }
            default: return "ERR unknown request";
        }
    }

    static String start(String data) throws Exception {
        if (!Files.exists(state.resolve("helper-registered"))) return "ERR helper is not registered";
        String json;
        try { json = new String(Base64.getDecoder().decode(data.trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return "ERR bad request"; }
        String enginePath = field(json, "enginePath"), configPath = field(json, "configPath");
        if (enginePath == null || configPath == null) return "ERR bad request";
        File exe = new File(enginePath), config = new File(configPath);
        if (!exe.isAbsolute() || !exe.isFile() || !exe.canExecute()) return "ERR engine not found: " + enginePath;
        if (!config.isFile()) return "ERR config not found: " + configPath;
        stop();
        Files.copy(config.toPath(), state.resolve("last-tunnel.json"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(state.resolve("last-start.txt"), "engine " + enginePath + "\nconfig " + configPath + "\n");
        Process process = new ProcessBuilder(enginePath, "run", "-c", configPath).redirectErrorStream(true).start();
        CompletableFuture<String> outcome = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            String last = "engine exited";
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                 Writer out = Files.newBufferedWriter(state.resolve("engine.log"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    out.write(line + "\n");
                    out.flush();
                    if (!line.isBlank()) last = line;
                    if (line.endsWith(" started")) outcome.complete(null);
                }
            } catch (IOException ignored) { }
            outcome.complete(last);
        });
        reader.setDaemon(true);
        reader.start();
        String failure;
        try { failure = outcome.get(30, TimeUnit.SECONDS); } catch (TimeoutException e) { failure = null; }
        if (failure != null || !process.isAlive()) {
            process.destroy();
            String reason = failure != null ? failure : "engine exited";
            return "ERR " + (reason.length() > 900 ? reason.substring(0, 900) : reason);
        }
        engine = process;
        return "OK";
    }

    static synchronized void stop() {
        if (engine == null) return;
        engine.destroy();
        try {
            if (!engine.waitFor(5, TimeUnit.SECONDS)) engine.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        engine = null;
    }

    /** The string value of a top-level key of a flat JSON object, unescaped; null when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) { b.append(c); continue; }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    static void log(String message) {
        System.out.println(String.format("%tT ", new java.util.Date()) + message);
        System.out.flush();
    }
}
