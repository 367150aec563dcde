// Stand-in for Play Billing 3.x (com.android.billingclient.api), which is not served here: the store is not
// rebuilt. It answers unpaid (nothing is owned, no purchase goes through) unless a test sets StandInStore.paid.
// Only the members the app calls.
package com.android.billingclient.api;

public final class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class ProrationMode {
        public static final int DEFERRED = 4;

        private ProrationMode() {
        }
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /** The stand-in store keeps the old subscription as it is: a replacing purchase is simply added. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public Builder setReplaceSkusProrationMode(int prorationMode) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
