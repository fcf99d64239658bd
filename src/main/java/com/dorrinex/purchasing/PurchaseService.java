/*
 * Wraps a Play Billing client behind IStoreBridge so callers can connect, load product details,
 * launch purchases, consume or acknowledge them, restore and re-deliver owned purchases, and check
 * subscriptions. Product details loaded by queryProductDetails, makeUpOrder or the purchase-update
 * fallback are cached in productsDetailsMap. Purchases that pass validation in fetchAllPurchases
 * are cached in purchaseMap. purchaseProduct and toTransaction read the first cache and the
 * subscription checks read the second, so details must be queried before a product can be bought
 * or reported as a transaction. Asynchronous billing results are turned into CompletableFutures
 * and combined, and most results reach callers through runOnUnityOrMainThread. connect must come
 * first: it records the calling thread, the public key used for validation and the connection
 * callback.
 */
package com.dorrinex.purchasing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class is itself the billing client's connection listener and purchase listener, so setup
 * results arrive in onBillingSetupFinished and every purchase-flow outcome arrives in
 * onPurchasesUpdated.
 */
public class PurchaseService implements IStoreBridge , BillingClientStateListener, PurchasesUpdatedListener
{
    private final BillingClient billingClient;
    private final IGlobalPurchaseCallback mCallback;
    private final Activity mContext;
    /**
     * Fallback handler on the Android main looper, used when no handler for the connect thread
     * exists or when posting to that handler is not possible.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cache of product details keyed by product id. Writes come from callbacks that may run on
     * different threads, hence the synchronized wrapper. A later query for the same id replaces
     * the entry.
     */
    private final Map<String, ProductDetails> productsDetailsMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Validated purchases keyed by purchase token, filled only by fetchAllPurchases; the same
     * token seen again overwrites the earlier entry, and nothing here removes entries.
     */
    private final Map<String, Purchase> purchaseMap = new ConcurrentHashMap<>();
    /**
     * Key handed to BillingUtility for signature and transaction checks; it stays null until
     * connect sets it.
     */
    private String publicKey;
    private IConnectionCallback connectionCallback;
    /**
     * Handler bound to the looper of the thread that called connect, or null when that thread has
     * no looper or connect has not run.
     */
    private Handler unityHandler;
    /**
     * When true, getSubscriptionState trusts purchaseMap alone and answers false for a missing id
     * instead of querying the store.
     */
    private boolean querySubscriptionSucceed = false;

    /**
     * Thread ids are positive, so -1 matches no thread and every callback is dispatched through a
     * handler until connect records the real id.
     */
    private long unityMainThreadId = -1L;

    /**
     * Builds the client but does not connect it; nothing works against the store until connect has
     * completed successfully.
     */
    public PurchaseService(Activity context, IGlobalPurchaseCallback callback)
    {
        // Pending purchases are allowed for one-time products and prepaid plans, so
        // onPurchasesUpdated can see a non-PURCHASED state, which it reports as a failure carrying
        // that state.
        PendingPurchasesParams params =  PendingPurchasesParams.newBuilder().enablePrepaidPlans().enableOneTimeProducts().build();
        // Registering this object as the listener is what delivers purchase outcomes to
        // onPurchasesUpdated; automatic reconnection lets the library restore a dropped service
        // connection itself.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases(params)
                .setListener(this)
                .enableAutoServiceReconnection()
                .build();

        mCallback = callback;
        mContext = context;
    }

    /**
     * Records log level, key, callback and the calling thread before starting the connection,
     * because the setup result is delivered through runOnUnityOrMainThread, which needs the thread
     * id and handler already set.
     */
    @Override
    public void connect(int logLevel, String publicKey, IConnectionCallback callback)
    {
        LogUtils.setLogLevel(logLevel);
        this.publicKey = publicKey;
        connectionCallback = callback;
        // The id lets runOnUnityOrMainThread run a task directly, with no posting, when a callback
        // already arrives on this thread.
        unityMainThreadId = Thread.currentThread().getId();
        // A thread without a Looper could only run posted callbacks by blocking in Looper.loop(),
        // so it gets no handler and runOnUnityOrMainThread falls back to the Android main thread.
        if(Looper.myLooper() == null)
        {
            unityHandler = null;
        }
        else
        {
            unityHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        }

        LogUtils.d("开始与PlayStore建立连接,Unity线程ID:" +unityMainThreadId+",logLevel:"+logLevel);
        // The call returns at once; success or failure is reported later in
        // onBillingSetupFinished.
        billingClient.startConnection(this);
    }

    @Override
    public boolean isConnected()
    {
        return billingClient.isReady();
    }

    /**
     * Runs the in-app and subscription detail queries side by side, merges both lists, caches each
     * product and reports it to the callback one by one, then calls onSucceed once.
     */
    @Override
    public void queryProductDetails(String[] productIds, String[] subsIds, IQuerySkuDetailCallback callback)
    {
        LogUtils.d("发起商品详情查询,发起线程:"+Thread.currentThread().getId());
        // Each side's failure is replaced by an empty list, so one failing query does not hide the
        // other's results; for example, an in-app failure with two subscriptions found still
        // yields two onLoadData calls and onSucceed.
        fetchIapDetails(productIds)
                .exceptionally(throwable -> Collections.emptyList())
                .thenCombine(fetchSubscriptionDetails(subsIds).exceptionally(throwable -> Collections.emptyList()),
                        (iapDetails, subDetails) ->
                        {
                            List<ProductDetails> list = new ArrayList<>();
                            if (iapDetails != null)
                            {
                                list.addAll(iapDetails);
                            }
                            if (subDetails != null)
                            {
                                list.addAll(subDetails);
                            }
                            return list;
                        }).whenComplete((productDetailsList, throwable) -> runOnUnityOrMainThread(() ->
                {
                    if (throwable instanceof StatusException)
                    {
                        StatusException exception = (StatusException) throwable;
                        callback.onFailed(exception.errorCode, exception.getMessage());
                    }
                    else if (throwable != null)
                    {
                        callback.onFailed(-1, throwable.getMessage());
                    }
                    else if (productDetailsList == null || productDetailsList.isEmpty())
                    {
                        // Reached when both sides returned nothing or failed, since failures were
                        // already turned into empty lists above.
                        callback.onFailed(1008, "Query result is empty.");
                    }
                    else
                    {
                        for (ProductDetails item : productDetailsList)
                        {
                            // Caching before onLoadData means a purchaseProduct call made from
                            // inside the callback already finds the details.
                            productsDetailsMap.put(item.getProductId(), item);
                            callback.onLoadData(new StoreProduct(item));
                        }
                        callback.onSucceed();
                    }
                }));
    }

    /**
     * Needs details cached by an earlier query; launching only opens the store UI, and the
     * purchase result arrives in onPurchasesUpdated, not here.
     */
    @Override
    public void purchaseProduct(String id, boolean isOfferPersonalized)
    {
        ProductDetails productDetails = productsDetailsMap.get(id);
        if (productDetails == null)
        {
            String error = "发起内购[productId:" + id + "] 失败，找不到商品详情";
            LogUtils.e( error);
            runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(1008, error));
            return;
        }

        LogUtils.d("发起购买商品,id:" + id);
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // A subscription purchase is launched with the offer token of the first offer listed; the
        // loop breaks after one item, so later offers are never chosen.
        if (TextUtils.equals(productDetails.getProductType(), BillingClient.ProductType.SUBS))
        {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null)
            {
                for (ProductDetails.SubscriptionOfferDetails item : offerDetails)
                {
                    productDetailsParamsBuilder.setOfferToken(item.getOfferToken());
                    break;
                }
            }
        }
        BillingFlowParams.ProductDetailsParams productDetailsParams =  productDetailsParamsBuilder.build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setIsOfferPersonalized(isOfferPersonalized)
                .build();
        // A non-OK result here means the flow never opened, so the failure is reported directly;
        // an OK result only means the UI was shown.
        BillingResult billingResult = billingClient.launchBillingFlow(mContext, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            String message = "发起内购失败" + billingResult.getDebugMessage();
            int code = BillingUtility.billingCodeToErrorCode(responseCode);
            runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(code, message));
            LogUtils.e("发起内购[productId:" + id +"] 失败,"+ billingResult.getDebugMessage());
        }
    }

    /**
     * Consumes by purchase token; the order id is used only in log text. The result code is read
     * on the billing thread and the outcome is delivered through runOnUnityOrMainThread.
     */
    @Override
    public void consumePurchase(String purchaseToken, String orderId, IAcknowledgeCallback callback)
    {
        LogUtils.d("发起商品消耗,orderId:" + orderId);
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (result, outToken) ->
        {
            int responseCode = result.getResponseCode();
            runOnUnityOrMainThread(() ->
            {
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    callback.onSucceed();
                    LogUtils.d("商品[" + orderId + "]消耗成功.");
                }
                else
                {
                    int code = BillingUtility.billingCodeToErrorCode(responseCode);
                    String errorMessage = "errorCode:" + code + ",消耗订单失败："  + result.getDebugMessage();
                    callback.onFailed(code, errorMessage);
                    LogUtils.e(errorMessage);
                }
            });
        });
    }

    /**
     * Acknowledges by purchase token and, on success, marks the order as confirmed in PurchaseData
     * before calling onSucceed; makeUpOrder reads that record to decide which orders to
     * re-deliver.
     */
    @Override
    public void acknowledgePurchase(String purchaseToken, String orderId, IAcknowledgeCallback callback)
    {
        LogUtils.d("发起订单确认,orderId:" + orderId);
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, result ->
        {
            int responseCode = result.getResponseCode();
            runOnUnityOrMainThread(() ->
            {
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    // 更新本地记录。
                    PurchaseData.setOrderConfirmed(mContext, orderId);
                    callback.onSucceed();
                    LogUtils.d("订单[" + orderId + "]确认成功.");
                }
                else
                {
                    int iErrorCode = BillingUtility.billingCodeToErrorCode(responseCode);
                    String errorMessage = "确认订单失败,code=" + responseCode + ":" + result.getDebugMessage();
                    callback.onFailed(iErrorCode, errorMessage);
                    LogUtils.e(errorMessage);
                }
            });
        });
    }

    /**
     * Loads validated purchases, turns each into a transaction using cached product details, and
     * skips purchases whose products have no cached details. onSucceed follows the last
     * onDataLoad. An exception thrown during the loop ends it with onFailed, possibly after some
     * onDataLoad calls.
     */
    @Override
    public void queryPurchases(IQueryPurchaseCallback callback)
    {
        LogUtils.d("发起用户交易查询");
        fetchAllPurchases().whenComplete((purchases, error) -> runOnUnityOrMainThread(() ->
        {
            if (error != null)
            {
                if (error instanceof StatusException)
                {
                    StatusException exception = (StatusException)error;
                    callback.onFailed(exception.errorCode, exception.getMessage());
                    LogUtils.e("查询用户交易失败,error:"+exception.getMessage());
                }
                else
                {
                    callback.onFailed(-1, error.getMessage());
                    LogUtils.e("查询用户交易失败,error:"+error.getMessage());
                }
            }
            else
            {
                try
                {
                    for (Purchase purchase : purchases)
                    {
                        ITransaction transaction = toTransaction(purchase);
                        if(transaction == null)
                        {
                            continue;
                        }
                        callback.onDataLoad(transaction);
                    }
                    callback.onSucceed();
                }
                catch (Exception e)
                {
                    callback.onFailed(-1, e.getMessage());
                    LogUtils.e("查询用户交易出错,error:"+e.getMessage());
                }
            }
        }));
    }

    /**
     * Starts the in-app and subscription purchase queries at once and combines them; unlike
     * queryProductDetails, a failure of either query fails the combined future.
     */
    private CompletableFuture<List<Purchase>> fetchAllPurchases()
    {
        CompletableFuture<List<Purchase>> iapPurchases = new CompletableFuture<>();
        getPurchases(BillingClient.ProductType.INAPP, new IPurchaseCallback()
        {
            @Override
            public void OnSuccess(List<Purchase> purchases)
            {
                iapPurchases.complete(purchases);
            }

            @Override
            public void OnFailed(int errorCode, String errorMessage)
            {
                iapPurchases.completeExceptionally(new StatusException(errorCode, errorMessage));
            }
        });

        // Issued before the in-app future completes, so both store queries run concurrently.
        CompletableFuture<List<Purchase>> subPurchases = new CompletableFuture<>();
        getPurchases(BillingClient.ProductType.SUBS, new IPurchaseCallback()
        {
            @Override
            public void OnSuccess(List<Purchase> purchases)
            {
                subPurchases.complete(purchases);
            }

            @Override
            public void OnFailed(int errorCode, String errorMessage)
            {
                subPurchases.completeExceptionally(new StatusException(errorCode, errorMessage));
            }
        });

        // Purchases rejected by BillingUtility.isPurchaseInvalidTransaction are left out of both
        // the returned list and purchaseMap; in-app purchases come first in the list, then
        // subscriptions.
        return iapPurchases.thenCombine(subPurchases, (iap, subs) ->
        {
            List<Purchase> purchases = new ArrayList<>();

            if(iap != null)
            {
                for(Purchase therePurchase : iap)
                {
                    if(BillingUtility.isPurchaseInvalidTransaction(therePurchase, publicKey))
                    {
                        continue;
                    }
                    purchases.add(therePurchase);
                    purchaseMap.put(therePurchase.getPurchaseToken(), therePurchase);
                }
            }

            if(subs != null)
            {
                for(Purchase thereSubPurchase : subs)
                {
                    if(BillingUtility.isPurchaseInvalidTransaction(thereSubPurchase, publicKey))
                    {
                        continue;
                    }
                    purchases.add(thereSubPurchase);
                    purchaseMap.put(thereSubPurchase.getPurchaseToken(), thereSubPurchase);
                }
            }

            return purchases;
        });
    }

    /**
     * Re-delivers owned purchases whose orders PurchaseData reports as not confirmed. It fetches
     * in-app details for their products, caches them, and passes each as a transaction to
     * onMakeUp. When the purchase list comes back empty, no callback method is called.
     */
    @Override
    public void makeUpOrder(IMakeUpCallback callback)
    {
        LogUtils.d("开始进行补单逻辑");
        fetchAllPurchases().whenComplete((purchases, error) -> runOnUnityOrMainThread(() ->
        {
            if (error instanceof StatusException)
            {
                StatusException exception = (StatusException) error;
                callback.onFailed(exception.errorCode, exception.getMessage());
            }
            else if (error != null)
            {
                callback.onFailed(-1, error.getMessage());
            }
            else if (purchases != null && !purchases.isEmpty())
            {
                Map<String, Purchase> filterPurchases = new HashMap<>();
                for (Purchase purchase : purchases)
                {
                    // Only the first product id of each purchase is checked, because the inner
                    // loop always breaks after one pass. Keys are product ids, so two unconfirmed
                    // purchases of the same product leave only the later one in the map.
                    List<String> purchasedPrivateIds = purchase.getProducts();
                    for (String pid : purchasedPrivateIds)
                    {
                        String orderId = purchase.getOrderId();
                        // 检查本地商品确认状态信息。
                        boolean isConfirmed = PurchaseData.isOrderNotConfirmed(mContext, orderId);
                        if (isConfirmed)
                        {
                            filterPurchases.put(pid, purchase);
                        }
                        break;
                    }
                }
                if (!filterPurchases.isEmpty())
                {
                    String[] ids = new String[filterPurchases.keySet().size()];
                    filterPurchases.keySet().toArray(ids);
                    // Only in-app details are fetched here, so a subscription purchase becomes a
                    // transaction only if its details were already cached. These onMakeUp calls
                    // run on whichever thread completes the details future, and a failed fetch is
                    // only logged.
                    fetchIapDetails(ids).whenComplete((queryResult, throwable) -> {
                        if (throwable == null) {
                            if (queryResult != null) {
                                LogUtils.d("查询补单商品详情成功");
                                for (ProductDetails product : queryResult) {
                                    productsDetailsMap.put(product.getProductId(), product);
                                }

                                for (Purchase needMakePurchase : filterPurchases.values()) {
                                    ITransaction transaction = toTransaction(needMakePurchase);
                                    if (transaction == null) {
                                        continue;
                                    }
                                    callback.onMakeUp(transaction);
                                    LogUtils.d("补单商品->:" + transaction.getProductIds());
                                }
                            }
                        } else {
                            LogUtils.w("查询补单商品详情失败:" + throwable.getMessage());
                        }
                    });

                }

                // Logged as soon as the details fetch has been started, so it can appear before
                // any onMakeUp call.
                LogUtils.d("补单完成,查询到有效交易数量:"+purchases.size());
            }
        }));
    }

    /**
     * Answers only from purchaseMap, so it reflects the last fetchAllPurchases run. Any
     * acknowledged purchase listing the id counts, whatever its product type.
     */
    @Override
    public boolean isSubscriptionValid(String iapId)
    {
        for(Purchase purchase : purchaseMap.values())
        {
            if(!purchase.isAcknowledged())
            {
                continue;
            }
            for(String product : purchase.getProducts())
            {
                if(product.equals(iapId))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First checks cached purchases, applying acknowledgement and validation again. Without a
     * cached match it either answers false from the cache or queries subscriptions live. A failed
     * live query is reported as not subscribed, not as an error. Live results are not added to
     * purchaseMap.
     */
    @Override
    public void getSubscriptionState(String id, IQuerySubscriptionStateCallback callback)
    {
        LogUtils.d("发起商品订阅状态查询:"+id);

        for(Purchase purchase : purchaseMap.values())
        {
            if(!purchase.isAcknowledged())
            {
                continue;
            }
            if(BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey))
            {
                continue;
            }
            for(String product : purchase.getProducts())
            {
                if(product.equals(id))
                {
                    runOnUnityOrMainThread(() -> callback.OnCompleted(true));
                    LogUtils.d("商品订阅状态查询成功:"+ id + ",当前订阅状态：已订阅");
                    return;
                }
            }
        }

        // Answering from the cache alone is only sound after a subscription query has filled
        // purchaseMap; otherwise the live query below runs.
        if(querySubscriptionSucceed)
        {
            runOnUnityOrMainThread(() -> callback.OnCompleted(false));
            LogUtils.d("商品订阅状态查询成功:"+ id + ",当前订阅状态：未订阅");
            return;
        }

        //若不做初始化时的本地缓存，则走Play Store接口检索订阅是否有效
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        // The live check applies the same rules as the cache check above: acknowledged, passes
        // validation, and lists the requested id.
        billingClient.queryPurchasesAsync(queryPurchasesParams, (result, purchases) ->
        {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for(Purchase purchase : purchases)
                {
                    if(!purchase.isAcknowledged())
                    {
                        continue;
                    }
                    if(BillingUtility.isPurchaseInvalidTransaction(purchase, publicKey))
                    {
                        continue;
                    }
                    for(String product : purchase.getProducts())
                    {
                        if(product.equals(id))
                        {
                            runOnUnityOrMainThread(() -> callback.OnCompleted(true));
                            LogUtils.d("商品订阅状态查询成功:"+ id + ",当前订阅状态：已订阅");
                            return;
                        }
                    }
                }
                runOnUnityOrMainThread(() -> callback.OnCompleted(false));
                LogUtils.d("商品订阅状态查询成功:"+ id + ",当前订阅状态：未订阅(商品未找到)");
            }
            else
            {
                runOnUnityOrMainThread(() -> callback.OnCompleted(false));
                LogUtils.e("商品订阅状态查询失败:"+ id + ",当前订阅状态：未订阅");
            }
        });
    }

    /**
     * Success needs both an OK code and a non-null config; an OK code with a null config is
     * reported through onFailed with the mapped code.
     */
    @Override
    public void queryBillingConfig(IBillingConfigQueryCallback callback)
    {
        LogUtils.d("发起内购配直查询");
        GetBillingConfigParams getBillingConfigParams = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(getBillingConfigParams, (billingResult, config) ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && config != null)
            {
                runOnUnityOrMainThread(() -> callback.onSuccess(new BillingConfigInfo(config)));
                LogUtils.d("内购配直查询成功");
            }
            else
            {
                String errorMsg = billingResult.getDebugMessage();
                int code = BillingUtility.billingCodeToErrorCode(billingResult.getResponseCode());
                runOnUnityOrMainThread(() -> callback.onFailed(code , errorMsg));
                LogUtils.d("内购配直查询失败:"+errorMsg);
            }
        });
    }

    /**
     * Forwards disconnection to the connection callback when one was registered by connect.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        LogUtils.e("连接已断开。");
        if(connectionCallback != null)
        {
            runOnUnityOrMainThread(() -> connectionCallback.onDisconnected());
        }
    }

    /**
     * Reports the outcome of startConnection; failure codes pass through
     * BillingUtility.billingCodeToErrorCode before reaching the callback.
     */
    @Override
    public void onBillingSetupFinished(@androidx.annotation.NonNull BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            runOnUnityOrMainThread(connectionCallback::onSucceed);
            LogUtils.d("已建立连接,初始化完成...");
        }
        else
        {
            int code = BillingUtility.billingCodeToErrorCode(responseCode);
            String message = billingResult.getDebugMessage();
            LogUtils.d("建立连接失败...");
            if(connectionCallback != null)
            {
                runOnUnityOrMainThread(() -> connectionCallback.onFailed(code, message));
            }
        }
    }

    /**
     * 处理购买商品更新回调。
     */
    @Override
    public void onPurchasesUpdated(@androidx.annotation.NonNull BillingResult billingResult, List<Purchase> list)
    {
        // A non-OK code or an empty list yields one failure with the mapped code, which includes a
        // flow the user closed. Otherwise each purchase is handled on its own. A PURCHASED
        // purchase must pass the signature check and then becomes a transaction, using cached
        // details or a detail query. Any other state is reported as a failure carrying the state
        // value.
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty())
        {
            int code = BillingUtility.billingCodeToErrorCode(responseCode);
            String message = billingResult.getDebugMessage();
            LogUtils.w("收到交易变更信息->购买失败:" + message);
            runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(code, message));
            return;
        }

        for (Purchase purchase : list)
        {
            int purchaseState = purchase.getPurchaseState();
            List<String> purchasedPrivateIds = purchase.getProducts();
            // A purchase without product ids cannot be matched to details, so it is reported as
            // failed and the loop moves on to the next purchase.
            if (purchasedPrivateIds.isEmpty())
            {
                LogUtils.e("收到交易变更信息->订单商品列表为空");
                runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(-1, "购买失败：订单商品列表为空"));
                continue;
            }
            if (purchaseState == Purchase.PurchaseState.PURCHASED)
            {
                // 校验购买签名。
                if (BillingUtility.isSignatureInvalid(purchase, publicKey))
                {
                    LogUtils.e("收到交易变更信息->非法签名");
                    runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(3002, "购买失败：非法签名。"));
                    continue;
                }
                else
                {
                    // Uses the first product id that has cached details, so a purchase made right
                    // after queryProductDetails resolves without another store query.
                    ITransaction transaction = toTransaction(purchase);
                    if(transaction != null)
                    {
                        LogUtils.d("收到交易变更信息->购买成功:"+ transaction.getProductIds());
                        runOnUnityOrMainThread(() -> mCallback.OnSuccess(transaction));
                    }
                    else
                    {
                        // Only the first product id is queried. The in-app query is tried first,
                        // and the subscription query runs if the in-app query failed or found
                        // nothing. handle() yields a future of a future, and thenCompose flattens
                        // it.
                        String id = purchasedPrivateIds.get(0);
                        // Example: the purchase lists "gem" with no cached details. If the in-app
                        // query returns [gem details], OnSuccess gets that transaction. If it
                        // fails or returns nothing, the subscription query runs, and when that
                        // also fails or is empty the code 1006 failure is sent.
                        LogUtils.w("收到交易变更信息->购买成功:"+ id + ",其详情为空");
                        String[] ids = new String[]{id};
                        fetchIapDetails(ids)
                                .handle((details, throwable) ->
                                {
                                    if(throwable == null && details != null && !details.isEmpty())
                                    {
                                        return CompletableFuture.completedFuture(details);
                                    }
                                    else
                                    {
                                        return fetchSubscriptionDetails(ids);
                                    }
                                })
                                .thenCompose(future -> future)
                                .whenComplete((details, throwable) -> runOnUnityOrMainThread(() ->
                                {
                                    // When the queries complete with no error but return nothing,
                                    // the reason is an empty string, so the message ends right
                                    // after the colon.
                                    if(throwable != null || details == null || details.isEmpty())
                                    {
                                        String reason = throwable == null ? "" : throwable.getMessage();
                                        mCallback.OnPurchasedFailed(1006 ,"商品详情查询失败:" + reason);
                                    }
                                    else
                                    {
                                        for (ProductDetails item : details)
                                        {
                                            // Only the first returned detail is used, and it is
                                            // cached under the purchase's first product id so
                                            // later toTransaction calls find it.
                                            productsDetailsMap.put(id, item);
                                            mCallback.OnSuccess(asTransaction(purchase, item));
                                            break;
                                        }
                                    }
                                }));
                    }
                }
            }
            else
            {
                // Covers pending and unspecified states; such a purchase is reported as a failure
                // here and is not cached.
                LogUtils.w("收到交易变更信息->购买失败,商品的PurchaseState:"+purchaseState);
                runOnUnityOrMainThread(() -> mCallback.OnPurchasedFailed(-1, "商品的PurchaseState="+purchaseState));
            }
        }
    }

    /**
     * Queries in-app details for the given ids and completes the future from the billing callback.
     * A non-OK code fails it with a StatusException holding the mapped code.
     */
    private CompletableFuture<List<ProductDetails>> fetchIapDetails(String[] ids)
    {
        LogUtils.d("开始查询InApp商品详情");
        // Null or empty input completes at once with an empty list, without calling the billing
        // client.
        if (ids == null || ids.length == 0)
        {
            LogUtils.w("查询的iap列表为空");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids)
        {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        CompletableFuture<List<ProductDetails>> future = new CompletableFuture<>();
        // The future completes on the billing callback thread, so anything chained on it without
        // runOnUnityOrMainThread runs there too.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) ->
        {

            int responseCode = billingResult.getResponseCode();
            if(responseCode != BillingClient.BillingResponseCode.OK)
            {
                String errorMsg = "查询iap商品详情失败,errorCode:"+responseCode+",errorMsg:"+billingResult.getDebugMessage();
                LogUtils.e(errorMsg);
                future.completeExceptionally(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errorMsg));
            }
            else
            {
                List<ProductDetails> ret = queryProductDetailsResult.getProductDetailsList();
                future.complete(ret);
                LogUtils.d("查询InApp商品详情成功，数量:"+ ret.size());

                // Ids the store could not return are only logged and do not fail the future, so
                // the list can be shorter than the ids asked for.
                List<UnfetchedProduct> unfetchedProductList = queryProductDetailsResult.getUnfetchedProductList();
                if (!unfetchedProductList.isEmpty())
                {
                    for (UnfetchedProduct product : unfetchedProductList)
                    {
                        LogUtils.d("未查询到商品详情：[Id:"+product.getProductId()+"],errorMsg:"+product.getStatusCode());
                    }
                }
            }
        });

        return future;
    }

    /**
     * Same as fetchIapDetails but for subscription products; ids the store could not return are
     * not logged here.
     */
    private CompletableFuture<List<ProductDetails>> fetchSubscriptionDetails(String[] ids)
    {
        LogUtils.d("开始查询Subscriptions商品详情");
        if (ids == null || ids.length == 0)
        {
            LogUtils.w("查询的订阅列表为空");
            return CompletableFuture.completedFuture(Collections.emptyList());
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids)
        {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        CompletableFuture<List<ProductDetails>> future = new CompletableFuture<>();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) ->
        {
            int responseCode = billingResult.getResponseCode();
            if(responseCode != BillingClient.BillingResponseCode.OK)
            {
                String errorMsg = "查询subs商品详情失败,errorCode:"+responseCode+",errorMsg:"+billingResult.getDebugMessage();
                LogUtils.e(errorMsg);
                future.completeExceptionally(new StatusException(BillingUtility.billingCodeToErrorCode(responseCode), errorMsg));
            }
            else
            {
                List<ProductDetails> ret = queryProductDetailsResult.getProductDetailsList();
                future.complete(ret);
                LogUtils.d("查询Subscriptions商品详情成功,数量:"+ ret.size());
            }
        });

        return future;
    }

    /**
     * Adapts queryPurchasesAsync to IPurchaseCallback: OK passes the list through, any other code
     * is mapped with BillingUtility.billingCodeToErrorCode.
     */
    private void getPurchases(String type, IPurchaseCallback callback)
    {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (result, purchases) ->
        {
            int responseCode = result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                callback.OnSuccess(purchases);
            }
            else
            {
                callback.OnFailed(BillingUtility.billingCodeToErrorCode(responseCode), result.getDebugMessage());
            }
        });
    }

    /**
     * Walks the purchase's product ids in order and converts using the first one with cached
     * details. Example: products [a, b] with only b cached logs a as skipped and returns b's
     * transaction. Returns null when none are cached.
     */
    private ITransaction toTransaction(Purchase purchase)
    {
        List<String> productIds = purchase.getProducts();
        for(String id : productIds)
        {
            ProductDetails productDetails = productsDetailsMap.get(id);
            if(productDetails == null)
            {
                LogUtils.e("恢复商品时忽略了Id[" + id + "],因为未找到该商品详情.");
            }
            else
            {
                return asTransaction(purchase, productDetails);
            }
        }
        return null;
    }

    /**
     * Price in micros and ISO currency code come from a StoreProduct built from the details; the
     * product id comes from the details, not from the purchase.
     */
    private static ITransaction asTransaction(Purchase purchase, ProductDetails productDetails)
    {
        StoreProduct product = new StoreProduct(productDetails);
        long price = product.getPriceAmountMicros();
        String currencyCode = product.getIsoCurrencyCode();
        return new Transaction(productDetails.getProductId(), purchase, currencyCode, price);
    }

    /**
     * Delivers a task on the connect thread when possible, otherwise on the Android main thread.
     */
    private void runOnUnityOrMainThread(Runnable task)
    {
        long callbackThreadId = Thread.currentThread().getId();
        // Already on the connect thread, so the task runs synchronously before this method
        // returns.
        if(callbackThreadId == unityMainThreadId)
        {
            LogUtils.d("当前回调线程在Unity主线程");
            task.run();
            return;
        }

        // A throwable raised while posting is logged and the task is dropped; it does not fall
        // through to the main-thread path.
        try
        {
            if(unityHandler != null)
            {
                unityHandler.post(task);
                LogUtils.d("当前回调线程Id:"+callbackThreadId+",切换回调线程为Unity主线程");
                return;
            }
        }
        catch (Throwable th)
        {
            LogUtils.wtf("回调切回Unity主线程出错:"+th.getMessage());
            return;
        }

        // Reached when no connect-thread handler exists; the task runs inline when already on the
        // main thread, otherwise it is posted to the main looper.
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            LogUtils.d("当前回调线程Id:"+callbackThreadId+",为Android主线程");
            task.run();
        }
        else
        {
            LogUtils.d("当前回调线程Id:"+callbackThreadId+",切换回调线程为Android主线程");
            handler.post(task);
        }
    }
}
