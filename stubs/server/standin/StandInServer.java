/*
 * Stand-in for the app's server at service.gamesite.example, which can't be had: answers
 * GooglePlayInstaller.aspx and CheckUpdate.aspx from catalogue.txt in its folder and serves the files
 * it lists, with Range, over HTTPS on 127.0.0.1:443. Conscrypt's TLS, since Robolectric installs it.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String HOST = "https://service.gamesite.example/files/";
    private static final String[] PACKAGES = {"com.google.android.gsf", "com.google.android.gms",
            "com.google.android.gsf.login", "com.android.vending", "com.norvinor.market"};
    private static volatile File folder;
    private static HttpsServer server;

    /** Serves from this folder from now on, and starts the server the first time. */
    public static synchronized void serve(File dir) throws Exception {
        folder = dir;
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/GooglePlayInstaller.aspx")) {
                List<String> abis = Arrays.asList(query.getOrDefault("Cpu", "").split(","));
                int sdk = Integer.parseInt(query.get("SdkVersion"));
                List<Object> data = new ArrayList<>();
                for (String packageName : PACKAGES) {
                    String[] entry = newest(packageName, sdk, abis);
                    Map<String, Object> app = new LinkedHashMap<>();
                    app.put("PackageName", packageName);
                    app.put("VersionCode", entry == null ? 0 : Long.parseLong(entry[1]));
                    app.put("DownUrl", entry == null ? "" : HOST + entry[6]);
                    app.put("FileSize", entry == null ? 0 : file(entry).length());
                    app.put("MD5", entry == null ? "" : md5(file(entry)));
                    data.add(app);
                }
                json(exchange, Map.of("Code", 0, "Data", data));
            } else if (path.equals("/CheckUpdate.aspx")) {
                String[] entry = newest(query.get("PackageName"), -1, null);
                if (entry == null) {
                    json(exchange, Map.of("Code", 1));
                    return;
                }
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("PackageName", entry[0]);
                app.put("VersionCode", Long.parseLong(entry[1]));
                app.put("VersionName", entry[2]);
                app.put("FileLink", HOST + entry[6]);
                app.put("FileSize", file(entry).length());
                app.put("MD5", md5(file(entry)));
                app.put("UpdateInfo", entry.length > 8 ? entry[8] : "");
                json(exchange, Map.of("Code", 0, "isDubug", false, "isForce", Boolean.parseBoolean(entry[7]), "Data", app));
            } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
                sendFile(exchange, new File(folder, path.substring(7)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The catalogue's newest entry for the package that fits the SDK and one of the ABIs; -1 and null fit any. */
    private static String[] newest(String packageName, int sdk, List<String> abis) throws IOException {
        String[] best = null;
        for (String line : Files.readAllLines(new File(folder, "catalogue.txt").toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] entry = line.trim().split("\\s+", 9);
            boolean fits = sdk < 0 || Integer.parseInt(entry[3]) <= sdk && sdk <= Integer.parseInt(entry[4]);
            fits &= abis == null || entry[5].equals("any") || abis.contains(entry[5]);
            if (entry[0].equals(packageName) && fits
                    && (best == null || Long.parseLong(entry[1]) > Long.parseLong(best[1]))) {
                best = entry;
            }
        }
        return best;
    }

    private static File file(String[] entry) {
        return new File(folder, entry[6]);
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The whole file, or from the Range's first byte on; 416 when that is past its end. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long size = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= size && range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        exchange.sendResponseHeaders(range == null ? 200 : 206, size - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }
}
