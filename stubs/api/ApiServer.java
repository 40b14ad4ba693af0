/*
 * Stand-in for the app's API server, which can't be had here: a small HTTPS server of its own (the
 * JDK's com.sun.net.httpserver and Gson) serving the four endpoints the app posts to, with the JSON
 * fields that the app sends and reads. Users and miqaats come from the data file it is given;
 * uploaded rows are kept in memory. Its certificate, for the endpoints' host, is made by the JDK's
 * keytool in a temporary key store. The app reaches it through the JVM's proxy setting
 * (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT): the port given takes the proxy's CONNECT
 * and passes the TLS stream on to the server, and the app trusts the certificate (see tls()).
 *
 * Run: java -cp GSON_JAR stubs/api/ApiServer.java stubs/data.json 8080
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ApiServer {
    /** The host the app's endpoints name: a request for any other host is not this server's. */
    private static final String HOST = "www.app-host.example";
    private static final String PASSWORD = "stand-in";
    /** The key store that keytool made, and its TLS context: made once a run. */
    private static Path keyStore;
    private static SSLContext tls;
    private final JsonArray users;
    private final JsonArray miqaats;
    /** Each uploaded row: its, time, and the miqaat_id and uploader (by) of its upload. */
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private ServerSocket proxy;

    public ApiServer(Path data) throws IOException {
        JsonObject file = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        users = file.getAsJsonArray("users");
        miqaats = file.getAsJsonArray("miqaats");
    }

    public static void main(String[] args) throws Exception {
        int port = new ApiServer(Path.of(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("API stand-in: proxy port " + port + ", key store " + keyStore + ", password " + PASSWORD);
    }

    /**
     * The TLS context of the server's certificate. Its trust managers trust that certificate, so
     * a client that takes its socket factory reaches the server as it would reach the real host.
     */
    public static synchronized SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (tls != null) return tls;
        keyStore = Files.createTempDirectory("api").resolve("api.p12");
        keyStore.getParent().toFile().deleteOnExit();
        keyStore.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-alias", "api",
                "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "2")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls = context;
    }

    /** Starts serving on the loopback port given (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException, GeneralSecurityException, InterruptedException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        serve("/api/login_api.php", this::login);
        serve("/api/miqaat_api.php", this::miqaat);
        serve("/api/verify_its_api.php", this::verify);
        serve("/api/upload_api.php", this::upload);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    try {
                        tunnel(client);
                    } catch (IOException e) {
                        client.close();
                    }
                }
            } catch (IOException closed) {
                // stop() closed the proxy's socket
            }
        });
        accept.setDaemon(true);
        accept.start();
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Answers the client's CONNECT and then copies bytes both ways between it and the server. */
    private void tunnel(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                client.close();
                return;
            }
            head.append((char) c);
        }
        if (!head.toString().startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.close();
            return;
        }
        Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        copy(in, target, client);
        copy(target.getInputStream(), client, target);
    }

    private static void copy(InputStream from, Socket to, Socket source) {
        Thread copy = new Thread(() -> {
            try (source; to) {
                from.transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // either side hung up
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    public List<JsonObject> uploads() {
        return uploads;
    }

    private void serve(String path, Function<JsonObject, JsonObject> api) {
        server.createContext(path, exchange -> {
            if (!HOST.equals(exchange.getRequestHeaders().getFirst("Host"))) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            JsonObject answer;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                answer = api.apply(JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException e) {
                answer = answer("0", "Bad request: " + e);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private JsonObject login(JsonObject request) {
        JsonObject user = find(users, "its", request.get("its"));
        if (user == null || !same(user.get("password"), request.get("password")))
            return answer("0", "Invalid ITS ID or Sabeel Code");
        JsonObject member = new JsonObject();
        member.add("its", user.get("its"));
        member.add("name", user.get("name"));
        member.add("mohalla_id", user.get("mohalla_id"));
        JsonArray data = new JsonArray();
        data.add(member);
        JsonObject answer = answer("1", "Welcome " + user.get("name").getAsString());
        answer.add("data", data);
        return answer;
    }

    private JsonObject miqaat(JsonObject request) {
        JsonObject miqaat = find(miqaats, "date", request.get("date"));
        if (miqaat == null) return answer("0", "No Miqaat Today");
        JsonObject answer = answer("1", "");
        answer.add("id", miqaat.get("id"));
        answer.add("miqaat", miqaat.get("name"));
        answer.add("users", miqaat.get("users"));
        return answer;
    }

    private JsonObject verify(JsonObject request) {
        if (find(miqaats, "id", request.get("miqaat")) == null) return answer("0", "Unknown Miqaat!!");
        JsonObject user = find(users, "its", request.get("its"));
        if (user == null) return answer("0", "User Not Found!!");
        String name = user.get("name").getAsString();
        if (!same(user.get("mohalla_id"), request.get("mohalla"))) return answer("0", name + " is not of this Mohalla!!");
        return answer("1", "User : " + name);
    }

    private JsonObject upload(JsonObject request) {
        if (find(users, "its", request.get("its")) == null) return answer("0", "Unknown User!!");
        if (find(miqaats, "id", request.get("miqaat_id")) == null) return answer("0", "Unknown Miqaat!!");
        JsonArray rows = request.getAsJsonArray("data");
        for (JsonElement row : rows) {
            JsonObject kept = new JsonObject();
            kept.add("its", row.getAsJsonObject().get("its"));
            kept.add("time", row.getAsJsonObject().get("time"));
            kept.add("miqaat_id", request.get("miqaat_id"));
            kept.add("by", request.get("its"));
            uploads.add(kept);
        }
        return answer("1", rows.size() + " ITS Uploaded");
    }

    private static JsonObject find(JsonArray list, String key, JsonElement value) {
        for (JsonElement item : list)
            if (same(item.getAsJsonObject().get(key), value)) return item.getAsJsonObject();
        return null;
    }

    /** Numbers and strings compare by their text: the app sends ids and ITS either way. */
    private static boolean same(JsonElement a, JsonElement b) {
        return a != null && b != null && a.getAsString().equals(b.getAsString());
    }

    private static JsonObject answer(String result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        return answer;
    }
}
