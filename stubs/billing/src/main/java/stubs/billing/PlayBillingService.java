/*
 * Stand-in for the Play Store's in-app billing service (package com.android.vending, action
 * com.android.vending.billing.InAppBillingService.BIND), a service of the host that is not on this one: a plain
 * service implementing the app's IInAppBillingService that answers unpaid. It sells in-app items through API 3, but
 * no purchase goes through (the buy request is answered USER_CANCELED, without a buy intent), none is listed (the
 * owned list is empty) and there is nothing to consume (ITEM_NOT_OWNED).
 * bind() is the host's part of a run under Robolectric: the app's bindService for that intent reaches this service.
 */
package stubs.billing;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingService extends Service {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The service's answers: unpaid. */
    public static class Unpaid extends IInAppBillingService.Stub {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Unpaid();
    }

    /** Binds the given answers for the billing intent: the app's bindService then connects to them. */
    public static void bind(Application app, IBinder answers) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PlayBillingService.class.getName()), answers);
    }

    /** The host's part of a run: this service, answering unpaid, for the billing intent. */
    public static void bind(Application app) {
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        bind(app, Robolectric.setupService(PlayBillingService.class).onBind(intent));
    }
}
