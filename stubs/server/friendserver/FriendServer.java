package friendserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the app's backend: an HTTP server on 127.0.0.1 that answers the app's API paths
 * (HttpUrls, under /api) from an in-memory {@link Store}, and serves uploaded files under /uploads/.
 *
 * <p>Routing is by exact path. Every API answer is HTTP 200 with a JSON envelope
 * {"code","msg","data"}; unknown paths answer code 500, exceptions code 500 (ApiException: its own
 * code).
 */
public final class FriendServer {
    /** The API areas; each registers its routes. Add new area classes here. */
    static final Area[] AREAS = {
        new CommonApi(),
        new UserApi(),
        new SocialApi(),
        new HomeApi(),
        new SignApi(),
        new CircleApi(),
        new DynamicApi(),
        new ActivityApi(),
        new MallApi(),
        new MessageApi(),
        new LiveApi(),
    };

    /** Also accepted as "our host" in submitted URLs (DynamicReleaseAct strips only this prefix). */
    public static final String APP_HOST = "http://app-host.example";
    public static final String UPLOADS = "/uploads/";

    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final Store store = new Store();
    private final Path uploadDir;
    private HttpServer http;
    private ExecutorService executor;
    private int port;

    private FriendServer(Path uploadDir) {
        this.uploadDir = uploadDir;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port). Uploads go to -Dfriends.upload.dir, else
     * to a new temp directory. Throws UncheckedIOException when the port or directory is unusable.
     */
    public static FriendServer start(int port) {
        try {
            String dir = System.getProperty("friends.upload.dir", "");
            Path uploads = dir.isEmpty() ? Files.createTempDirectory("friends-uploads") : Paths.get(dir);
            Files.createDirectories(uploads);
            FriendServer s = new FriendServer(uploads);
            for (Area a : AREAS) {
                a.register(s);
            }
            s.listen(port);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void listen(int wanted) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        final AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "friendserver-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        port = http.getAddress().getPort();
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:PORT" */
    public String base() {
        return "http://127.0.0.1:" + port;
    }

    public Store store() {
        return store;
    }

    /** Where uploaded files are kept. */
    public Path uploadDir() {
        return uploadDir;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Registers a route for an exact path such as "/api/Account/auth_info". Duplicates are an error. */
    public void route(String path, Route route) {
        if (routes.putIfAbsent(path, route) != null) {
            throw new IllegalStateException("route registered twice: " + path);
        }
    }

    // ---- URL forms --------------------------------------------------------------------------

    /**
     * The stored form of a URL a client sends back: strips base() or "http://app-host.example",
     * so "http://127.0.0.1:8080/uploads/a.png" → "/uploads/a.png". Other URLs are left alone.
     */
    public String stored(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        for (String prefix : new String[] {base(), APP_HOST}) {
            if (u.startsWith(prefix + "/")) {
                return u.substring(prefix.length());
            }
        }
        return u;
    }

    /** The absolute form of a stored URL: base() + path for "/..." paths; others unchanged. */
    public String abs(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        return stored.startsWith("/") ? base() + stored : stored;
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith(UPLOADS) && ("GET".equals(method) || "HEAD".equals(method))) {
                serveUpload(ex, path.substring(UPLOADS.length()));
                return;
            }
            JsonObject out;
            String described = "";
            try {
                Req req = Req.parse(this, ex);
                described = req.describe();
                Route route = routes.get(path);
                if (route == null) {
                    out = Api.error("接口不存在: " + path);
                } else {
                    out = route.handle(req);
                    if (out == null) {
                        throw new IllegalStateException("handler returned null: " + path);
                    }
                }
            } catch (ApiException e) {
                out = Api.envelope(e.code(), e.getMessage(), null);
            } catch (Exception e) {
                System.out.println("ERROR " + method + " " + path);
                e.printStackTrace(System.out);
                out = Api.error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            if (!out.has("data") || out.get("data").isJsonNull()) {
                out.add("data", new JsonObject());
            }
            System.out.println(method + " " + path + " " + described + " -> "
                    + (out.has("code") ? out.get("code").getAsString() : "?"));
            JsonElement data = out.get("data");
            if (!path.startsWith("/api/") && data.isJsonObject() && data.getAsJsonObject().has("html")) {
                // a web page (outside /api): its html goes out as the page
                send(ex, 200, "text/html; charset=utf-8",
                        data.getAsJsonObject().get("html").getAsString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", Api.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            ex.close();
        }
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        File f = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") ? uploadDir.resolve(name).toFile() : null;
        if (f == null || !f.isFile()) {
            System.out.println(ex.getRequestMethod() + " " + UPLOADS + name + " -> 404");
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        System.out.println(ex.getRequestMethod() + " " + UPLOADS + name + " -> " + bytes.length + "B");
        send(ex, 200, contentType(name), bytes);
    }

    /** Content type of an uploaded file by extension. */
    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals("png")) {
            return "image/png";
        }
        if (ext.equals("gif")) {
            return "image/gif";
        }
        if (ext.equals("mp4")) {
            return "video/mp4";
        }
        if (ext.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    // ---- main -------------------------------------------------------------------------------

    /** Port from args[0], else -Dfriends.port, else 8080. Runs until killed. */
    public static void main(String[] args) throws Exception {
        String p = args.length > 0 ? args[0] : System.getProperty("friends.port", "8080");
        final FriendServer s = start(Integer.parseInt(p.trim()));
        System.out.println("friendserver listening on " + s.base());
        System.out.println("friendserver uploads in " + s.uploadDir().toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                s.stop();
            }
        }));
        new CountDownLatch(1).await();
    }
}
