// Stand-in for Google Play's billing result, not the real library.
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The debug message. */
    public String a() {
        return message;
    }

    /** The response code. */
    public int b() {
        return code;
    }

    @Override
    public String toString() {
        return code + ",msg=" + message;
    }
}
