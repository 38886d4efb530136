/*
 * Replacement of the billboard server (not to be had here), for tests and the example. It keeps
 * each client's token, marquee style config and messages (type, dimensions, text per language) in
 * a data file, and in memory the messages each device has read and the track events it was sent.
 * Run alone: BillboardServer PORT [DATA_FILE].
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BillboardServer extends StubHttpServer {
    public static final String DATA_FILE = "stubs/data/billboard.json";
    private final Map<String, Set<Integer>> reads = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    public BillboardServer(String dataFile, int port) throws Exception {
        super(dataFile, port);
    }

    public static void main(String[] args) throws Exception {
        BillboardServer server = new BillboardServer(args.length > 1 ? args[1] : DATA_FILE, Integer.parseInt(args[0]));
        System.out.println("billboard server at " + server.url());
    }

    /** Ids that the device of this client has reported read, in order. */
    public synchronized Set<Integer> reads(String clientId, String deviceId) {
        return new TreeSet<>(reads.getOrDefault(clientId + "/" + deviceId, new TreeSet<Integer>()));
    }

    /** The track events received so far, each as the client sent it. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    @Override
    protected synchronized JSONObject handle(String path, JSONObject params, HttpExchange exchange) throws Exception {
        JSONObject client = data.getJSONObject("clients").optJSONObject(params.optString("client_id"));
        if (client == null || !("Bearer " + client.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new JSONObject().put("status", 401).put("success", false).put("code", 401).put("msg", "unknown client or wrong token");
        }
        String device = params.optString("client_id") + "/" + params.optString("device_id");
        JSONObject answer = new JSONObject().put("success", true);
        JSONArray list = new JSONArray();
        JSONArray messages = client.getJSONArray("messages");
        switch (path) {
            case "/marquee/config":
                return answer.put("data", client.getJSONObject("config"));
            case "/marquee/unread":
                JSONArray asked = new JSONArray(params.optString("dimensions", "[]"));
                Set<String> dimensions = new TreeSet<>();
                for (int i = 0; i < asked.length(); i++) {
                    dimensions.add(asked.getJSONArray(i).getString(0) + "=" + asked.getJSONArray(i).getString(1));
                }
                Set<Integer> alreadyRead = reads.getOrDefault(device, new TreeSet<Integer>());
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    boolean matches = message.getString("type").equals(params.optString("template"))
                            && !alreadyRead.contains(message.getInt("id"));
                    JSONObject wanted = message.getJSONObject("dimensions");
                    for (Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        matches &= dimensions.contains(key + "=" + wanted.getString(key));
                    }
                    if (matches) {
                        list.put(new JSONObject().put("id", message.getInt("id")));
                    }
                }
                return answer.put("data", new JSONObject().put("list", list));
            case "/marquee/details":
                List<String> ids = Arrays.asList(params.optString("ids").split(","));
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (ids.contains(String.valueOf(message.getInt("id")))) {
                        JSONObject text = message.getJSONObject("text");
                        String content = text.optString(params.optString("lang"), text.getString(message.getString("defaultLang")));
                        list.put(new JSONObject().put("id", message.getInt("id")).put("content", content));
                    }
                }
                return answer.put("data", new JSONObject().put("list", list));
            case "/marquee/read":
                Set<Integer> read = reads.computeIfAbsent(device, key -> new TreeSet<>());
                for (String id : params.getString("ids").split(",")) {
                    read.add(Integer.parseInt(id));
                }
                return answer;
            case "/track":
                events.add(params);
                return answer;
            default:
                return new JSONObject().put("status", 404).put("success", false).put("code", 404).put("msg", "no such call");
        }
    }
}
