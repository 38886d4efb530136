/*
 * Shared part of the small HTTP replacements in stubs/ (the real servers can't be had here): a JDK
 * HttpServer on 127.0.0.1 that answers JSON from a data file and serves the files beside it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public abstract class StubHttpServer {
    /** The data file's content; a test may change it while the server runs. */
    public final JSONObject data;
    private final File dataDir;
    private final HttpServer server;

    protected StubHttpServer(String dataFile, int port) throws Exception {
        File file = new File(dataFile);
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        dataDir = file.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/files/")) {
                    File served = new File(dataDir, new File(path).getName());
                    send(exchange, served.isFile() ? 200 : 404, served.isFile() ? Files.readAllBytes(served.toPath()) : new byte[0]);
                } else {
                    JSONObject answer = handle(path, params(exchange), exchange);
                    send(exchange, answer.optInt("status", 200), answer.toString().replace("{base}", url()).getBytes("UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
    }

    /** The JSON answer to one request; a "status" key sets the HTTP status. "{base}" becomes url(). */
    protected abstract JSONObject handle(String path, JSONObject params, HttpExchange exchange) throws Exception;

    /** The address to point the library at, such as http://127.0.0.1:41234. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Query parameters of a GET, or the JSON body of any other request. */
    private static JSONObject params(HttpExchange exchange) throws Exception {
        if (!"GET".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, len);
            }
            return body.size() == 0 ? new JSONObject() : new JSONObject(body.toString("UTF-8"));
        }
        JSONObject params = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
