/*
 * Builds the billboard server's requests and turns their JSON answers into the entity classes.
 * Every query goes through call, which performs the HTTP exchange and passes on the parsed answer
 * object; each query then maps that object, and list answers read their items from data.list.
 * serverUrl is read when a request runs, not when its Observable is created. download is the plain
 * blocking fetch for icon and font files.
 */
package com.tapsdk.billboard.model;

import android.util.Pair;

import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadDetail;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.exceptions.TapBillboardException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Requests to the billboard server. Each call is a cold Observable: the HTTP request runs when it
 * is subscribed, on the subscriber's scheduler. A status other than 200 ends it with a
 * TapBillboardException carrying the server's code and message.
 */
public class BillboardDataModel {
    /**
     * Address of the billboard server, without a trailing slash. The game, or a test, points it
     * at its server before the first call.
     */
    public static String serverUrl = "https://api.example/billboard";

    /**
     * Sends a GET with the client and device id; the config sits under data. A missing data object
     * or required key becomes an IllegalStateException that ends the Observable with an error.
     */
    public Observable<MarqueeConfig> getMarqueePatternDetail(String clientId, String deviceId, String clientToken) {
        return call("GET", "/marquee/config", params(clientId, deviceId), clientToken)
                .map(new Func1<JSONObject, MarqueeConfig>() {
                    @Override
                    public MarqueeConfig call(JSONObject answer) {
                        try {
                            return parseConfig(answer.getJSONObject("data"));
                        } catch (JSONException e) {
                            throw new IllegalStateException("bad marquee config", e);
                        }
                    }
                });
    }

    public Observable<ListResponseBean<UnreadItem>> queryUnreadItemAsync(String clientId, String deviceId, Set<Pair<String, String>> dimensionSet, String template, String clientToken) {
        // Each pair becomes a two-element array, so {(platform, android)} is sent as
        // [["platform","android"]]; a null set sends [].
        JSONArray dimensions = new JSONArray();
        if (dimensionSet != null) {
            for (Pair<String, String> dimension : dimensionSet) {
                dimensions.put(new JSONArray().put(dimension.first).put(dimension.second));
            }
        }
        // A null template drops that key, since putting null into a JSONObject removes the
        // mapping.
        return call("GET", "/marquee/unread", params(clientId, deviceId, "template", template, "dimensions", dimensions.toString()), clientToken)
                .map(new Func1<JSONObject, ListResponseBean<UnreadItem>>() {
                    @Override
                    public ListResponseBean<UnreadItem> call(JSONObject answer) {
                        ListResponseBean<UnreadItem> bean = new ListResponseBean<>();
                        // A missing success flag reads false.
                        bean.success = answer.optBoolean("success");
                        bean.dataList = new ArrayList<>();
                        for (JSONObject item : list(answer)) {
                            UnreadItem unreadItem = new UnreadItem();
                            unreadItem.id = item.optInt("id");
                            bean.dataList.add(unreadItem);
                        }
                        return bean;
                    }
                });
    }

    public Observable<ListResponseBean<UnreadDetail>> queryUnreadDetailsAsync(String clientId, String deviceId, List<Integer> ids, String clientToken, String language) {
        // The ids go as one comma list, so [3, 7, 12] is sent as "3,7,12"; a null language is left
        // out of the query.
        return call("GET", "/marquee/details", params(clientId, deviceId, "ids", join(ids), "lang", language), clientToken)
                .map(new Func1<JSONObject, ListResponseBean<UnreadDetail>>() {
                    @Override
                    public ListResponseBean<UnreadDetail> call(JSONObject answer) {
                        ListResponseBean<UnreadDetail> bean = new ListResponseBean<>();
                        bean.success = answer.optBoolean("success");
                        bean.dataList = new ArrayList<>();
                        for (JSONObject item : list(answer)) {
                            UnreadDetail detail = new UnreadDetail();
                            detail.id = item.optInt("id");
                            detail.content = item.optString("content");
                            bean.dataList.add(detail);
                        }
                        return bean;
                    }
                });
    }

    /**
     * Records the given messages as read by this device. The answer is the server's reply text.
     */
    public Observable<String> submitMarqueeReadingRecord(String clientId, String deviceId, List<Integer> ids, String clientToken) {
        // The ids go in the JSON body as the same comma string the details query uses; an empty
        // reply body maps to "{}".
        return call("POST", "/marquee/read", params(clientId, deviceId, "ids", join(ids)), clientToken)
                .map(new Func1<JSONObject, String>() {
                    @Override
                    public String call(JSONObject answer) {
                        return answer.toString();
                    }
                });
    }

    /**
     * One request to the server: a GET carries the params in its query, a POST as a JSON body.
     * The client token goes in the Authorization header.
     */
    static Observable<JSONObject> call(final String method, final String path, final JSONObject params, final String clientToken) {
        // fromCallable defers the work, so nothing is sent until subscription, and each new
        // subscriber sends the request again.
        return Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                String address = serverUrl + path;
                if ("GET".equals(method)) {
                    StringBuilder query = new StringBuilder();
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Keys follow insertion order and only the values are URL-encoded, so the
                        // details query reads ?client_id=…&device_id=…&ids=3%2C7%2C12&lang=…, and
                        // a space in a value becomes +.
                        query.append(query.length() == 0 ? '?' : '&').append(key).append('=')
                                .append(URLEncoder.encode(params.getString(key), "UTF-8"));
                    }
                    address += query;
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                // Each limit is 10 s; a timeout ends the Observable with the socket exception
                // itself, not a TapBillboardException.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Authorization", "Bearer " + clientToken);
                if (!"GET".equals(method)) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The body must be written before getResponseCode, after which the request can
                    // no longer be changed.
                    OutputStream out = conn.getOutputStream();
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();
                }
                int status = conn.getResponseCode();
                // A status of 400 or above has its body on the error stream, which may be null; a
                // null or empty body becomes an empty answer.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : new String(readAll(in), "UTF-8");
                // A body that is not JSON throws JSONException, even with status 200.
                JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // Every status except 200 is an error. A 404 with {"code":1004,"msg":"not found"}
                // gives code 1004 and "not found"; a 500 with no body gives code 500 and "HTTP
                // 500".
                if (status != 200) {
                    throw new TapBillboardException(answer.optInt("code", status), answer.optString("msg", "HTTP " + status));
                }
                return answer;
            }
        });
    }

    /**
     * Downloads a file, such as the icon or the custom font, that the marquee config points at.
     */
    public static byte[] download(String address) throws IOException {
        // Blocks the calling thread, so it must run off the main thread, as both callers do on
        // Schedulers.io(). Any status except 200 throws IOException, and the whole file is held in
        // memory.
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (conn.getResponseCode() != 200) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
        }
        return readAll(conn.getInputStream());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads in 4 KB chunks until the end of the stream, and closes the stream even when a read
        // fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /** The client and device, then further keys and values in turn. */
    private static JSONObject params(String clientId, String deviceId, String... more) {
        JSONObject params = new JSONObject();
        try {
            params.put("client_id", clientId).put("device_id", deviceId);
            // more must hold key and value pairs: an odd length throws
            // ArrayIndexOutOfBoundsException on its last key, and a null value drops its key.
            for (int i = 0; i < more.length; i += 2) {
                params.put(more[i], more[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    private static String join(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            // The comma goes before every id except the first; an empty list gives an empty
            // string.
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private static List<JSONObject> list(JSONObject answer) {
        List<JSONObject> items = new ArrayList<>();
        // A missing data object or list gives an empty list rather than an error.
        JSONObject data = answer.optJSONObject("data");
        JSONArray array = data == null ? null : data.optJSONArray("list");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private static MarqueeConfig parseConfig(JSONObject json) throws JSONException {
        MarqueeConfig config = new MarqueeConfig();
        // backgroundColor, textColor, horizontal and vertical are required and throw JSONException
        // when absent. The other keys fall back to a null icon and font, the system font and one
        // repeat.
        config.backgroundColor = json.getString("backgroundColor");
        config.textColor = json.getString("textColor");
        config.iconUrl = json.optString("iconUrl", null);
        config.useSystemFont = json.optBoolean("useSystemFont", true);
        config.customFont = json.optString("customFont", null);
        config.repeatCount = json.optInt("repeatCount", 1);
        config.horizontal = parseScreen(json.getJSONObject("horizontal"));
        config.vertical = parseScreen(json.getJSONObject("vertical"));
        return config;
    }

    private static MarqueeConfig.ScreenConfig parseScreen(JSONObject json) throws JSONException {
        MarqueeConfig.ScreenConfig screen = new MarqueeConfig.ScreenConfig();
        // position and screenWidthType are required; every size defaults to 0.
        screen.position = json.getString("position");
        screen.screenWidthType = json.getString("screenWidthType");
        screen.scrollWidth = json.optInt("scrollWidth");
        screen.positionMarginX = json.optInt("positionMarginX");
        screen.positionMarginY = json.optInt("positionMarginY");
        screen.horizontalMargin = json.optInt("horizontalMargin");
        screen.verticalMargin = json.optInt("verticalMargin");
        return screen;
    }
}
