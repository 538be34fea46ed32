package com.mibevo.camandchat.billingutil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Sets in-app billing up for a screen: binds the Play billing service, checks that it sells in-app items through
 * API version 3, and tells the screen's listener the outcome (on the main thread). The screen starts its purchases
 * itself with the service's buy intent, not through this helper, so the helper hands every activity result back.
 */
public class IabHelper {
    private static final String DEBUG_TAG = "##IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /** Called once setup has finished, with success or the reason it failed. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    private Context mContext;
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    private boolean mBound = false;
    private ServiceConnection mServiceConn;
    private IInAppBillingService mService;

    /**
     * @param base64PublicKey the app's licence key, which verifies the signature of a purchase launched through
     *                        this helper; none is, so the helper does not keep it
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
        if (mServiceConn != null) throw new IllegalStateException("IabHelper is already set up.");
        logDebug("Starting in-app billing setup.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Setup successful.")
                                : new IabResult(response, "Billing v3 not supported for in-app items (response " + response + ").");
                    } catch (RemoteException e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug(result.getMessage());
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
            logDebug(result.getMessage());
            listener.onIabSetupFinished(result);
        }
    }

    /**
     * Takes an activity result if it belongs to a purchase launched through this helper. None is (the screen starts
     * its purchases itself), so the result is always handed back to the caller: false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("handleActivityResult(" + requestCode + ", " + resultCode + "): not a purchase of this helper.");
        return false;
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() {
        logDebug("Disposing.");
        if (mBound && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mBound = false;
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mContext = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(DEBUG_TAG, msg);
    }
}
