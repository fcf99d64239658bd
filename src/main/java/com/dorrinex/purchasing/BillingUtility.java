/*
 * Static helpers for the billing module: text for a few status codes, checks that decide whether a
 * Purchase should be rejected, and a mapping from BillingClient response codes to the module's own
 * numeric error codes.
 */
package com.dorrinex.purchasing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

public class BillingUtility {
    /**
     * Any code other than 2, 3 and 4 gives Unknown.
     */
    public static String StatusCode2String(int statusCode) {
        switch (statusCode) {
            case 2:
                return "Invalid productId format";
            case 3:
                return "Product not found";
            case 4:
                return "No eligible offer";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns the negation of Security.verifyPurchase, applied to the purchase's original JSON and
     * signature.
     */
    public static boolean isSignatureInvalid(Purchase purchase, String base64PublicKey) {
        final boolean isValid = Security.verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
        return !isValid;
    }

    /**
     * 检查购买信息是否有效。
     *
     * @param purchase
     * @return true: 无效, false: 有效
     */
    public static boolean isPurchaseInvalidTransaction(Purchase purchase, String base64PublicKey) {
        // Checks run cheapest first and stop at the first reason to reject. The null check must
        // stay first, since later steps call methods on purchase. A PENDING purchase returns true
        // at the state check without any signature work.
        if (purchase == null) {
            return true;
        }

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // 支付未完成。
            return true;
        }

        if (purchase.getProducts().isEmpty()) {
            // 异常
            return true;
        }

        // 是否被修改
        final boolean isValid = Security.verifyPurchase(base64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
        return !isValid;
    }

    /**
     * Example: USER_CANCELED gives 3000 and OK gives 0, while a response code with no case, such
     * as ERROR, falls through to -1.
     */
    public static int billingCodeToErrorCode(int billingCode) {
        switch (billingCode) {
            case BillingClient.BillingResponseCode.OK:
                return 0;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return 1001;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return 3005;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return 3004;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return 3006;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return 3009;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return 3000;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return 3010;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return 3003;
            // 以下特殊错误码
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return 1002;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return 1003;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return 1000;
            default:
                break;
        }

        return -1;
    }
}
