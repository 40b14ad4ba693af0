/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server of its own (the
 * JDK's com.sun.net.httpserver and Gson) serving the four endpoints the app posts to, with the JSON
 * fields that the app sends and reads. Users and miqaats come from the data file it is given;
 * uploaded rows are kept in memory. The app reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), which sends it the endpoint's absolute URL.
 *
 * Run: java -cp GSON_JAR stubs/api/ApiServer.java stubs/data.json 8080
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ApiServer {
    /** The host the app's endpoints name: a request for any other host is not this server's. */
    private static final String HOST = "www.app-host.example";
    private final JsonArray users;
    private final JsonArray miqaats;
    /** Each uploaded row: its, time, and the miqaat_id and uploader (by) of its upload. */
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ApiServer(Path data) throws IOException {
        JsonObject file = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        users = file.getAsJsonArray("users");
        miqaats = file.getAsJsonArray("miqaats");
    }

    public static void main(String[] args) throws IOException {
        int port = new ApiServer(Path.of(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("API stand-in listening on port " + port);
    }

    /** Starts serving on the loopback port given (0 takes a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve("/api/login_api.php", this::login);
        serve("/api/miqaat_api.php", this::miqaat);
        serve("/api/verify_its_api.php", this::verify);
        serve("/api/upload_api.php", this::upload);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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
