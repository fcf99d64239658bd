/*
 * Builds a fresh PlayStore catalogue, launcher activity and PurchaseController before each test,
 * then drives one store call at a time. idle() runs the posted callbacks, and recorder.take()
 * returns the lines they produced, so assertions see exactly one call's output. Owned purchases
 * are added with PlayStore.placePurchase using purchase(), whose signature never verifies. As a
 * result, the tests cover failure and filtering paths and never a successful purchase.
 */
package com.dorrinex.purchasing;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.zenbevio.startupsplash.StartupSplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Runs the store calls as Unity makes them: a PurchaseController created once the launcher
 * activity is up. No key pair exists, so no purchase's signature verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
    /**
     * Passed to every connect; per the class comment, no purchase signature verifies against it.
     */
    private static final String PUBLIC_KEY = "placeholder-public-key";

    private Activity activity;
    private Recorder recorder;
    private PurchaseController controller;

    @Before
    public void launch() {
        // Prices in micros: 990_000 prints as $0.99 and 4_990_000 as $4.99 in the query test.
        PlayStore.addProduct("coins_100", BillingClient.ProductType.INAPP, "100 Coins", "A bag of coins", 990_000L, "USD");
        PlayStore.addProduct("starter_pack", BillingClient.ProductType.INAPP, "Starter Pack", "Coins and a car", 1_990_000L, "USD");
        PlayStore.addProduct("vip_month", BillingClient.ProductType.SUBS, "VIP", "No ads for a month", 4_990_000L, "USD");
        activity = Robolectric.buildActivity(StartupSplashActivity.class).setup().get();
        recorder = new Recorder();
        // The recorder is both the global purchase callback and each call's callback, so all
        // outcomes land in one list.
        controller = new PurchaseController(recorder);
    }

    @Test
    public void connectReportsSetupFailureAndDisconnect() {
        // A forced setup failure of BILLING_UNAVAILABLE surfaces as onFailed 3003 and leaves the
        // controller disconnected.
        PlayStore.failNextSetup(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        controller.connect(LogUtils.LogError, PUBLIC_KEY, recorder);
        idle();
        assertEquals(singletonList("onFailed 3003"), recorder.take());
        assertFalse(controller.isConnected());

        // Connecting again after a failed setup succeeds.
        connect();
        assertTrue(controller.isConnected());

        // A disconnect from the store side reaches onDisconnected and clears isConnected.
        PlayStore.disconnect();
        idle();
        assertEquals(singletonList("onDisconnected"), recorder.take());
        assertFalse(controller.isConnected());
    }

    @Test
    public void connectFromAThreadWithoutALooperReturnsAndConnects() throws Exception {
        // connect is called from a thread with no Looper and must return. The thread is a daemon
        // and the join is capped at 5 s, so a hang fails the assertion instead of blocking the
        // run.
        Thread unityThread = new Thread(() -> controller.connect(LogUtils.LogError, PUBLIC_KEY, recorder));
        unityThread.setDaemon(true);
        unityThread.start();
        unityThread.join(5_000);
        assertFalse(unityThread.isAlive());
        // The result still arrives only after the main looper runs.
        idle();
        assertEquals(singletonList("onSucceed"), recorder.take());
        assertTrue(controller.isConnected());
    }

    @Test
    public void queryProductDetailsLoadsEachProductWithItsPrice() {
        connect();
        // vip_month is listed in both arrays but loads once; each line shows id, title, localized
        // price, currency and micros.
        controller.queryProductDetails(new String[]{"coins_100", "vip_month"}, new String[]{"vip_month"}, recorder);
        idle();
        assertEquals(asList(
                "onLoadData coins_100 100 Coins $0.99 USD 990000",
                "onLoadData vip_month VIP $4.99 USD 4990000",
                "onSucceed"), recorder.take());

        // An unknown id with null subscriptions gives onFailed 1008 and no onLoadData.
        controller.queryProductDetails(new String[]{"no_such_item"}, null, recorder);
        idle();
        assertEquals(singletonList("onFailed 1008"), recorder.take());
    }

    @Test
    public void purchaseProductFailsUntilPaidAndRefusesBadSignaturesAndPendingStates() throws Exception {
        connect();
        // Buying before any product query fails with 1008.
        controller.purchaseProduct("coins_100", false);
        idle();
        assertTrue(recorder.take().get(0).startsWith("OnPurchasedFailed 1008 "));

        // After the query the product is known, but with no placed purchase the store's raw
        // response code is mapped to 3000 and kept in the message.
        queryAll();
        controller.purchaseProduct("coins_100", false);
        idle();
        assertEquals(singletonList("OnPurchasedFailed 3000 Billing response 1"), recorder.take());

        // The store returns an owned purchase whose signature does not verify, which is rejected
        // with 3002.
        PlayStore.placePurchase(purchase("starter_pack", "token-signed", Purchase.PurchaseState.PURCHASED));
        controller.purchaseProduct("starter_pack", false);
        idle();
        assertEquals(singletonList("OnPurchasedFailed 3002 购买失败：非法签名。"), recorder.take());

        // This purchase's signature is just as invalid, yet the pending state is what gets
        // reported, as -1 with the state number in the message.
        PlayStore.placePurchase(purchase("starter_pack", "token-pending", Purchase.PurchaseState.PENDING));
        controller.purchaseProduct("starter_pack", false);
        idle();
        assertEquals(singletonList("OnPurchasedFailed -1 商品的PurchaseState=2"), recorder.take());
    }

    @Test
    public void consumeAndAcknowledgeAnswerForOwnedTokensOnly() throws Exception {
        connect();
        // gems_500 is not in the catalogue; consume and acknowledge work by token alone.
        PlayStore.placePurchase(purchase("gems_500", "token-consume", Purchase.PurchaseState.PURCHASED));
        controller.consumePurchase("token-consume", "GPA.token-consume", recorder);
        idle();
        // Consuming the same token twice: the second call gets onFailed 3006.
        controller.consumePurchase("token-consume", "GPA.token-consume", recorder);
        idle();
        assertEquals(asList("onSucceed", "onFailed 3006"), recorder.take());

        PlayStore.placePurchase(purchase("gems_500", "token-ack", Purchase.PurchaseState.PURCHASED));
        // The order counts as not confirmed until an acknowledge succeeds; a failed acknowledge
        // leaves token-unknown's order not confirmed.
        assertTrue(PurchaseData.isOrderNotConfirmed(activity, "GPA.token-ack"));
        controller.acknowledgePurchase("token-ack", "GPA.token-ack", recorder);
        idle();
        controller.acknowledgePurchase("token-unknown", "GPA.token-unknown", recorder);
        idle();
        assertEquals(asList("onSucceed", "onFailed 3006"), recorder.take());
        assertFalse(PurchaseData.isOrderNotConfirmed(activity, "GPA.token-ack"));
        assertTrue(PurchaseData.isOrderNotConfirmed(activity, "GPA.token-unknown"));
    }

    @Test
    public void ownedPurchasesThatDoNotVerifyAreLeftOutOfQueriesMakeUpAndSubscriptionState() throws Exception {
        connect();
        queryAll();
        // Placed after the query with a signature that does not verify, so every lookup below
        // leaves it out.
        PlayStore.placePurchase(purchase("vip_month", "token-vip", Purchase.PurchaseState.PURCHASED));

        controller.queryPurchases(recorder);
        idle();
        // Only onSucceed, with no onDataLoad for the unverified purchase.
        assertEquals(singletonList("onSucceed"), recorder.take());
        controller.makeUpOrder(recorder);
        idle();
        // makeUpOrder calls no callback at all when there is nothing to make up.
        assertEquals(emptyList(), recorder.take());
        controller.getSubscriptionState("vip_month", recorder);
        idle();
        assertEquals(singletonList("OnCompleted false"), recorder.take());
        assertFalse(controller.isSubscriptionValid("vip_month"));
    }

    @Test
    public void purchaseQueriesReportBillingErrorsWithTheirMappedCode() {
        connect();
        // Disconnects first, so both queries below fail and map to 1002.
        PlayStore.disconnect();
        idle();
        assertEquals(singletonList("onDisconnected"), recorder.take());

        controller.queryPurchases(recorder);
        idle();
        controller.makeUpOrder(recorder);
        idle();
        assertEquals(asList("onFailed 1002", "onFailed 1002"), recorder.take());
    }

    @Test
    public void queryBillingConfigGivesTheCountryCode() {
        connect();
        controller.queryBillingConfig(recorder);
        idle();
        // The fake answers with the country of the JVM's default Locale.
        assertEquals(singletonList("onSuccess " + Locale.getDefault().getCountry()), recorder.take());
    }

    private void connect() {
        // Combines LogDebug and LogError into the log-level bitmask.
        controller.connect(LogUtils.LogDebug | LogUtils.LogError, PUBLIC_KEY, recorder);
        idle();
        assertEquals(singletonList("onSucceed"), recorder.take());
    }

    /**
     * Queries every catalogue product so later purchases are known to the controller; the
     * callbacks are discarded.
     */
    private void queryAll() {
        controller.queryProductDetails(new String[]{"coins_100", "starter_pack"}, new String[]{"vip_month"}, recorder);
        idle();
        recorder.take();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A purchase as Play delivers it, with a signature that no key verifies. */
    static Purchase purchase(String productId, String token, int state) throws Exception {
        // The orderId is GPA. plus the token, matching the orderIds the consume and acknowledge
        // tests pass.
        JSONObject json = new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", "selrovo.busjam.carpuzzle")
                .put("productIds", new JSONArray().put(productId))
                .put("purchaseTime", 1_765_000_000_000L)
                .put("purchaseState", state)
                .put("purchaseToken", token)
                .put("quantity", 2)
                .put("acknowledged", true)
                .put("developerPayload", "payload-" + token);
        // The same fixed signature string for every purchase, so verification always fails.
        return new Purchase(json.toString(), "c2lnbmF0dXJl");
    }
}
