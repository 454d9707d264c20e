// Stand-in for the Play Billing client's acknowledgement callback (no billing library is served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
