/*
 * Posts billboard track events to the server's /track path through BillboardDataModel.call on one
 * shared instance. Each request is fired with no handle kept to it.
 */
package com.tapsdk.billboard.model;

import android.content.Context;

import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.entities.TapConfig;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the billboard's track events to the billboard server.
 */
public class TrackDataModel {
    private static final TrackDataModel INSTANCE = new TrackDataModel();

    public static TrackDataModel getInstance() {
        return INSTANCE;
    }

    /**
     * Sends one event off the main thread. A failure is only logged, never retried.
     */
    public void submitEvent(Context context, TapConfig tapConfig, Map<String, String> data) {
        JSONObject params = new JSONObject();
        try {
            // The map becomes a nested data object, next to the client id and the app's package
            // name.
            params.put("client_id", tapConfig.clientId)
                    .put("package_name", context.getPackageName())
                    .put("data", new JSONObject(data));
        } catch (JSONException e) {
            // An event that cannot be built as JSON is logged and dropped before any request is
            // sent.
            TapBillboardLogger.d("track event not sent: " + e.getMessage());
            return;
        }
        // subscribeOn runs the request on an io thread; with no observeOn, both handlers also run
        // there, and they only log.
        BillboardDataModel.call("POST", "/track", params, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject answer) {
                        TapBillboardLogger.d("track event sent");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TapBillboardLogger.d("track event fail : " + throwable.getMessage());
                    }
                });
    }
}
