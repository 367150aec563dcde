// Stand-in for Play Billing 3.x (com.android.billingclient.api), which is not served here: the store is not
// rebuilt. It answers unpaid (nothing is owned, no purchase goes through) unless a test sets StandInStore.paid.
// Only the members the app calls.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
