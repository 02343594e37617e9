// Stand-in for the servers the app talks to (data packages, app recommendations, event pages).
// It answers proxy-style requests (the JVM's http.proxyHost/http.proxyPort point here), routes by
// Host header + path, and computes every answer from the files in stubs/server/data (or the
// folder named by the system property stubserver.data).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    private static final Pattern ICON = Pattern.compile("/icons/(\\d+)\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /** One data package: its type, version (the database's user_version) and zip. */
    private static class Pack {
        int type;
        int version;
        String zipName;
        byte[] zip;
        String md5;
    }

    private final File dataDir;
    private final Map<Integer, Pack> packsByType = new HashMap<>();
    private final Map<String, Pack> packsByZip = new HashMap<>();
    private final List<String> apps = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Builds the packages, then listens on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(new File(System.getProperty("stubserver.data", "stubs/server/data")));
        s.load();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.port());
    }

    private void load() throws IOException {
        File tmp = Files.createTempDirectory("stubserver").toFile();
        for (String line : Files.readAllLines(new File(dataDir, "packages.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            File db = new File(tmp, f[2]);
            sqlite(db, new File(dataDir, f[1]), null);
            Pack p = new Pack();
            p.type = Integer.parseInt(f[0]);
            p.version = Integer.parseInt(sqlite(db, null, "PRAGMA user_version;").trim());
            p.zipName = f[2].replaceFirst("\\.db$", "") + ".zip";
            p.zip = zip(db);
            p.md5 = md5(p.zip);
            packsByType.put(p.type, p);
            packsByZip.put(p.zipName, p);
            db.delete();
        }
        tmp.delete();
        // apps.json holds one app object per line.
        for (String line : Files.readAllLines(new File(dataDir, "apps.json").toPath())) {
            line = line.trim();
            if (line.startsWith("{")) {
                apps.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }
    }

    /** Runs sqlite3 on db, with the SQL from a file or as an argument; returns its output. */
    private static String sqlite(File db, File sqlFile, String sql) throws IOException {
        ProcessBuilder pb = sql == null ? new ProcessBuilder("sqlite3", db.getPath())
                : new ProcessBuilder("sqlite3", db.getPath(), sql);
        if (sqlFile != null) {
            pb.redirectInput(sqlFile);
        }
        pb.redirectErrorStream(true);
        Process p = pb.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = p.getInputStream().read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        String out = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("sqlite3 failed on " + (sqlFile != null ? sqlFile : sql) + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out;
    }

    private static byte[] zip(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry(file.getName());
            entry.setTime(0); // same bytes (and md5) on every start
            zos.putNextEntry(entry);
            zos.write(Files.readAllBytes(file.toPath()));
            zos.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host != null ? host.replaceFirst(":\\d+$", "") : uri.getHost();
            String path = uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            Matcher icon = ICON.matcher(path);
            if ("/event.html".equals(path)) {
                send(ex, 200, "text/html; charset=utf-8",
                        Files.readAllBytes(new File(dataDir, "event.html").toPath()));
            } else if ("data.example".equals(host) && "/kkpoem/package.do".equals(path)) {
                Pack p = packsByType.get(parseInt(query.get("type"), -1));
                String json = p == null ? "{\"status\":404}"
                        : "{\"status\":200,\"data\":{\"type\":" + p.type + ",\"version\":" + p.version
                        + ",\"url\":\"http://data.example/kkpoem/files/" + p.zipName + "\",\"md5\":\""
                        + p.md5 + "\",\"size\":" + p.zip.length + "}}";
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if ("data.example".equals(host) && path.startsWith("/kkpoem/files/")
                    && packsByZip.containsKey(path.substring("/kkpoem/files/".length()))) {
                sendZip(ex, packsByZip.get(path.substring("/kkpoem/files/".length())).zip);
            } else if ("apps.example".equals(host) && "/appRecommend/listkk.do".equals(path)) {
                int start = Math.max(0, parseInt(query.get("startIndex"), 0));
                int end = Math.min(apps.size(), start + Math.max(0, parseInt(query.get("limit"), 10)));
                String data = start < end ? String.join(",", apps.subList(start, end)) : "";
                send(ex, 200, "application/json; charset=utf-8",
                        ("{\"status\":200,\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
            } else if ("apps.example".equals(host) && icon.matches()
                    && parseInt(icon.group(1), 0) >= 1 && parseInt(icon.group(1), 0) <= apps.size()) {
                send(ex, 200, "image/png", iconPng(parseInt(icon.group(1), 0)));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** The whole zip (200), or from byte N on for "Range: bytes=N-" (206). */
    private static void sendZip(HttpExchange ex, byte[] zip) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, "application/zip", zip);
            return;
        }
        long from = Long.parseLong(m.group(1));
        byte[] part = Arrays.copyOfRange(zip, (int) from, zip.length);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        send(ex, 206, "application/zip", part);
    }

    /** A solid square whose hue follows the app's position in the list. */
    private byte[] iconPng(int n) throws IOException {
        BufferedImage img = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((n - 1) / (float) apps.size(), 0.6f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
