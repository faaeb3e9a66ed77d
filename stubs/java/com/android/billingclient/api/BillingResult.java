// Stand-in for Google Play Billing's BillingResult: a response code and its debug message.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    private final String message;

    BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** getResponseCode */
    public int b() {
        return code;
    }

    /** getDebugMessage */
    public String a() {
        return message;
    }
}
