// Stand-in for Play Billing 3.x (com.android.billingclient.api), which is not served here: the store is not
// rebuilt. It answers unpaid (nothing is owned, no purchase goes through) unless a test sets StandInStore.paid.
// Only the members the app calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in store's client. Results arrive on the main thread, as from the real client. Setup always succeeds
 * and subscriptions are supported; products are listed with the stand-in's prices. A launched purchase flow ends
 * canceled unless StandInStore.paid, when the purchase goes through and is owned from then on.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        return OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(OK, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (StandInStore.paid) {
            Purchase purchase = new Purchase(params.skuDetails.getSku(), UUID.randomUUID().toString(), packageName);
            synchronized (StandInStore.owned) {
                StandInStore.owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>(Collections.singletonList(purchase));
            mainHandler.post(() -> listener.onPurchasesUpdated(OK, purchases));
        } else {
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "No purchase was made");
            mainHandler.post(() -> listener.onPurchasesUpdated(canceled, null));
        }
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (StandInStore.owned) {
            for (Purchase purchase : StandInStore.owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
            }
        }
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (StandInStore.owned) {
            return new Purchase.PurchasesResult(StandInStore.paid ? new ArrayList<>(StandInStore.owned) : new ArrayList<>());
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
