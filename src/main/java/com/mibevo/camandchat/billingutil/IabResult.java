package com.mibevo.camandchat.billingutil;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 = OK) and a message
 * that tells what happened.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
