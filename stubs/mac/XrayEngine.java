// Stand-in for the xray engine (run through the "xray" script beside it), for local runs only.
// "version" prints one version line; "run -c <config>" checks the config (JSON object, an outbound
// tagged "proxy" with a protocol, geo files for geoip:/geosite: rules), prints "... started" and
// stays up until stopped (SIGTERM). It moves no packets.
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class XrayEngine {
    static final String VERSION = "Xray 0.0.0-stand-in (host stand-in, moves no packets)";

    public static void main(String[] args) throws Exception {
        if (args.length >= 1 && args[0].equals("version")) {
            System.out.println(VERSION);
            return;
        }
        if (args.length != 3 || !args[0].equals("run") || !args[1].equals("-c")) {
            System.err.println("usage: xray version | xray run -c <config.json>");
            System.exit(2);
        }
        try {
            check(Paths.get(args[2]));
        } catch (Exception e) {
            System.err.println("Failed to start: " + e.getMessage());
            // Exits with status 1 here, while Xray itself exits with 23 when its config fails to
            // load.
            System.exit(1);
        }
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("stopping")));
        System.out.println(VERSION + " started");
        stop.await();
    }

    @SuppressWarnings("unchecked")
    static void check(Path file) throws Exception {
        System.out.println("config: " + file);
        // This reader rejects comments in the config, which Xray's own JSON config loader accepts.
        Object parsed = new Json(Files.readString(file)).document();
        if (!(parsed instanceof Map)) throw new IllegalArgumentException("config: not a JSON object");
        Map<String, Object> root = (Map<String, Object>) parsed;
        Map<String, Object> proxy = null;
        Object outbounds = root.get("outbounds");
        if (outbounds instanceof List) {
            for (Object o : (List<Object>) outbounds) {
                if (o instanceof Map && "proxy".equals(((Map<String, Object>) o).get("tag"))) proxy = (Map<String, Object>) o;
            }
        }
        // Xray itself needs no outbound tagged proxy, but this stub refuses any config without
        // one.
        if (proxy == null) throw new IllegalArgumentException("config: no outbound tagged \"proxy\"");
        if (!(proxy.get("protocol") instanceof String)) throw new IllegalArgumentException("config: proxy outbound has no protocol");
        System.out.println("proxy: " + proxy.get("protocol"));
        Object inbounds = root.get("inbounds");
        if (inbounds instanceof List) {
            for (Object o : (List<Object>) inbounds) {
                if (o instanceof Map) System.out.println("inbound: " + ((Map<String, Object>) o).get("protocol") + " " + ((Map<String, Object>) o).get("tag"));
            }
        }
        // Geo rules need their files in the asset directory: the config's env, the environment, or
        // the engine's own directory.
        Object env = root.get("env");
        Object assetDir = env instanceof Map ? ((Map<String, Object>) env).get("xray.location.asset") : null;
        String dir = assetDir instanceof String ? (String) assetDir
                : System.getenv("XRAY_LOCATION_ASSET") != null ? System.getenv("XRAY_LOCATION_ASSET")
                : System.getProperty("xray.dir", ".");
        String text = Files.readString(file);
        for (String kind : new String[] {"geoip", "geosite"}) {
            if (text.contains("\"" + kind + ":") && !Files.isRegularFile(Paths.get(dir, kind + ".dat"))) {
                throw new IllegalArgumentException("config: " + kind + ".dat not found in " + dir);
            }
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object document() {
            Object v = value();
            ws();
            if (i != s.length()) throw error("trailing text");
            return v;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (eat('}')) return m;
                do { ws(); String k = string(); ws(); expect(':'); m.put(k, value()); ws(); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (eat(']')) return l;
                do { l.add(value()); ws(); } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try { return Double.valueOf(s.substring(start, i)); } catch (NumberFormatException e) { throw error("bad value"); }
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            expect('"');
            return b.toString();
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        boolean eat(char c) { if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }

        IllegalArgumentException error(String what) { return new IllegalArgumentException("config: invalid JSON at " + i + ": " + what); }
    }
}
