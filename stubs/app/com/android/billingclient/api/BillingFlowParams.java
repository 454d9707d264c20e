// Stand-in for the Play Billing client's purchase-flow parameters (no billing library is served here).
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
