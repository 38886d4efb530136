/*
 * Starts the marquee, prepares the update notice and queries a billing service once, all from
 * onCreate. onDestroy stops the marquee fetch and undoes the binding. The static server addresses
 * are read only in onCreate, so they must be set before the activity is created. Billing answers
 * accumulate in billingAnswers as the bound service replies.
 */
package example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.gngx.io.interfac.Params;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.ui.MarqueeManager;
import com.tds.common.entities.TapConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.billing.ipc.BillingService;
import app.billing.ipc.ResultCallback;
import update.UpdateNoticeLayout;

/**
 * A game's activity: it starts the marquee, creates the update notice and asks the store's
 * billing service a few things.
 */
public class GameActivity extends Activity {
    public static final String BILLING_ACTION = "example.billing.BIND";
    /** Addresses of the billboard and update servers, set by whoever starts the game. */
    public static String billboardServer;
    public static String updateServer;
    /**
     * Filled by the connection callbacks in the order the answers arrive; the asynchronous
     * purchase answer may land after the other two.
     */
    public final List<String> billingAnswers = new ArrayList<>();
    public UpdateNoticeLayout updateNotice;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BillingService billing = BillingService.Stub.asInterface(binder);
            try {
                // The three queries run in turn; a RemoteException from any of them skips the rest
                // and adds one failure line instead.
                billingAnswers.add("isBillingSupported -> " + billing.isBillingSupported(3, getPackageName(), "inapp"));
                Bundle details = billing.getSkuDetails(3, getPackageName(), Arrays.asList("gem_100", "gem_500"), "inapp", null, null);
                // A bundle without these keys shows as 0 and null.
                billingAnswers.add("getSkuDetails -> " + details.getInt("RESPONSE_CODE") + " " + details.getStringArrayList("DETAILS_LIST"));
                billing.queryPurchasesAsync(3, getPackageName(), 1, new ResultCallback.Stub() {
                    @Override
                    public void onResultBack(int result) {
                        billingAnswers.add("queryPurchasesAsync -> onResultBack(" + result + ")");
                    }
                });
            } catch (RemoteException e) {
                billingAnswers.add("billing failed: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the marquee starts fetching, since BillboardDataModel reads serverUrl on
        // every request it sends.
        BillboardDataModel.serverUrl = billboardServer;
        TapConfig tapConfig = new TapConfig("demo-client", "demo-token", new TapConfig.TapBillboardConfig(
                Collections.singleton(Pair.create("platform", "android"))));
        MarqueeManager.getInstance().config(tapConfig, "example-device");
        MarqueeManager.getInstance().startFetchMarqueeData(this);

        Params.gameId = "1001";
        updateNotice = new UpdateNoticeLayout(this);
        // Both paths are appended to updateServer as given, so a trailing slash on updateServer
        // would produce a double slash.
        updateNotice.checkPkgUrl = updateServer + "/v3/tj/gsp";
        updateNotice.versionUrl = updateServer + "/v3/tj/gsgu";

        // The intent names an action and a package rather than a class, and the connection's
        // callbacks arrive later on the main thread.
        bindService(new Intent(BILLING_ACTION).setPackage("example.store"), billingConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        MarqueeManager.getInstance().stopFetchMarqueeData(true);
        unbindService(billingConnection);
        super.onDestroy();
    }
}
