/*
 * Connects a Cocos JavaScript game to Google Play Billing for one-time (INAPP) products. One
 * shared instance holds the BillingClient built in initPay, the activity, the last charge-info
 * JSON and the current game order id. A purchase runs through googleBuy and pay, which connects if
 * needed, then through querySkuDetailsAsync, which looks up the product and launches the billing
 * flow. The listener set in initPay receives the outcome. Tracking steps reach JavaScript through
 * sendToJsChargeTrack and owned purchases through PayResultNoticeServer, both evaluated on the GL
 * thread. checkPayQueryPurchases reports purchases already owned, and pay and the purchase query
 * do nothing until initPay has created the client.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class googlePay {
    private String TAG = "jswrapper googlePay";
    private Activity mActivity = null;
    /**
     * Set by googleBuy. sendToJsChargeTrack reads chargeTrackType and goodsId from it, so it must
     * be set before any tracking step is sent.
     */
    private JSONObject chargeInfo = null;

    /**
     * Created lazily by getInstance. The static entry points called from JavaScript work through
     * this one object, so they share its client and order id.
     */
    private static googlePay mInstance;
    private final String PayAccountId = "PAY_ACCOUNT_ID";
    private BillingClient billingClient;
    /**
     * Set by querySkuDetailsAsync and cleared after a purchase result has been evaluated in
     * JavaScript. Tracking messages include it only when it is non-empty.
     */
    private String gameOrderId = "";//cocos傳過來的orderID

    public static googlePay getInstance() {
        if (mInstance == null) {
            mInstance = new googlePay();
        }
        return mInstance;
    }

    /**
     * Expects a JSON object with string keys productId and orderId. Malformed JSON or a missing
     * key is caught and printed, no purchase starts, and nothing is reported to JavaScript.
     */
    public static void googleBuy(String chargeInfoJson) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(chargeInfoJson);
            // Stored before the keys are read, so a call that fails on a missing productId still
            // replaces the previous charge info.
            getInstance().chargeInfo = jsonObject;

            String productID = jsonObject.getString("productId");
            String orderID = jsonObject.getString("orderId");
            getInstance().pay(productID, orderID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-reports purchases the account already owns, for example ones that finished while the app
     * was away or that moved from pending to purchased.
     */
    public static void checkPayQueryPurchases() {
        googlePay.getInstance().checkPayQuery();
    }

    private void checkPayQuery() {
        // Null until initPay has run; the call then returns without starting a query.
        if (billingClient == null)
            return;
        // When isReady() is false a connection is started, and the query goes on only from a setup
        // callback with OK. Any other setup result ends the request with nothing reported.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // 断开连接，没有通知
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready. You can query purchases here.
                        // 连接成功，可以调querypurchases
                        queryPurchases();
                    }
                }
            });
        } else {
            queryPurchases();
        }
    }
    private void queryPurchases() {
        if (billingClient == null)
            return;
        // Only one-time products are queried; subscriptions are not checked here.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build();
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // A failed query or a null list reports nothing to JavaScript.
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && null != list) {
                    for (Purchase purchase : list) {
                        // Pending purchases are skipped. Each purchased entry is reported
                        // separately, with the query's response code as payResultCode.
                        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            Log.d(TAG, "queryPurchases getPurchaseState:" + purchase.getPurchaseState() + "responseCode = " + billingResult.getResponseCode());
                            // The payload takes the current gameOrderId, which may be empty or
                            // belong to another order, because it is not read from the purchase.
                            PayResultNoticeServer(purchase, billingResult.getResponseCode());
                        }
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }
    /**
     * params holds, by position, step, extraData, orderId and spOrder. Any count from 1 to 4 is
     * accepted. For example ("cancel","code=1","A7") sets extraData "code=1" and orderId "A7". A
     * count above 4 fills step only.
     */
    private void sendToJsChargeTrack(String... params) {
        try {
            String step =  params[0];
            JSONObject jsonObject = new JSONObject();
            // A missing chargeTrackType or goodsId throws JSONException, which the catch at the
            // end prints, so nothing is sent for that step.
            jsonObject.put("chargeTrackType",chargeInfo.getString("chargeTrackType"));
            jsonObject.put("goodsId",chargeInfo.getInt("goodsId"));
            jsonObject.put("step",step);
            if(params.length==2){
                jsonObject.put("extraData",params[1]);
            } else if(params.length==3){
                jsonObject.put("extraData",params[1]);
                jsonObject.put("orderId",params[2]);
            }
            else if(params.length==4){
                jsonObject.put("extraData",params[1]);
                jsonObject.put("orderId",params[2]);
                jsonObject.put("spOrder",params[3]);
            }
                //Maybe gameOrderID is empty,so not add game oeder to JsonObject
            if(!gameOrderId.isEmpty()){
                jsonObject.put("gameOrderId",gameOrderId);
            }
            else{
                Log.d(TAG, "gameOrderId is null  cant send to server");
            }
            // escape the JSON text for the single-quoted JS string literal
            final String script = String.format("window.cxx_SystemUtils_onPayChargeTrackCallback('%s');",
                    jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'"));
            // The script text is built here and the runnable only evaluates it, because the Cocos
            // JS bridge runs scripts on the GL thread.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the payload the game forwards to its server: token, product, Google order id, game
     * order id and result code. Nothing here acknowledges or consumes the purchase.
     */
    void PayResultNoticeServer(Purchase purchase, int responseCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("purchaseToken", purchase.getPurchaseToken());
            // Only the first product of the purchase is reported; a multi-product purchase loses
            // the others.
            jsonObject.put("productId", purchase.getProducts().get(0).toString());
            jsonObject.put("googlePayOrderId", purchase.getOrderId());
            jsonObject.put("gameOrderId", gameOrderId);
            jsonObject.put("payResultCode", responseCode);
            // 通知cocos支付结果
            // escape the JSON text for the single-quoted JS string literal
            final String script = String.format("window.cxx_Native_onGooglePlayCallback('%s');",
                    jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'"));
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxJavascriptJavaBridge.evalString(script);
                        // Cleared only after evaluation succeeds, so when evalString throws, the
                        // id is kept for the next report.
                        gameOrderId="";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mActivity is set on the shared instance, while billingClient is set on this object; the two
     * match only when this is called on getInstance(). No connection is made here, because pay and
     * checkPayQuery connect on demand.
     */
    public void initPay(Activity activity) {
        googlePay.getInstance().mActivity = activity;
        // 初始化支付
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // For OK with a list, each purchased entry sends pay_success and a result
                        // notice, and each pending entry sends pending. Entries in other states
                        // send nothing. An OK result with a null list falls through to the error
                        // branch.
                        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && list != null) {//pay success
                            for (Purchase purchase : list) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    //客户端不消费
                                    Log.d(TAG, "onPurchasesUpdated: 2.2.3客户端不消费");

                                    Log.d(TAG, "onPurchasesUpdated buy success name = :"+purchase.getPackageName()
                                    +"orderId = "+purchase.getOrderId()+"token = "+purchase.getPurchaseToken());
                                    // With four arguments the order is step, extraData, orderId,
                                    // spOrder. Here that is the game order id, then the value of
                                    // purchase.getOrderId().
                                    sendToJsChargeTrack("pay_success","code="+billingResult.getResponseCode(),
                                            gameOrderId,purchase.getOrderId());
                                    // The four tracking arguments go to step, extraData, orderId
                                    // and spOrder.
                                    PayResultNoticeServer(purchase, billingResult.getResponseCode());
                                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    Log.d(TAG, "Purchase pending,need to check");
                                    // Pending purchases get no result notice here. They are
                                    // reported by checkPayQueryPurchases once their state is
                                    // PURCHASED.
                                    sendToJsChargeTrack("pending","code=-99",gameOrderId);
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // pay cancel by user
                            if(list != null){
                                for (Purchase purchase : list) {
                                Log.d(TAG, "Purchase cancel  token = "+purchase.getPurchaseToken() +"name = "+purchase.getPackageName());
                                }
                            }
                            Log.d(TAG, "Purchase cancel");
                            // Cancellation sends one cancel step however many purchases were in
                            // the list.
                            sendToJsChargeTrack("cancel","code="+billingResult.getResponseCode(),gameOrderId);
                        }
                        else {
                            // Handle any other error codes.
                            Log.i(TAG,"Pay result error,code="+billingResult.getResponseCode()+"\nerrorMsg="+billingResult.getDebugMessage());
                            // For example, code 6 with debug message "x" gives extraData
                            // "code=6,msg=x".
                            String log = "code="+billingResult.getResponseCode()+",msg="+billingResult.getDebugMessage();
                            sendToJsChargeTrack("pay_fail",log,gameOrderId);
                        }
                    }
                }).build();
    }

    /**
     * With a null client this only logs: no tracking step is sent. If the connection setup ends
     * with a result other than OK, the purchase stops silently as well.
     */
    public void pay(String productId, String orderId) {
        Log.d(TAG,String.format("productId: %s  orderId: %s",productId,orderId));
        if (this.billingClient == null) {
            Log.i(TAG,"pay:billingClient is null ");
            return;
        }
        try {
            if (!billingClient.isReady()) {
                // 建立连接
                this.billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // 断开连接，没有通知
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            //创建成功后再查询inAppSkuDetails
                            querySkuDetailsAsync(productId, BillingClient.SkuType.INAPP, orderId);
                        }
                    }
                });

            } else {
                ///查询商品
                querySkuDetailsAsync(productId, BillingClient.SkuType.INAPP, orderId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //查询商品
    void querySkuDetailsAsync(String productId, String str_purchaseType, String orderId) {
        //更新game order它会发送到服务器
        gameOrderId = orderId;

        // gameOrderId has just been replaced, so every later tracking step and result notice
        // carries this order. The request names one product and always uses INAPP, whatever
        // str_purchaseType is.
        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.SkuType.INAPP)
                                .build()))
                .build();
        ///查询商品,返回一个查询结果
        billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                // A failed query sends launch_fail with the SDK's code and debug message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ///launchBillingFlow
                    if(skuDetailsList.size()>0){
                        BillingFlowParams billingFlowParams = null;
                        // Counts failed launches within this response, so only the first failure
                        // may be retried.
                        int times = 0;
                        for(ProductDetails skuDetails:skuDetailsList){
                            String sku = skuDetails.getProductId();
                            String name = skuDetails.getName();
                            Log.i(TAG,"Sku="+sku+",name="+name);

                            // A fresh list for each returned entry, which holds that entry only
                            // when its id equals productId.
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            if(productId.equals(sku)){
                                BillingFlowParams.ProductDetailsParams.Builder builder = null;
                                // pay always passes INAPP, so calls from pay take the else branch.
                                // The SUBS branch uses the offer token of the first subscription offer.
                                if (str_purchaseType.equals(BillingClient.SkuType.SUBS)) {
                                    String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                    builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(skuDetails).setOfferToken(offerToken);
                                } else {
                                    builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(skuDetails);
                                }
                                productDetailsParamsList.add(builder.build());
                            }


                            billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(PayAccountId)
                                    .setObfuscatedProfileId(orderId)
                                    .build();
                            // 启动支付
                             BillingResult billingResponseCode = billingClient.launchBillingFlow(mActivity, billingFlowParams);
                            // Launch success sends the ready step. The purchase outcome arrives
                            // later in the listener set in initPay.
                            if(billingResponseCode.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                Log.d(TAG,"成功启动google支付");
                                sendToJsChargeTrack("ready","code="+BillingClient.BillingResponseCode.OK,gameOrderId);
                            }
                            else{
                                //list not empty but pay QueryFail
                                Log.i(TAG,"LaunchBillingFlow Fail,code="+billingResponseCode);
                                // launch_fail is sent before any retry, so a retry that succeeds
                                // also sends ready, and JavaScript sees both steps.
                                sendToJsChargeTrack("launch_fail","code="+billingResponseCode,gameOrderId);
                                // Only the first failure can be retried, once, and only for
                                // SERVICE_UNAVAILABLE. times is raised after the first failure
                                // whatever its code. For example, a first entry failing with
                                // SERVICE_UNAVAILABLE is relaunched, but a later failure with the
                                // same code is not.
                                if(times==0){
                                    if(billingResponseCode.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE){
                                        //launchBillingFlow-->excepyion again
                                        BillingResult responseCode2 = billingClient.launchBillingFlow(mActivity, billingFlowParams);
                                        // A second failure is only logged; no further tracking
                                        // step is sent.
                                        if(responseCode2.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                            Log.d(TAG,"成功启动google支付");
                                            sendToJsChargeTrack("ready","code="+BillingClient.BillingResponseCode.OK,gameOrderId);
                                        }
                                        else{
                                            // Handle any other error codes.
                                            Log.i(TAG,"LaunchBillingFlow Fail times is 2 ,code="+responseCode2);
                                        }
                                    }
                                    times++;
                                }

                            }
                        }
                    }//list size>0
                    else{
                        //list is empty,pay QueryFail
                        Log.i(TAG,"skuDetailsList is empty.");
                        // -100 marks an OK query that returned no products. For example, a debug
                        // message "m" gives extraData "code=-100,msg=m".
                        String log = "code=-100"+",msg="+ billingResult.getDebugMessage();
                        sendToJsChargeTrack("launch_fail",log,gameOrderId);
                    }
                }
                else{
                    //request sdk fail
                    Log.i(TAG,"Get SkuDetails Failed,Msg="+billingResult.getDebugMessage());
                    String log = "code="+ billingResult.getResponseCode()+",msg="+ billingResult.getDebugMessage();
                    sendToJsChargeTrack("launch_fail",log,gameOrderId);
                }

            }
        });
    }


}
