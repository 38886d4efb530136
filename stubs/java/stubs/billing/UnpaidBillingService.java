/*
 * Stand-in for the store's billing service (a host that is not rebuilt here). It answers as for a
 * player who has bought nothing, and nothing makes it answer paid. Its own codes:
 *   RESULT_OK (0)                billing supported; a details query answered
 *   RESULT_PURCHASE_REFUSED (3)  a buy intent asked for: no purchase is made here
 *   RESULT_ITEM_NOT_OWNED (8)    a purchase checked, consumed or queried: none is owned
 * Bundle answers carry RESPONSE_CODE, and the lists ITEM_ID_LIST (owned ids, always empty) and
 * DETAILS_LIST (one JSON text per asked id: productId and type).
 */
package stubs.billing;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.billing.ipc.BillingService;
import app.billing.ipc.ResultCallback;

public class UnpaidBillingService extends BillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_PURCHASE_REFUSED = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public void queryPurchasesAsync(int apiVersion, String packageName, int type, ResultCallback callback) throws RemoteException {
        if (callback != null) {
            callback.onResultBack(RESULT_ITEM_NOT_OWNED);
        }
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int checkPurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String type, Bundle extras) {
        return answer(RESULT_PURCHASE_REFUSED);
    }

    @Override
    public Bundle getBuyIntentExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) {
        return answer(RESULT_PURCHASE_REFUSED);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, List<String> productIds, String type, String skuDetailsJson, String extraData) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : productIds == null ? new ArrayList<String>() : productIds) {
            try {
                details.add(new JSONObject().put("productId", id).put("type", type).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = answer(RESULT_OK);
        bundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>());
        return bundle;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
