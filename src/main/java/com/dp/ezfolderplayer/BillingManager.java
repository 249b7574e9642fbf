/*
 * Wraps a Play BillingClient for one activity: the constructor builds the client with this object
 * as purchase listener and starts connecting, and a successful setup queries owned purchases.
 * Results of both queryPurchases and a purchase flow pass through onPurchasesUpdated, which swaps
 * a null list for an empty one before calling the Listener. responseCode tracks the connection:
 * the setup code once setup finishes, -1 after a disconnect or destroy.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to Play billing at once; once connected, and after each purchase flow, tells the
 * listener the purchases the user owns (never null).
 */
public class BillingManager implements PurchasesUpdatedListener {
    public interface Listener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final Listener listener;
    private final BillingClient client;
    /**
     * -1 stands for not connected; set back to -1 on disconnect and in destroy.
     */
    private int responseCode = -1;

    public BillingManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        client = BillingClient.newBuilder(activity).setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int code) {
                responseCode = code;
                if (code == BillingClient.BillingResponse.OK) {
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                responseCode = -1;
            }
        });
    }

    /** BillingResponse.OK (0) once connected, -1 before. */
    public int getBillingClientResponseCode() {
        return responseCode;
    }

    public void initiatePurchaseFlow(String sku, String skuType) {
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build());
    }

    public void queryPurchases() {
        // Queries in-app (INAPP) items only; the stored setup code is passed along but
        // onPurchasesUpdated ignores it.
        onPurchasesUpdated(responseCode, client.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(int code, List<Purchase> purchases) {
        // The response code is not checked, so a failed or cancelled flow that yields a null list
        // reaches the listener as an empty list.
        listener.onPurchasesUpdated(purchases == null ? new ArrayList<Purchase>() : purchases);
    }

    public void destroy() {
        client.endConnection();
        responseCode = -1;
    }
}
