/*
 * Holds one billing outcome; only code 0 is success, so every negative IabHelper code and any
 * non-zero service code is a failure.
 */
package com.raltatro.yfsgame.util;

/** The Play Store's response code (0 is OK) or IabHelper's own, with a message. */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
