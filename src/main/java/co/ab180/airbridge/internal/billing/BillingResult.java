package co.ab180.airbridge.internal.billing;

/**
 * The billing client's answer to a call: response code 0 is OK.
 */
public final class BillingResult {
    public static final int OK = 0;

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Only code 0 is OK; every other code, negative ones included, is a failure.
     */
    public boolean isOk() {
        return responseCode == OK;
    }
}
