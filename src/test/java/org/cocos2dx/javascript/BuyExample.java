/*
 * Drives one purchase and then one restore through googlePay under Robolectric, so every script
 * googlePay sends to the JS bridge shows up in the log.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the engine's part, starting AppActivity and calling googlePay as the game's JS
 * would, with the charge given as -Dcharge. Run it as the README says, to read the log.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyExample {
    @Test
    public void buyThenRestore() {
        Robolectric.buildActivity(AppActivity.class).setup();
        googlePay.googleBuy(System.getProperty("charge",
                "{\"productId\":\"gem_100\",\"orderId\":\"order-1\",\"chargeTrackType\":\"gem\",\"goodsId\":100}"));
        googlePay.checkPayQueryPurchases();
        // Runs what was posted to the main looper; without this the purchase outcome and its
        // scripts would never be reached.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
