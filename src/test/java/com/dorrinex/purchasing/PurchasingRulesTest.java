/*
 * Checks the purchasing module's standalone rules under Robolectric: how Play Billing response
 * codes become module error codes and status names, when a purchase counts as an invalid
 * transaction or carries a bad signature, what a Transaction exposes through its meta keys, how
 * PurchaseData records confirmed orders, and how LogUtils filters messages by level bits.
 * Purchases come from PurchaseControllerTest.purchase. Signature checks use a generated RSA public
 * key that is well formed but cannot verify any signature, so every purchase here fails
 * verification.
 */
package com.dorrinex.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PurchasingRulesTest {

    @Test
    public void billingCodesMapToModuleCodes() {
        // Each row pairs a Play Billing code with the module code expected for it. The two sets
        // differ in meaning: billing ERROR (6) becomes -1, while billing SERVICE_DISCONNECTED,
        // which is itself -1, becomes 1002.
        int[][] mapping = {
                {BillingResponseCode.OK, 0}, {BillingResponseCode.FEATURE_NOT_SUPPORTED, 1001},
                {BillingResponseCode.ITEM_ALREADY_OWNED, 3005}, {BillingResponseCode.ITEM_UNAVAILABLE, 3004},
                {BillingResponseCode.ITEM_NOT_OWNED, 3006}, {BillingResponseCode.DEVELOPER_ERROR, 3009},
                {BillingResponseCode.USER_CANCELED, 3000}, {BillingResponseCode.NETWORK_ERROR, 3010},
                {BillingResponseCode.BILLING_UNAVAILABLE, 3003}, {BillingResponseCode.SERVICE_DISCONNECTED, 1002},
                {BillingResponseCode.SERVICE_UNAVAILABLE, 1003}, {BillingResponseCode.SERVICE_TIMEOUT, 1000},
                {BillingResponseCode.ERROR, -1}};
        for (int[] pair : mapping) {
            // The message carries the billing code, so a failure names the row that broke.
            assertEquals("billing code " + pair[0], pair[1], BillingUtility.billingCodeToErrorCode(pair[0]));
        }
        assertEquals("Product not found", BillingUtility.StatusCode2String(3));
        // Status 5 has no name of its own and reads as "Unknown".
        assertEquals("Unknown", BillingUtility.StatusCode2String(5));
    }

    @Test
    public void purchasesThatAreMissingIncompleteOrUnsignedAreInvalid() throws Exception {
        String key = publicKeyWithoutPrivateKey();
        // A null purchase is invalid without touching the key.
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(null, key));
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(
                PurchaseControllerTest.purchase("coins_100", "t", Purchase.PurchaseState.PENDING), key));
        // A purchased-state record with a token but no product id is still invalid.
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(
                new Purchase("{\"purchaseState\":1,\"purchaseToken\":\"t\"}", "c2ln"), key));
        Purchase purchased = PurchaseControllerTest.purchase("coins_100", "t", Purchase.PurchaseState.PURCHASED);
        // Even a complete purchased record is invalid here, because its signature cannot verify
        // against a key with no private half, as the next line confirms.
        assertTrue(BillingUtility.isPurchaseInvalidTransaction(purchased, key));
        assertTrue(BillingUtility.isSignatureInvalid(purchased, key));
    }

    @Test
    public void securityRefusesEmptyInputMalformedKeysAndWrongSignatures() throws Exception {
        String key = publicKeyWithoutPrivateKey();
        // 256 bytes is the length of a signature made with a 2048-bit RSA key, so only the key and
        // content can make it fail, not the length.
        String zeros = Base64.encodeToString(new byte[256], Base64.NO_WRAP);
        // Empty key, empty signature, a malformed key and a wrong signature must each give false
        // rather than throw.
        assertFalse(Security.verifyPurchase("", "{}", zeros));
        assertFalse(Security.verifyPurchase(key, "{}", ""));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", "{}", zeros));
        assertFalse(Security.verifyPurchase(key, "{}", zeros));
    }

    @Test
    public void transactionMetaValuesComeFromThePurchase() throws Exception {
        Purchase purchase = PurchaseControllerTest.purchase("coins_100", "token-9", Purchase.PurchaseState.PURCHASED);
        Transaction transaction = new Transaction("coins_100", purchase, null, 990_000L);
        assertEquals("token-9", transaction.getTransactionId());
        assertEquals("", transaction.getCurrencyCode());
        // The purchase's fields come through as strings: the state value, quantity, payload,
        // signature, raw JSON and package name set by the helper.
        assertEquals("1", transaction.getMetaValue("state"));
        assertEquals("2", transaction.getMetaValue("quantity"));
        assertEquals("payload-token-9", transaction.getMetaValue("payload"));
        assertEquals("c2lnbmF0dXJl", transaction.getMetaValue("signature"));
        assertEquals(purchase.getOriginalJson(), transaction.getMetaValue("origin"));
        assertEquals("selrovo.busjam.carpuzzle", transaction.getMetaValue("packageName"));
        // The price meta value reads empty even though a number was passed to the constructor.
        assertEquals("", transaction.getMetaValue("price"));
        // A null key gives an empty string, not null.
        assertEquals("", transaction.getMetaValue(null));
    }

    @Test
    public void purchaseDataTreatsMissingContextOrOrderAsNotConfirmed() {
        Context context = RuntimeEnvironment.getApplication();
        // An empty order id is not stored as confirmed.
        PurchaseData.setOrderConfirmed(context, "");
        assertTrue(PurchaseData.isOrderNotConfirmed(context, ""));
        // With a null context nothing is stored, so the order still reads as not confirmed.
        PurchaseData.setOrderConfirmed(null, "GPA.1");
        assertTrue(PurchaseData.isOrderNotConfirmed(context, "GPA.1"));
        PurchaseData.setOrderConfirmed(context, "GPA.1");
        // A null context reads as not confirmed even after the order was stored.
        assertTrue(PurchaseData.isOrderNotConfirmed(null, "GPA.1"));
        assertFalse(PurchaseData.isOrderNotConfirmed(context, "GPA.1"));
    }

    @Test
    public void logLevelBitsSwitchEachLevelOnItsOwn() {
        // Only the warn and fatal bits are set, so debug, info and error must be dropped.
        LogUtils.setLogLevel(LogUtils.LogWarn | LogUtils.LogFatal);
        ShadowLog.clear();
        LogUtils.d("d");
        LogUtils.i("i");
        LogUtils.w("w");
        LogUtils.e("e");
        LogUtils.wtf("wtf");
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchasingModule")) {
            logged.append(item.msg).append(' ');
        }
        // wtf is logged under the fatal bit, and each message keeps its call order.
        assertEquals("w wtf ", logged.toString());
    }

    /** A well-formed RSA public key for which no private key exists. */
    private static String publicKeyWithoutPrivateKey() throws Exception {
        // 2^2048 − 159 is a 2048-bit value, so the key has the usual 256-byte size.
        BigInteger modulus = BigInteger.ONE.shiftLeft(2048).subtract(BigInteger.valueOf(159));
        // getEncoded gives the X.509 form of the key, which is what the verifier is given as a
        // Base64 string.
        byte[] encoded = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)))
                .getEncoded();
        // NO_WRAP keeps the string on one line with no breaks.
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }
}
