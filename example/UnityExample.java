/*
 * Launches StartupSplashActivity, drives the analytics facade, runs each PurchaseController call
 * against the PlayStore fake, and finally releases the splash, all on Robolectric's paused main
 * looper. Every store call is followed by idle(), so its posted callback prints before the next
 * call starts and the output reads in call order. Analytics work is checked differently: the
 * backup file is written off the main looper, so it is polled by waitForBackup instead of idled.
 * One Printer per call is the shared state that ties each printed line to the call it answers.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.dorrinex.analytics.core.AnalyticsService;
import com.dorrinex.analytics.core.BackupEventStorage;
import com.dorrinex.analytics.core.Platform;
import com.dorrinex.purchasing.BillingConfigInfo;
import com.dorrinex.purchasing.IAcknowledgeCallback;
import com.dorrinex.purchasing.IBillingConfigQueryCallback;
import com.dorrinex.purchasing.IConnectionCallback;
import com.dorrinex.purchasing.IGlobalPurchaseCallback;
import com.dorrinex.purchasing.IMakeUpCallback;
import com.dorrinex.purchasing.IQueryPurchaseCallback;
import com.dorrinex.purchasing.IQuerySkuDetailCallback;
import com.dorrinex.purchasing.IQuerySubscriptionStateCallback;
import com.dorrinex.purchasing.IStoreProduct;
import com.dorrinex.purchasing.ITransaction;
import com.dorrinex.purchasing.PurchaseController;
import com.zenbevio.startupsplash.StartupSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Plays Unity's part, with Robolectric as Android: launches the game's activity as Android does,
 * then makes the calls that Unity's scripts make and prints every callback. It pays for nothing.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to stdout, so the backends' own log lines appear between
        // the printed callbacks.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, as a normal launch would.
        StartupSplashActivity activity = Robolectric.buildActivity(StartupSplashActivity.class).setup().get();
        idle();
        // Checked before notifyUnityStartupReady, so this is expected to print true; the same
        // check after the splash step should print false.
        System.out.println("== splash overlay shown: " + splashShown(activity));

        System.out.println("== analytics");
        // Runs first because the backends answer false to every call made before they are
        // initialized.
        AnalyticsService.Default.initialize(activity);
        AnalyticsService.Default.setUserId("player-42");
        AnalyticsService.Default.setUserProperty("vip_level", "3");
        AnalyticsService.Default.setUserProperty("favourite_car", "red bus");
        // ThinkingData holds vip_level and favourite_car until this flush and then sends both in
        // one userSet; for Firebase the flush does nothing.
        AnalyticsService.Default.flushBatchPropertiesTrack();
        Bundle start = new Bundle();
        start.putInt("level", 12);
        AnalyticsService.Default.sendEvent("level_start", start);
        Bundle complete = new Bundle();
        complete.putInt("level", 12);
        complete.putInt("moves", 37);
        AnalyticsService.Default.sendEvent("level_complete", complete);
        Bundle ad = new Bundle();
        ad.putString("placement", "shop");
        // CreateCondition(Platform.Firebase) targets only Firebase (flag value 1), and the event
        // still goes to the backup file.
        AnalyticsService.CreateCondition(Platform.Firebase).sendEvent("ad_watched", ad);
        // ad_watched is the last event sent above, so the wait ends once the background write has
        // reached it.
        System.out.println("== backup file: " + waitForBackup(activity, "ad_watched"));

        System.out.println("== purchasing");
        // Prices are in micros: 2_990_000 micros is 2.99 USD, just as the tests' 990_000 prints as
        // $0.99.
        PlayStore.addProduct("coins_500", BillingClient.ProductType.INAPP, "500 Coins", "A chest of coins", 2_990_000L, "USD");
        PlayStore.addProduct("vip_week", BillingClient.ProductType.SUBS, "VIP Week", "No ads for a week", 1_490_000L, "USD");
        // purchaseProduct takes no callback of its own, so purchase outcomes arrive on this global
        // Printer.
        PurchaseController controller = new PurchaseController(new Printer("global"));
        // The first argument is the log-level bitmask; the test builds the same parameter from
        // LogUtils flags.
        controller.connect(0x0C, "placeholder-public-key", new Printer("connect"));
        idle();
        System.out.println("isConnected: " + controller.isConnected());
        // In-app ids and subscription ids go in separate arrays; each product found gives one
        // onLoadData, followed by onSucceed.
        controller.queryProductDetails(new String[]{"coins_500"}, new String[]{"vip_week"}, new Printer("queryProductDetails"));
        idle();
        controller.purchaseProduct("coins_500", false);
        idle();
        // gold_bar was never added to PlayStore or queried, so this call goes down the failure
        // path to OnPurchasedFailed.
        controller.purchaseProduct("gold_bar", false);
        idle();
        // No purchase was placed with this token; in the tests, a token nobody owns gives onFailed
        // 3006.
        controller.consumePurchase("token-nobody-owns", "GPA.0000", new Printer("consumePurchase"));
        idle();
        controller.acknowledgePurchase("token-nobody-owns", "GPA.0000", new Printer("acknowledgePurchase"));
        idle();
        controller.queryPurchases(new Printer("queryPurchases"));
        idle();
        // makeUpOrder calls onMakeUp once per transaction it finds; the tests show it calls
        // nothing when there is none.
        controller.makeUpOrder(new Printer("makeUpOrder"));
        idle();
        controller.getSubscriptionState("vip_week", new Printer("getSubscriptionState"));
        idle();
        controller.queryBillingConfig(new Printer("queryBillingConfig"));
        idle();

        System.out.println("== splash");
        StartupSplashActivity.notifyUnityStartupReady();
        // idleFor moves the looper clock forward by one second and runs every task due in that
        // time, whereas idle() runs only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("splash overlay gone: " + !splashShown(activity));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The overlay is detected as any clickable direct child of the window's decor view; with none,
     * the result is false.
     */
    private static boolean splashShown(StartupSplashActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).isClickable()) {
                return true;
            }
        }
        return false;
    }

    /** The backup is written in the background: waits until it ends with the given event. */
    private static String waitForBackup(StartupSplashActivity activity, String lastEvent) throws Exception {
        // The path is built the same way BackupEventStorage builds it, from its DirectoryName and
        // FileName.
        File file = new File(activity.getExternalFilesDir(BackupEventStorage.DirectoryName), BackupEventStorage.FileName);
        String json = "";
        // Polls up to 100 times, 20 ms apart (about 2 s), until the JSON array's last object ends
        // with the event name as its final value. On timeout it returns whatever it last read,
        // possibly an empty string.
        for (int attempt = 0; attempt < 100 && !json.endsWith("\"" + lastEvent + "\"}]"); attempt++) {
            Thread.sleep(20);
            // A file that does not exist yet reads as empty, so the loop keeps waiting instead of
            // throwing.
            json = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        return json;
    }

    /** Prints each callback with the call it answers. */
    private static final class Printer implements IGlobalPurchaseCallback, IConnectionCallback,
            IQuerySkuDetailCallback, IAcknowledgeCallback, IQueryPurchaseCallback, IMakeUpCallback,
            IQuerySubscriptionStateCallback, IBillingConfigQueryCallback {
        /**
         * The label of the call this Printer answers; callbacks that share a name, such as
         * onSucceed and onFailed, are told apart only by it.
         */
        private final String call;

        Printer(String call) {
            this.call = call;
        }

        private void print(String callback) {
            System.out.println(call + " -> " + callback);
        }

        /**
         * Printer implements every callback interface, so one class can serve any call; which
         * methods fire depends on the interface the receiving call expects.
         */
        @Override
        public void OnSuccess(ITransaction transaction) {
            print("OnSuccess " + transaction.getProductIds() + " order " + transaction.getOrderId());
        }

        @Override
        public void OnPurchasedFailed(int code, String message) {
            print("OnPurchasedFailed " + code + " " + message);
        }

        @Override
        public void onSucceed() {
            print("onSucceed");
        }

        @Override
        public void onFailed(int code, String message) {
            print("onFailed " + code + " " + message);
        }

        @Override
        public void onDisconnected() {
            print("onDisconnected");
        }

        @Override
        public void onLoadData(IStoreProduct product) {
            // Prints the localized title and price string next to the raw micros and currency, so
            // the two forms can be compared.
            print("onLoadData " + product.getId() + " \"" + product.getLocalizedTitle() + "\" "
                    + product.getLocalizedPriceString() + " (" + product.getPriceAmountMicros() + " micros "
                    + product.getIsoCurrencyCode() + ")");
        }

        @Override
        public void onDataLoad(ITransaction transaction) {
            print("onDataLoad " + transaction.getProductIds());
        }

        @Override
        public void onMakeUp(ITransaction transaction) {
            print("onMakeUp " + transaction.getProductIds());
        }

        @Override
        public void OnCompleted(boolean isSubscribed) {
            print("OnCompleted " + isSubscribed);
        }

        @Override
        public void onSuccess(BillingConfigInfo billingConfigInfo) {
            print("onSuccess country " + billingConfigInfo.getCountryCode());
        }
    }
}
