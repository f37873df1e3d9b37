// Stand-in for the app's servers: the news feed, the panel (IAM) catalogue feed, the installers
// feed, the licence clock feed and the three result-upload endpoints. One HTTPS server on 127.0.0.1, feeds served from the
// data files in stubs/server/data, uploads kept in memory and shown as pages under /view/<id>.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings (system properties): stubserver.port (8443), stubserver.data (stubs/server/data),
 * stubserver.keystore (target/stubserver/server.p12, made by stubs/server/make-cert.sh),
 * stubserver.password (changeit).
 */
public class StubServer {

    /** Upload paths as the app's hard-coded URLs had them. */
    static final String[] UPLOAD_PATHS = {"/solar/results.php", "/results.php", "/solar/results2021_pvp.php"};
    /** The app stores a link only for a status that starts with this; it drops one more char (substring(35)). */
    static final String SUCCESS = "Data uploaded and available under: ";

    static class Part {
        String name, fileName;
        byte[] data;
    }

    static class Upload {
        long id;
        String path;
        Long previous;
        List<Part> parts = new ArrayList<>();
    }

    private final HttpsServer server;
    private final Path dataDir;
    private final Map<Long, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile boolean newsFeedFound = true;

    public StubServer(int port, Path dataDir, Path keystore, char[] password) throws Exception {
        this.dataDir = dataDir;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    /** Builds the server from the system properties described above. */
    public static StubServer fromSystemProperties() throws Exception {
        return new StubServer(Integer.getInteger("stubserver.port", 8443),
                Paths.get(System.getProperty("stubserver.data", "stubs/server/data")),
                Paths.get(System.getProperty("stubserver.keystore", "target/stubserver/server.p12")),
                System.getProperty("stubserver.password", "changeit").toCharArray());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** With false, /news.xml answers 404 (the feed is gone). */
    public void setNewsFeedFound(boolean found) {
        newsFeedFound = found;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/news.xml") && newsFeedFound) {
                reply(ex, 200, "application/xml", Files.readAllBytes(dataDir.resolve("news.xml")));
            } else if (path.equals("/panels.xml") || path.equals("/companies.xml")) {
                reply(ex, 200, "application/xml", Files.readAllBytes(dataDir.resolve(path.substring(1))));
            } else if (path.equals("/clock.xml")) {
                // licence clock: always refused
                reply(ex, 403, null, new byte[0]);
            } else if (List.of(UPLOAD_PATHS).contains(path) && ex.getRequestMethod().equals("POST")) {
                upload(ex, path);
            } else if (path.startsWith("/view/") && uploads.containsKey(parseId(path.substring(6)))) {
                reply(ex, 200, "text/html; charset=utf-8", page(uploads.get(parseId(path.substring(6))))
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 404, null, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void upload(HttpExchange ex, String path) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Upload up = new Upload();
        up.id = nextId.getAndIncrement();
        up.path = path;
        up.parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        for (Part p : up.parts) {
            if (p.name.equals("link_to_previous")) {
                // the app sends the previous plane's link without "https://", "" first, "NO" after a failure
                Matcher m = Pattern.compile("/view/(\\d+)$").matcher(text(p));
                if (m.find() && uploads.containsKey(Long.parseLong(m.group(1))))
                    up.previous = Long.parseLong(m.group(1));
            }
        }
        uploads.put(up.id, up);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null)
            host = "localhost:" + server.getAddress().getPort();
        reply(ex, 200, "text/plain; charset=utf-8",
                ("uploadstatus~" + SUCCESS + host + "/view/" + up.id + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the body as the app frames it: "--boundary\r\n", headers, a blank line, the value and
     * "\r\n" per part, and a last "--boundary" without the closing "--". Segments without a blank
     * line are skipped; the boundary is taken from the body's first line when the header lacks it.
     */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (m.find())
                boundary = m.group(1);
        }
        if (boundary == null && all.startsWith("--"))
            boundary = all.substring(2, all.indexOf('\r') > 0 ? all.indexOf('\r') : all.length());
        List<Part> parts = new ArrayList<>();
        if (boundary == null || boundary.isEmpty())
            return parts;
        for (String seg : all.split(Pattern.quote("--" + boundary), -1)) {
            if (seg.startsWith("\r\n"))
                seg = seg.substring(2);
            int split = seg.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String headers = seg.substring(0, split);
            String value = seg.substring(split + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            Part p = new Part();
            Matcher name = Pattern.compile("[^e]name=\"([^\"]*)\"").matcher(headers);
            p.name = name.find() ? name.group(1) : "";
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            p.fileName = file.find() ? file.group(1) : null;
            p.data = value.getBytes(StandardCharsets.ISO_8859_1);
            parts.add(p);
        }
        return parts;
    }

    private static String text(Part p) {
        return new String(p.data, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The stored upload with its parts, and the planes chained before and after it. */
    private String page(Upload up) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Upload ")
                .append(up.id).append("</title></head><body><h1>Upload ").append(up.id).append("</h1><p>")
                .append(esc(up.path)).append("</p><p>Planes of this project:");
        Upload first = up;
        while (first.previous != null && uploads.containsKey(first.previous))
            first = uploads.get(first.previous);
        for (Upload u = first; u != null; u = next(u))
            sb.append(u == up ? " <b>" + u.id + "</b>" : " <a href=\"/view/" + u.id + "\">" + u.id + "</a>");
        sb.append("</p><table border=\"1\">");
        for (Part p : up.parts) {
            sb.append("<tr><td>").append(esc(p.name)).append("</td><td>");
            if (p.fileName != null) {
                sb.append(esc(p.fileName)).append(", ").append(p.data.length).append(" bytes");
            } else {
                String t = text(p);
                sb.append(esc(t.length() > 2000 ? t.substring(0, 2000) + " …" : t));
            }
            sb.append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    private Upload next(Upload u) {
        for (Upload o : uploads.values())
            if (u.id == (o.previous == null ? -1 : o.previous))
                return o;
        return null;
    }

    /** Starts the server alone; an optional argument gives the port. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0)
            System.setProperty("stubserver.port", args[0]);
        StubServer s = fromSystemProperties();
        s.start();
        System.out.println("stub server on https://localhost:" + s.server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }
}
