// Stand-in for the Play Billing client's acknowledgement parameters (no billing library is served here).
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
