// Stand-in for Play Billing 3.x (com.android.billingclient.api), which is not served here: the store is not
// rebuilt. It answers unpaid (nothing is owned, no purchase goes through) unless a test sets StandInStore.paid.
// Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final String packageName;
    boolean acknowledged;

    /** A purchased subscription; tests may build owned ones for StandInStore.owned. */
    public Purchase(String sku, String purchaseToken, String packageName) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
