// Stand-in for the Play Billing client's result (a code, an empty debug message), built as the real one is: newBuilder()...build().
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "";
    }
}
