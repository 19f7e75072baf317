/*
 * Stand-in for the app's backend, for local runs and tests. It binds to loopback (127.0.0.1) only
 * and serves the JSON data file given at start. Authentication and activation are the licence
 * check: they always refuse. JDK only; runs as: java BackendServer.java PORT DATAFILE
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private record Reply(int status, String type, byte[] body) {}

    private final Map<String, Object> data;
    private final HttpServer http;
    private final ExecutorService pool;

    private BackendServer(Map<String, Object> data, HttpServer http, ExecutorService pool) {
        this.data = data;
        this.http = http;
        this.pool = pool;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) serving the given JSON data file. */
    @SuppressWarnings("unchecked")
    public static BackendServer start(int port, String dataFile) throws IOException {
        Object parsed = Json.parse(Files.readString(Paths.get(dataFile), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) throw new IOException("data file must hold a JSON object");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        BackendServer server = new BackendServer((Map<String, Object>) parsed, http, pool);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer PORT DATAFILE");
            System.exit(2);
        }
        System.out.println(start(Integer.parseInt(args[0]), args[1]).getBaseUrl());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (IllegalArgumentException | ClassCastException e) {
            r = json(400, msg("bad request: " + e.getMessage()));
        } catch (Exception e) {
            r = json(500, msg("server error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, JSON, Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> msg(String m) { return map("msg", m); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object o = Json.parse(s);
        if (!(o instanceof Map)) throw new IllegalArgumentException("body must be a JSON object");
        return (Map<String, Object>) o;
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static boolean authorized(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && !a.isBlank();
    }

    // ---- routes ----

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().replaceFirst("^/+", "").split("/");
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.length == 1) {
            switch (path[0]) {
                case "auth":
                    return json(200, map("result", 0, "msg",
                            "Device with mac address " + macOf(body(ex)) + " is not activated on this server"));
                case "activation": {
                    Map<String, Object> b = body(ex);
                    return json(200, map("result", 0, "msg", "Activation code " + str(b.get("activeCode"))
                            + " was refused for " + macOf(b)));
                }
                case "update":
                    return update(body(ex));
                default:
                    break;
            }
        } else if (method.equals("GET")) {
            switch (path[0]) {
                case "apk":
                    if (path.length == 2) return apk(path[1]);
                    break;
                case "catalog":
                    if (path.length >= 2) return catalog(ex, path, params);
                    break;
                case "vod":
                    if (path.length == 2 && path[1].equals("sources")) return json(200, sources());
                    break;
                case "channels":
                    if (path.length != 1) break;
                    if (!authorized(ex)) return json(401, msg("token missing"));
                    return json(200, map("groups", data.getOrDefault("groups", List.of())));
                case "epg":
                    if (path.length == 2) return epg(path[1]);
                    break;
                case "subtitles":
                    if (path.length == 2 && mapOf(data.get("subtitles")).get(path[1]) instanceof String s)
                        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    break;
            }
        }
        return json(404, msg("not found"));
    }

    private static String macOf(Map<String, Object> b) {
        Object mac = b.get("macaddress");
        return mac == null ? "(none)" : str(mac);
    }

    private String latest() { return str(data.get("latest_version")); }

    private Reply update(Map<String, Object> b) {
        Object cur = b.get("current_version");
        if (cur == null || str(cur).isBlank()) return json(400, msg("current_version missing"));
        String latest = latest();
        if (compareVersions(str(cur), latest) >= 0)
            return json(200, map("isUpdated", true, "msg", "Your app is up to date"));
        return json(200, map("isUpdated", false, "msg", "Version " + latest + " is available",
                "url_new_version", getBaseUrl() + "apk/orcatv-" + latest + ".apk"));
    }

    /** Compares dotted numeric versions, ignoring anything after '-'; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("-", 2)[0].trim().split("\\."), y = b.split("-", 2)[0].trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(num(x, i), num(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Reply apk(String name) {
        if (!name.equals("orcatv-" + latest() + ".apk")) return json(404, msg("unknown apk"));
        byte[] b = new byte[((Number) data.getOrDefault("apk_size", 300000)).intValue()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 251);
        if (b.length >= 4) { b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4; }
        return new Reply(200, "application/vnd.android.package-archive", b);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOf(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

    private Map<String, Object> catalogs() { return mapOf(data.get("catalog")); }

    private Reply catalog(HttpExchange ex, String[] path, Map<String, String> params) {
        Object items = catalogs().get(path[1]);
        if (!(items instanceof List)) return json(404, msg("unknown route"));
        List<Object> all = listOf(items);
        if (path.length == 2 || (path.length == 3 && path[2].equals("search"))) {
            boolean search = path.length == 3;
            String word = params.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            List<Object> hits = new ArrayList<>();
            for (Object o : all) {
                Map<String, Object> it = mapOf(o);
                if (search ? str(it.get("name")).toLowerCase(Locale.ROOT).contains(word) : matches(it, params)) {
                    Map<String, Object> copy = new LinkedHashMap<>(it);
                    copy.remove("seasons"); // episodes are only served by the authorised seasons route
                    hits.add(copy);
                }
            }
            return json(200, page(hits, params.get("page")));
        }
        Map<String, Object> item = null;
        for (Object o : all) {
            Map<String, Object> it = mapOf(o);
            if (path[2].equals(str(it.getOrDefault("id", it.get("id_serie"))))) item = it;
        }
        if (path.length == 4 && path[3].equals("seasons")) {
            if (!authorized(ex)) return json(401, msg("token missing"));
            if (item == null || !(item.get("seasons") instanceof List)) return json(404, msg("unknown id"));
            return json(200, item.get("seasons"));
        }
        if (path.length != 3) return json(404, msg("not found"));
        if (item == null) return json(404, msg("unknown id"));
        List<Object> subs = new ArrayList<>();
        for (Object o : listOf(item.get("subtitles"))) {
            Map<String, Object> s = mapOf(o);
            subs.add(map("name", str(s.get("name")), "url", getBaseUrl() + "subtitles/" + str(s.get("file"))));
        }
        return json(200, map("title", str(item.get("name")), "year", str(item.get("year")),
                "duration", str(item.get("duration")), "categories", listOf(item.get("genres")),
                "rating", str(item.get("rating")), "description", str(item.get("description")),
                "cover", str(item.get("cover")), "link", str(item.get("link")),
                "trailer", str(item.get("trailer")), "subtitles", subs));
    }

    /** Query key K matches item field K, or field K+"s" when that is a list (genre -> genres). */
    private static boolean matches(Map<String, Object> it, Map<String, String> q) {
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey(), v = e.getValue();
            if (k.equals("page") || v.isEmpty()) continue;
            Object f = it.containsKey(k) ? it.get(k) : it.get(k + "s");
            if (f instanceof List<?> l ? l.stream().noneMatch(x -> v.equals(str(x))) : f == null || !v.equals(str(f)))
                return false;
        }
        return true;
    }

    private Map<String, Object> page(List<Object> items, String pageParam) {
        int size = Math.max(1, ((Number) data.getOrDefault("page_size", 10)).intValue());
        int page = pageParam == null || pageParam.isEmpty() ? 1 : Integer.parseInt(pageParam.trim());
        if (page < 1) throw new IllegalArgumentException("page must be >= 1");
        int last = Math.max(1, (items.size() + size - 1) / size);
        long from = (long) (page - 1) * size;
        List<Object> slice = from >= items.size() ? List.of()
                : items.subList((int) from, (int) Math.min(items.size(), from + size));
        return map("current_page", page, "last_page", last, "total", items.size(), "data", slice);
    }

    private List<Object> sources() {
        Map<String, Object> titles = mapOf(data.get("sources"));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> c : catalogs().entrySet()) {
            Set<String> genres = new TreeSet<>();
            Set<String> years = new TreeSet<>(Comparator.reverseOrder());
            for (Object o : listOf(c.getValue())) {
                Map<String, Object> it = mapOf(o);
                for (Object g : listOf(it.get("genres"))) genres.add(str(g));
                if (it.get("year") != null) years.add(str(it.get("year")));
            }
            out.add(map("id", c.getKey(), "title", str(titles.getOrDefault(c.getKey(), c.getKey())),
                    "filters", List.of(filter("genre", "Genre", genres), filter("year", "Year", years))));
        }
        return out;
    }

    private static Map<String, Object> filter(String key, String title, Set<String> values) {
        List<Object> opts = new ArrayList<>();
        opts.add(map("label", "All", "value", ""));
        for (String v : values) opts.add(map("label", v, "value", v));
        return map("key", key, "title", title, "options", opts);
    }

    /** The schedule starts at local midnight and repeats the programme list until the day is full. */
    private Reply epg(String channel) {
        List<Object> progs = listOf(mapOf(data.get("epg")).get(channel));
        if (progs.isEmpty()) return json(404, msg("no epg"));
        LocalDateTime now = LocalDateTime.now(), t = LocalDate.now().atStartOfDay(), end = t.plusDays(1);
        for (int i = 0; ; i++) {
            LocalDateTime stop = min(t.plusMinutes(minutes(progs.get(i % progs.size()))), end);
            if (stop.isAfter(now)) {
                int j = stop.equals(end) ? 0 : (i + 1) % progs.size();
                LocalDateTime nextStop = min(stop.plusMinutes(minutes(progs.get(j))), stop.equals(end) ? end.plusDays(1) : end);
                return json(200, map("current", prog(progs.get(i % progs.size()), t, stop),
                        "next", prog(progs.get(j), stop, nextStop)));
            }
            t = stop;
        }
    }

    private static LocalDateTime min(LocalDateTime a, LocalDateTime b) { return a.isBefore(b) ? a : b; }

    private static long minutes(Object prog) {
        Object m = mapOf(prog).get("minutes");
        return Math.max(1, m instanceof Number n ? n.longValue() : 30);
    }

    private static Map<String, Object> prog(Object o, LocalDateTime start, LocalDateTime stop) {
        Map<String, Object> p = mapOf(o);
        return map("title", str(p.get("title")), "description", str(p.get("description")),
                "start", TIME.format(start), "stop", TIME.format(stop));
    }

    // ---- minimal JSON ----

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.err("trailing characters");
            return v;
        }

        private IllegalArgumentException err(String m) {
            return new IllegalArgumentException("bad JSON at " + i + ": " + m);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw err("expected '" + c + "'");
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (comma('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (comma(']'));
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw err("unexpected '" + c + "'");
            try {
                return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
            } catch (NumberFormatException e) {
                throw err("bad number " + n);
            }
        }

        private boolean comma(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw err("expected ',' or '" + close + "'");
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw err("expected string");
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err("unterminated string");
                char e = s.charAt(i++);
                int k = "nrtbf".indexOf(e);
                if (k >= 0) {
                    b.append("\n\r\t\b\f".charAt(k));
                } else if (e == 'u') {
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (RuntimeException x) {
                        throw err("bad \\u escape");
                    }
                    i += 4;
                } else {
                    b.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                String sep = "";
                for (Object x : l) {
                    b.append(sep);
                    write(x, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String str) {
                quote(str, b);
            } else if (o instanceof Double d && (d.isNaN() || d.isInfinite()) || o == null) {
                b.append("null");
            } else {
                b.append(o); // Number or Boolean
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                int k = "\"\\\n\r\t".indexOf(c);
                if (k >= 0) b.append('\\').append("\"\\nrt".charAt(k));
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
