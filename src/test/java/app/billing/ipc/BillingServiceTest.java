/*
 * Tests the billing interface as a client in another process would use it. Each call goes through
 * the Proxy and Stub.onTransact, and the tests check that every argument and every answer,
 * including nulls and lists, comes through unchanged. RecordingService keeps a log of what each
 * call received and returns those same values, so one call checks both directions. The last test
 * installs a static default implementation on Stub, and it only passes if no default was installed
 * earlier in the same class loader.
 */
package app.billing.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.billing.RemoteBinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Calls reach the service as from another process: through Stub.asInterface on a binder with no
 * local interface, so each one is written by the Proxy and read by Stub.onTransact.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {

    /** Records the arguments each call brings and answers with them. */
    static class RecordingService extends BillingService.Stub {
        /**
         * One entry per call, in call order: Arrays.toString of the call name followed by its
         * arguments. For example, consumePurchase(3, "game", "token-1") adds "[consume, 3, game,
         * token-1]".
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Logs the call and returns a new Bundle holding the same string under "args", so the
         * Bundle-returning methods can show the caller exactly what reached the service.
         */
        private Bundle record(Object... args) {
            calls.add(Arrays.toString(args));
            Bundle bundle = new Bundle();
            bundle.putString("args", Arrays.toString(args));
            return bundle;
        }

        @Override
        public void queryPurchasesAsync(int apiVersion, String packageName, int type, ResultCallback callback) throws RemoteException {
            record("query", apiVersion, packageName, type);
            // The answer combines both arguments, apiVersion * 10 + type, so a swapped or lost
            // argument shows up as a different number: 3 and 2 give 32.
            callback.onResultBack(apiVersion * 10 + type);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            record("consume", apiVersion, packageName, purchaseToken);
            // The int methods return 11, 12 and 13, all different, so a call that lands on the
            // wrong transaction code fails the assertion.
            return 11;
        }

        @Override
        public int checkPurchase(int apiVersion, String packageName, String purchaseToken) {
            record("check", apiVersion, packageName, purchaseToken);
            return 12;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            record("supported", apiVersion, packageName, type);
            return 13;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String type, Bundle extras) {
            // A null extras is logged as null instead of being dereferenced, which lets the test
            // send null across the binder.
            record("buy", apiVersion, packageName, type, extras == null ? null : extras.getString("payload"));
            // Hands the caller's extras straight back, so the payload, or null, is checked on the
            // way out and on the way back.
            return extras;
        }

        @Override
        public Bundle getBuyIntentExtras(int apiVersion, String packageName, String productId, String type, String developerPayload) {
            return record("buyExtras", apiVersion, packageName, productId, type, developerPayload);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, List<String> productIds, String type, String skuDetailsJson, String extraData) {
            return record("sku", apiVersion, packageName, productIds, type, skuDetailsJson, extraData);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return record("purchases", apiVersion, packageName, type, continuationToken);
        }
    }

    @Test
    public void eachCallCrossesTheBinderWithItsArgumentsAndAnswer() throws Exception {
        RecordingService remote = new RecordingService();
        // RemoteBinder wraps the service so that asInterface cannot use it directly, which the
        // next line confirms.
        BillingService service = BillingService.Stub.asInterface(new RemoteBinder(remote));
        assertFalse("a remote binder is reached through the Proxy", service instanceof RecordingService);

        assertEquals(11, service.consumePurchase(3, "game", "token-1"));
        // "inapp" is just the token string here; the log only has to show it arriving unchanged.
        assertEquals(12, service.checkPurchase(3, "game", "inapp"));
        assertEquals(13, service.isBillingSupported(3, "game", "subs"));
        assertEquals(Arrays.asList("[consume, 3, game, token-1]", "[check, 3, game, inapp]", "[supported, 3, game, subs]"), remote.calls);

        Bundle extras = new Bundle();
        extras.putString("payload", "p-1");
        assertEquals("p-1", service.getBuyIntent(3, "game", "inapp", extras).getString("payload"));
        assertNull(service.getBuyIntent(3, "game", "inapp", null));
        // Index 4 is the second getBuyIntent call, made with null extras; index 3 is the first
        // one, with payload p-1.
        assertEquals("[buy, 3, game, inapp, null]", remote.calls.get(4));

        assertEquals("[buyExtras, 3, game, gem_100, inapp, dev-payload]",
                service.getBuyIntentExtras(3, "game", "gem_100", "inapp", "dev-payload").getString("args"));
        assertEquals("[sku, 3, game, [gem_100, gem_500], inapp, {}, extra]",
                service.getSkuDetails(3, "game", Arrays.asList("gem_100", "gem_500"), "inapp", "{}", "extra").getString("args"));
        // A null list and null strings come back as null, not as empty values.
        assertEquals("[sku, 3, game, null, inapp, null, null]",
                service.getSkuDetails(3, "game", null, "inapp", null, null).getString("args"));
        assertEquals("[purchases, 3, game, inapp, cont-2]", service.getPurchases(3, "game", "inapp", "cont-2").getString("args"));
    }

    @Test
    public void queryPurchasesAnswersThroughTheCallbackBinder() throws Exception {
        RecordingService remote = new RecordingService();
        BillingService service = BillingService.Stub.asInterface(new RemoteBinder(remote));
        final List<Integer> results = new ArrayList<>();
        // The callback is itself a binder, so the service answers through a second binder call
        // rather than a return value.
        service.queryPurchasesAsync(3, "game", 2, new ResultCallback.Stub() {
            @Override
            public void onResultBack(int result) {
                results.add(result);
            }
        });
        assertEquals("[query, 3, game, 2]", remote.calls.get(0));
        // 3 * 10 + 2 = 32, answered once.
        assertEquals(Arrays.asList(32), results);
    }

    @Test
    public void unhandledCodesFallBackToTheDefaultImplementationInstalledOnce() throws Exception {
        BillingService fallback = new BillingService.Default() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 42;
            }
        };
        // setDefaultImpl returns true on the first install; the default stays on Stub for the rest
        // of the class loader's life.
        assertTrue(BillingService.Stub.setDefaultImpl(fallback));
        // A bare binder handles none of the billing codes.
        BillingService service = BillingService.Stub.asInterface(new RemoteBinder(new Binder()));
        // The bare binder does not handle this code, and the test expects the Proxy to fall back
        // to the default, which returns 42.
        assertEquals(42, service.isBillingSupported(3, "game", "inapp"));
        // Methods that the fallback does not override answer as Default does: null for a Bundle
        // and 0 for an int.
        assertNull(service.getPurchases(3, "game", "inapp", null));
        assertEquals(0, service.consumePurchase(3, "game", "token"));
        try {
            BillingService.Stub.setDefaultImpl(new BillingService.Default());
            fail("a second default implementation must be refused");
        } catch (IllegalStateException expected) {
            // The refused install leaves the first default in place.
            assertEquals(fallback, BillingService.Stub.getDefaultImpl());
        }
    }
}
