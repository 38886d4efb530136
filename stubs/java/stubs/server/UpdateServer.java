/*
 * Replacement of the update server (not to be had here), for tests and the example. It answers the
 * package config (gsp) and the version of a game's package (gsgu, by game_id and pkg_name) from a
 * data file, and serves the ad image beside it. Run alone: UpdateServer PORT [DATA_FILE].
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;


public class UpdateServer extends StubHttpServer {
    public static final String DATA_FILE = "stubs/data/update.json";

    public UpdateServer(String dataFile, int port) throws Exception {
        super(dataFile, port);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(args.length > 1 ? args[1] : DATA_FILE, Integer.parseInt(args[0]));
        System.out.println("update server at " + server.url());
    }

    @Override
    protected synchronized JSONObject handle(String path, JSONObject params, HttpExchange exchange) throws Exception {
        JSONObject answer = new JSONObject();
        if (path.endsWith("/gsp")) {
            return answer.put("public_response", code("20000")).put("tj_gsp_response", data.getJSONObject("gsp"));
        }
        if (path.endsWith("/gsgu")) {
            JSONObject game = data.getJSONObject("games").optJSONObject(params.optString("game_id"));
            JSONObject version = game == null ? null : game.optJSONObject(params.optString("pkg_name"));
            return version == null
                    ? answer.put("public_response", code("40400").put("msg", "unknown game or package"))
                    : answer.put("public_response", code("20000")).put("tj_gsgu_response", version);
        }
        return answer.put("status", 404).put("public_response", code("40404").put("msg", "no such call"));
    }

    private static JSONObject code(String code) throws Exception {
        return new JSONObject().put("code", code);
    }
}
