// Stand-in for Play Billing 3.x (com.android.billingclient.api), which is not served here: the store is not
// rebuilt. It answers unpaid (nothing is owned, no purchase goes through) unless a test sets StandInStore.paid.
// Only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-in store holds. The stand-in never sets paid: only code among the tests does. While paid, a
 * launched purchase goes through and is then owned; while unpaid, nothing is owned and every purchase flow ends
 * canceled.
 */
public final class StandInStore {

    public static volatile boolean paid = false;

    /** Owned subscriptions; queryPurchases reports them only while paid. */
    public static final List<Purchase> owned = new ArrayList<>();

    private StandInStore() {
    }

    /** The price the stand-in states for a product: yearly products cost more than the others. */
    static String priceOf(String sku) {
        return sku.contains("year") ? "€39.99" : "€4.99";
    }
}
