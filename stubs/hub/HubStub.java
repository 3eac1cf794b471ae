/*
 * STAND-IN for the ElroBex hub server (https://hub.example), which can't be had here: a small
 * working hub on the JDK's HttpsServer, listening on 127.0.0.1:443 with the self-signed
 * certificate that stubs/hub/keys.sh makes. Runs point hub.example at it through a JVM hosts
 * file and trust store (see the pom's hub.jvm), never through the app's settings.
 * It keeps users, sessions, media files, progress and the APK in memory, from its start arguments;
 * it runs as a process of its own (as the real hub does), since its TLS server and the app's
 * Conscrypt client don't share one Robolectric JVM.
 */
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class HubStub {
    private static final Pattern STREAM = Pattern.compile("/api/library/stream/(\\d+)");
    private static final Pattern PROGRESS = Pattern.compile("/api/library/items/(\\d+)/progress");
    private static final String APK_PATH = "/api/tv/apk/file";

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<Long, File> media = new ConcurrentHashMap<>();
    private final Map<String, String> progress = new ConcurrentHashMap<>();
    private volatile int apkVersionCode;
    private volatile String apkVersionName;
    private volatile File apkFile;
    private HttpsServer server;

    public HubStub user(String username, String password) {
        passwords.put(username, password);
        return this;
    }

    public HubStub media(long id, File file) {
        media.put(id, file);
        return this;
    }

    public HubStub apk(int versionCode, String versionName, File file) {
        apkVersionCode = versionCode;
        apkVersionName = versionName;
        apkFile = file;
        return this;
    }

    /** Starts serving on 127.0.0.1:443 with the PKCS12 key store that keys.sh wrote. */
    public HubStub start(File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws Exception {
        String user = sessionUser(ex);
        // Read whole before answering, so that a kept-alive connection stays in step.
        String body = readBody(ex);
        Matcher stream = STREAM.matcher(path);
        Matcher item = PROGRESS.matcher(path);
        if (method.equals("POST") && path.equals("/api/auth/login")) {
            JSONObject login = new JSONObject(body);
            String name = login.optString("username");
            String pass = passwords.get(name);
            if (pass == null || !pass.equals(login.optString("password"))) {
                send(ex, 401, "{\"error\":\"Invalid username or password\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, name);
            ex.getResponseHeaders().add("Set-Cookie", "hub_session=" + token + "; Path=/; HttpOnly");
            send(ex, 200, userJson(name));
        } else if (method.equals("GET") && path.equals("/api/auth/me")) {
            if (user == null) send(ex, 401, "{\"error\":\"Not signed in\"}");
            else send(ex, 200, userJson(user));
        } else if (method.equals("GET") && stream.matches() && media.containsKey(Long.parseLong(stream.group(1)))) {
            sendFile(ex, media.get(Long.parseLong(stream.group(1))), "video/mp4");
        } else if (item.matches() && (method.equals("PUT") || method.equals("GET"))) {
            if (user == null) {
                send(ex, 401, "{\"error\":\"Not signed in\"}");
                return;
            }
            String key = user + "/" + item.group(1);
            if (method.equals("PUT")) progress.put(key, new JSONObject(body).toString());
            String saved = progress.get(key);
            if (saved == null) send(ex, 404, "{\"error\":\"No progress\"}");
            else send(ex, 200, saved);
        } else if (method.equals("GET") && path.equals("/api/tv/apk") && apkFile != null) {
            send(ex, 200, new JSONObject().put("versionCode", apkVersionCode)
                    .put("versionName", apkVersionName).put("url", APK_PATH).toString());
        } else if (method.equals("GET") && path.equals(APK_PATH) && apkFile != null) {
            sendFile(ex, apkFile, "application/vnd.android.package-archive");
        } else {
            send(ex, 404, "{\"error\":\"Not found\"}");
        }
    }

    private String sessionUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("hub_session")) return sessions.get(kv[1]);
        }
        return null;
    }

    private static String userJson(String name) {
        return "{\"username\":" + JSONObject.quote(name) + "}";
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The file's bytes, or the one range that a "Range: bytes=a-b" header asks for. */
    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        long size = file.length();
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    /**
     * Starts the stub as a process of its own, on this JVM's class path, with main's arguments,
     * and waits until it listens. Its output goes to target/hub-stub.log.
     */
    public static Process launch(List<String> args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), HubStub.class.getName()));
        cmd.addAll(args);
        Process hub = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File("target/hub-stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(hub::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return hub;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        hub.destroy();
        throw new IOException("hub stub did not start");
    }

    /** Start: HubStub KEYSTORE USER:PASSWORD [media ID=FILE]... [apk CODE:NAME:FILE] */
    public static void main(String[] args) throws Exception {
        HubStub hub = new HubStub();
        String[] account = args[1].split(":", 2);
        hub.user(account[0], account[1]);
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("media")) {
                String[] kv = args[i + 1].split("=", 2);
                hub.media(Long.parseLong(kv[0]), new File(kv[1]));
            } else if (args[i].equals("apk")) {
                String[] v = args[i + 1].split(":", 3);
                hub.apk(Integer.parseInt(v[0]), v[1], new File(v[2]));
            }
        }
        hub.start(new File(args[0]));
        System.out.println("hub stub on https://hub.example (127.0.0.1:443)");
    }
}
