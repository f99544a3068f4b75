package org.cocos2dx.javascript;

import static com.android.billingclient.api.StandInBillingClient.result;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInBillingClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private static final String CHARGE =
            "{\"productId\":\"gem_100\",\"orderId\":\"order-1\",\"chargeTrackType\":\"gem\",\"goodsId\":100}";
    private static final Purchase PAID = purchase("'orderId':'GPA.1','purchaseState':0,'purchaseToken':'token-1'");
    private static final Purchase PENDING = purchase("'orderId':'GPA.2','purchaseState':4,'purchaseToken':'token-2'");

    /**
     * Sent once the purchase screen has launched with OK, before the screen's outcome arrives.
     */
    private static final String READY = track("'step':'ready','extraData':'code=0','orderId':'order-1','gameOrderId':'order-1'");

    private StandInBillingClient.Store store;

    @Before
    public void start() {
        // Replaces the static store in both places, so answers set by one test never reach the
        // next.
        store = StandInBillingClient.store = new StandInBillingClient.Store();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** A purchase of gem_100 as the Play Store writes it, fields with ' for "; purchaseState 4 is pending. */
    private static Purchase purchase(String fields) {
        try {
            // The empty string is the signature; fields 'orderId':'GPA.1' become
            // {"productId":"gem_100","orderId":"GPA.1"}.
            return new Purchase(("{'productId':'gem_100'," + fields + "}").replace('\'', '"'), "");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is queued and returns the scripts that reached the JS bridge since the last call. */
    private static List<String> scripts() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        // Clearing the log makes the next call return only scripts sent after this one.
        ShadowLog.reset();
        return scripts;
    }

    /** A track event of CHARGE; fields are written with ' for ". */
    private static String track(String fields) {
        // CHARGE's chargeTrackType and goodsId always come first, and the JSON is wrapped in ' as
        // the JS string argument.
        return "window.cxx_SystemUtils_onPayChargeTrackCallback('{\"chargeTrackType\":\"gem\",\"goodsId\":100,"
                + fields.replace('\'', '"') + "}');";
    }

    /**
     * The notice expected for PAID; gameOrderId is the order googlePay still holds, or empty once
     * it is cleared.
     */
    private static String notice(String gameOrderId) {
        return "window.cxx_Native_onGooglePlayCallback('{\"purchaseToken\":\"token-1\",\"productId\":\"gem_100\","
                + "\"googlePayOrderId\":\"GPA.1\",\"gameOrderId\":\"" + gameOrderId + "\",\"payResultCode\":0}');";
    }

    @Test
    public void startedActivityBuysAndReportsTheUnpaidEnd() {
        googlePay.googleBuy(CHARGE);
        // With the store's defaults the screen opens and the player leaves, so USER_CANCELED's
        // code 1 ends the track.
        assertEquals(List.of(READY,
                track("'step':'cancel','extraData':'code=1','orderId':'order-1','gameOrderId':'order-1'")), scripts());
    }

    @Test
    public void restoreReportsOnlyPurchasedWithTheCurrentOrder() {
        googlePay.googleBuy(CHARGE);
        // Discards the buy's scripts; the cancelled buy leaves order-1 as the current order.
        scripts();
        store.owned.add(PENDING);
        store.owned.add(PAID);
        googlePay.checkPayQueryPurchases();
        // PENDING is skipped, so only PAID gives a notice, and it carries order-1.
        assertEquals(List.of(notice("order-1")), scripts());
    }

    @Test
    public void paidPurchaseSendsSuccessThenNoticeAndClearsTheOrder() {
        store.outcome = result(BillingClient.BillingResponseCode.OK, "");
        store.bought = List.of(PAID);
        // PAID is owned as well, so the restore below still finds it.
        store.owned.add(PAID);
        googlePay.googleBuy(CHARGE);
        assertEquals(List.of(READY,
                track("'step':'pay_success','extraData':'code=0','orderId':'order-1','spOrder':'GPA.1','gameOrderId':'order-1'"),
                notice("order-1")), scripts());
        googlePay.checkPayQueryPurchases();
        // The empty gameOrderId shows that the paid purchase cleared the current order.
        assertEquals(List.of(notice("")), scripts());
    }

    @Test
    public void chargeNeedsProductAndOrderToPayAndTrackKeysToTrack() {
        store.outcome = result(BillingClient.BillingResponseCode.OK, "");
        store.bought = List.of(PAID);
        googlePay.googleBuy("not json");
        googlePay.googleBuy("{\"orderId\":\"order-1\",\"chargeTrackType\":\"gem\",\"goodsId\":100}");
        googlePay.googleBuy("{\"productId\":\"gem_100\",\"chargeTrackType\":\"gem\",\"goodsId\":100}");
        // Unparsable JSON, or a charge missing productId or orderId, sends nothing at all.
        assertEquals(List.of(), scripts());
        googlePay.googleBuy("{\"productId\":\"gem_100\",\"orderId\":\"order-1\"}");
        // Without chargeTrackType and goodsId the purchase still goes through, but no track event
        // is sent, only the notice.
        assertEquals(List.of(notice("order-1")), scripts());
    }

    @Test
    public void productQueryFailuresSendLaunchFail() {
        store.productsKnown = false;
        googlePay.googleBuy(CHARGE);
        // An OK query that finds no products gives code -100 and an empty message.
        assertEquals(List.of(track("'step':'launch_fail','extraData':'code=-100,msg=','orderId':'order-1','gameOrderId':'order-1'")), scripts());
        store.productQuery = result(3, "Billing unavailable");
        googlePay.googleBuy(CHARGE);
        // A failed query passes its own code and debug message through.
        assertEquals(List.of(track("'step':'launch_fail','extraData':'code=3,msg=Billing unavailable','orderId':'order-1','gameOrderId':'order-1'")),
                scripts());
    }

    @Test
    public void launchIsRetriedOnceOnlyWhenServiceUnavailable() {
        store.launchResults.add(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable"));
        googlePay.googleBuy(CHARGE);
        // The first failure is reported in BillingResult's string form. The retry then finds the
        // queue empty, launches with OK and ends cancelled.
        assertEquals(List.of(track("'step':'launch_fail','extraData':'code=Response Code: SERVICE_UNAVAILABLE, Debug Message: Service unavailable','orderId':'order-1','gameOrderId':'order-1'"),
                READY,
                track("'step':'cancel','extraData':'code=1','orderId':'order-1','gameOrderId':'order-1'")), scripts());
        store.launchResults.add(result(6, "Error"));
        googlePay.googleBuy(CHARGE);
        // Any other failure, here code 6, is reported once and not retried.
        assertEquals(List.of(track("'step':'launch_fail','extraData':'code=Response Code: ERROR, Debug Message: Error','orderId':'order-1','gameOrderId':'order-1'")), scripts());
    }

    @Test
    public void pendingAndFailedPurchasesSendOnlyTheirTrackEvent() {
        store.outcome = result(BillingClient.BillingResponseCode.OK, "");
        store.bought = List.of(PENDING);
        googlePay.googleBuy(CHARGE);
        // A pending purchase gives code -99 and sends no notice.
        assertEquals(List.of(READY, track("'step':'pending','extraData':'code=-99','orderId':'order-1','gameOrderId':'order-1'")),
                scripts());
        store.outcome = result(6, "Error");
        googlePay.googleBuy(CHARGE);
        // A failed outcome reports its code and message; the PENDING still in bought adds nothing.
        assertEquals(List.of(READY, track("'step':'pay_fail','extraData':'code=6,msg=Error','orderId':'order-1','gameOrderId':'order-1'")),
                scripts());
    }
}
