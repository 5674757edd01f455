/*
 * Connects Google Play Billing one-time products to a web page in the activity's WebView and
 * reports every outcome as a JSON message posted into an iframe. Calls from the page (getProducts,
 * buy) first check that the client is connected. If it is not, the call is stored as the single
 * pending action and replayed once setup succeeds. buy needs the product details that getProducts
 * caches, so products must be queried before a purchase. Purchase updates and purchase queries
 * both go through handlePurchase, which consumes completed purchases and records pending ones in a
 * set that checkPendingPurchases reconciles.
 */
package com.drarovio.ups;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    /**
     * Supplies the context for the billing client, the UI thread for callbacks and the webview
     * that receives messages.
     */
    private final main activity;
    private BillingClient billingClient;
    /**
     * Set true only after a successful setup and cleared on disconnect; getProducts and buy use it
     * to decide whether to defer themselves.
     */
    private volatile boolean billingReady = false;
    /**
     * Holds at most one deferred call. A newer call overwrites an older one that has not run yet,
     * so calling getProducts and then buy before setup finishes replays only buy.
     */
    private Runnable pendingBillingAction = null;
    /**
     * Remembers the product of the latest buy call so that failure reports with no product list
     * can still name a product.
     */
    private String currentBuyProductId = null;
    private final Set<String> pendingProductIds = new HashSet<>();
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public BillingManager(main activity) {
        this.activity = activity;
        this.purchasesUpdatedListener = (billingResult, purchases) -> {
            Log.v("applog", "purchasesUpdated: code=" + billingResult.getResponseCode() + ", count=" + (purchases != null ? purchases.size() : 0));
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (var p : purchases) handlePurchase(p);
            } else {
                String productId = "";
                if (purchases != null && !purchases.isEmpty() && !purchases.get(0).getProducts().isEmpty()) {
                    productId = purchases.get(0).getProducts().get(0);
                }
                // A failed or cancelled flow may deliver no purchases, so the last product passed
                // to buy is used instead; if buy was never called, the id stays empty.
                if (productId.isEmpty() && currentBuyProductId != null) productId = currentBuyProductId;
                send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + productId + "\",\"error\":2}");
            }
        };
    }

    public void initIfNeeded(Runnable action) {
        // A null action keeps any action already waiting instead of clearing it.
        if (action != null) pendingBillingAction = action;
        // The client is built once and reused, but startConnection runs on every call, including
        // while setup is already in progress.
        if (billingClient == null) {
            try {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .build();
            } catch (Throwable e) {
                Log.v("applog", "BillingClient build failed", e);
                send_to_JS("iap_products_failed", "{\"error\":1}");
                pendingBillingAction = null;
                return;
            }
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.v("applog", "onBillingSetupFinished: code=" + result.getResponseCode() + ", debugMsg=" + result.getDebugMessage());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    if (pendingBillingAction != null) {
                        // The field is cleared before the task runs, so an action stored while it
                        // runs is kept and the same task cannot run twice.
                        var task = pendingBillingAction;
                        pendingBillingAction = null;
                        task.run();
                    }
                } else {
                    Log.v("applog", "Billing setup failed: " + result.getResponseCode());
                    send_to_JS("iap_products_failed", "{\"error\":1}");
                    pendingBillingAction = null;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                // Reconnects at once with the same listener; any action queued in the meantime
                // runs when a later setup succeeds.
                billingClient.startConnection(this);
            }
        });
    }

    // ─── JS communication ───

    private void send_to_JS(String event, String json) {
        // WebView calls must happen on the UI thread, so the message is built and evaluated there
        // whatever thread the billing callback used.
        activity.runOnUiThread(() -> {
            String msg = "{\"" + event + "\":" + json + "}";
            Log.v("applog", msg);
            // JSONObject.quote turns the whole message into a JavaScript string literal, so the
            // iframe receives text such as {"iap_products":[...]} that it must parse, posted with
            // the '*' target origin.
            String js = "aiframe.contentWindow.postMessage(" + JSONObject.quote(msg) + ", '*');";
            activity.webview.evaluateJavascript(js, null);
        });
    }

    // ─── IAP Business Methods ───

    public void getProducts(String productIdsJson) {
        Log.v("applog", "getProducts()");
        if (!billingReady) {
            initIfNeeded(() -> getProducts(productIdsJson));
            return;
        }
        try {
            // Expects a JSON array of product ids such as ["a","b"]; text that does not parse ends
            // in the catch below and reports error 1.
            JSONArray ids = new JSONArray(productIdsJson);
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                products.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(ids.getString(i))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
            }
            var params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build();
            billingClient.queryProductDetailsAsync(params, (result, response) -> {
                Log.v("applog", "query response code: " + result.getResponseCode());
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && response != null) {
                    var array = new JSONArray();
                    for (var pd : response.getProductDetailsList()) {
                        // Caches every returned product so that buy can look it up later; ids the
                        // store does not return are simply missing from both the cache and the
                        // reply.
                        productDetailsMap.put(pd.getProductId(), pd);
                        try {
                            var obj = new JSONObject();
                            obj.put("product_id", pd.getProductId());
                            var offer = pd.getOneTimePurchaseOfferDetails();
                            // Products without a one-time offer are reported with an empty price.
                            obj.put("price", offer != null ? offer.getFormattedPrice() : "");
                            array.put(obj);
                        } catch (JSONException e) {
                            Log.v("applog", "JSON error", e);
                        }
                    }
                    send_to_JS("iap_products", array.toString());
                    // Runs only after the product list has been sent, so the page knows the
                    // products before it hears about owned or pending purchases.
                    checkPendingPurchases();
                } else {
                    send_to_JS("iap_products_failed", "{\"error\":1}");
                }
            });
        } catch (Exception e) {
            send_to_JS("iap_products_failed", "{\"error\":1}");
        }
    }

    public void buy(String params) {
        Log.v("applog", "buy()");
        if (!billingReady) {
            initIfNeeded(() -> buy(params));
            return;
        }
        try {
            // Needs both "product_id" and "number" keys; a missing key throws and ends in the
            // catch with error 2.
            var json = new JSONObject(params);
            String productId = json.getString("product_id");
            String userId = json.getString("number");

            // Set before the lookup so that every failure path below, and the purchase listener,
            // can name this product.
            currentBuyProductId = productId;

            var productDetails = productDetailsMap.get(productId);
            if (productDetails == null) {
                send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + productId + "\",\"error\":1}");
                return;
            }

            // Each digit moves up by 51 code points, so "12-3" becomes "de-f" and is sent as the
            // account id of the flow.
            String userID = obfuscateNumber(userId);
            Log.v("applog", "userID = " + userID);

            var productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
            var offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            // The offer token is set only when the product has a one-time offer.
            if (offerDetails != null) {
                productParams.setOfferToken(offerDetails.getOfferToken());
            }

            var flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(List.of(productParams.build()))
                    .setObfuscatedAccountId(userID)
                    .build();

            var result = billingClient.launchBillingFlow(activity, flowParams);
            // Only a failure to launch the flow is reported here; success, cancellation and later
            // errors come through purchasesUpdatedListener.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + productId + "\",\"error\":2}");
            }
        } catch (Exception e) {
            send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + currentBuyProductId + "\",\"error\":2}");
        }
    }

    private void handlePurchase(Purchase purchase) {
        String purchaseToken = purchase.getPurchaseToken();
        String pid = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
        Log.v("applog", "handlePurchase: product=" + pid + ", state=" + purchase.getPurchaseState());

        // Pending purchases are not consumed. They are reported as error 3 with their token and
        // are checked again later by checkPendingPurchases.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            pendingProductIds.add(pid);
            send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + pid + "\",\"error\":3,\"purchase_id\":\"" + purchaseToken + "\"}");
            return;
        }

        // Every state other than pending is consumed, which lets the same product be bought again;
        // the page hears of success only after the consume call returns OK.
        pendingProductIds.remove(pid);
        billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (result, token) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        send_to_JS("iap_purchase", "{\"product_id\":\"" + pid + "\",\"purchase_id\":\"" + purchaseToken + "\"}");
                    } else {
                        send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + pid + "\",\"error\":2}");
                    }
                }
        );
    }

    public void checkPendingPurchases() {
        // Does nothing before setup completes, because the client is not usable yet.
        if (billingClient == null || !billingReady) return;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Despite its name, this collects the id of every returned purchase, pending or
                // not, so that the stale check below keeps products that are still present.
                Set<String> currentPendingIds = new HashSet<>();
                if (purchases != null) {
                    for (var p : purchases) {
                        String token = p.getPurchaseToken();
                        String pid = p.getProducts().isEmpty() ? "" : p.getProducts().get(0);
                        // Purchases without a product id are skipped and never reach
                        // handlePurchase.
                        if (pid.isEmpty()) continue;
                        currentPendingIds.add(pid);

                        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            pendingProductIds.add(pid);
                            send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + pid + "\",\"error\":3,\"purchase_id\":\"" + token + "\"}");
                        } else {
                            handlePurchase(p);
                        }
                    }
                }
                // The loop iterates over a copy because ids are removed from pendingProductIds
                // inside it.
                Set<String> stale = new HashSet<>(pendingProductIds);
                for (var id : stale) {
                    if (!currentPendingIds.contains(id)) {
                        pendingProductIds.remove(id);
                        // A product that was pending but no longer appears in the query is
                        // reported as failed with error 2.
                        send_to_JS("iap_purchase_failed", "{\"product_id\":\"" + id + "\",\"error\":2}");
                    }
                }
            }
        });
    }

    // ─── Helpers ───

    // Shifts each digit by 51 code points ('0' -> 'c'); other characters pass through unchanged
    private String obfuscateNumber(String number) {
        var sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append((char) (c + 51));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
