/*
 * Exercises buying points through the Play in-app billing service and the notice that sends a
 * member who is short of points to the shop. Paid answers the billing calls as a paying account
 * would: getBuyIntent records a purchase as owned and prepares Play's result, getPurchases lists
 * what is owned, and consumePurchase removes a purchase by its token. Each test starts the buyer
 * at 50 points, opens the shop, taps a pack and feeds play.result back through onActivityResult.
 * It then checks the balance text, the server's point total and what is still owned.
 */
package com.mibevo.camandchat.point;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mibevo.camandchat.AppTestBase;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.PointActivity;
import com.mibevo.camandchat.view.PointCheckActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.billing.PlayBillingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The point shop (PointActivity) and the short-of-points notice that offers it (PointCheckActivity). */
public class PointShopTest extends AppTestBase {
    /**
     * The member id each test signs in as and reads points back from.
     */
    private static final String ME = "u-buyer";

    /** Play as a paying member meets it: the buy intent goes through and the purchase is owned until consumed. */
    private static class Paid extends PlayBillingService.Unpaid {
        /**
         * Purchase JSON strings in the order they were bought. Consuming one removes the entry
         * that holds its token.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /** What Play's purchase screen hands back to the app. */
        Intent result;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // nanoTime keeps each purchase token distinct, so consumePurchase removes only the
            // purchase it names.
            String token = "token-" + System.nanoTime();
            try {
                // orderId is numbered by how many purchases are already owned. The caller's
                // developerPayload and the token go into the JSON the app reads back.
                String purchase = new JSONObject().put("orderId", "GPA.0000-" + owned.size()).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                owned.add(purchase);
                // The result carries Play's fields: response code 0, the purchase JSON and a
                // signature string.
                result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                        .putExtra("INAPP_DATA_SIGNATURE", "signature");
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            // The shop launches this PendingIntent as an intent sender. Robolectric records that
            // launch, and waitForBuyScreen reads it back.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0,
                    new Intent("stub.play.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Keeps the parent's answer and replaces its purchase list with a copy of the owned
            // ones.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Matches the token as a quoted JSON value. 0 reports success, and any other code
            // tells the app nothing was consumed.
            return owned.removeIf(p -> p.contains("\"" + purchaseToken + "\"")) ? 0 : 8;
        }
    }

    @Before
    public void buyer() {
        // Each test starts with the buyer signed in and holding 50 points.
        member(ME, "철수", "남", "point", 50);
        app().myUserId = ME;
    }

    @Test
    public void shortOfPointsSaysSoAndOffersTheShop() {
        // as ChatActivity, MessageSendActivity and the other point checks start it
        PointCheckActivity check = open(PointCheckActivity.class, new Intent(app(), PointCheckActivity.class)
                .putExtra("point", "50").putExtra("out_point", "100"));
        // The notice is a dialog whose text joins the balance and the minimum taken from the
        // extras.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "50 포인트가 남아 있습니다.\n최소100 포인트가 필요 합니다."));

        // Tapping the charge button finishes the notice and opens the shop, which shows the same
        // 50 balance.
        findText(dialog.getWindow().getDecorView(), "충전").performClick();

        assertTrue(check.isFinishing());
        Intent shop = nextStarted();
        assertEquals(PointActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("50 Point", balanceOf(open(PointActivity.class, shop)));
    }

    @Test
    public void unpaidPurchaseAddsNoPoints() {
        PointActivity shop = openShop();
        assertEquals(0, ShadowToast.shownToastCount());

        // With no Paid service bound, a payload row is still recorded for the buyer. No buy screen
        // is launched, the failure toast appears and the balance stays at 50.
        shop.findViewById(R.id.point_0_btn).performClick();

        waitUntil(() -> ShadowToast.showedToast("구매 실패"));
        assertEquals(1, server.state().find("inapp_payload", r -> ME.equals(r.get("user_id"))).size());
        assertNull(shadowOf(shop).getLastIntentSenderRequest());
        assertEquals(50, points());
        assertEquals("50 Point", balanceOf(shop));
    }

    @Test
    public void paidPurchaseIsCreditedAndConsumed() {
        Paid play = new Paid();
        PlayBillingService.bind(app(), play);
        PointActivity shop = openShop();

        // point_2_btn adds 1000, so 50 becomes 1050.
        shop.findViewById(R.id.point_2_btn).performClick();
        ShadowActivity.IntentSenderRequest buy = waitForBuyScreen(shop);
        assertEquals(1, play.owned.size());
        // Handing Play's result back credits the points and consumes the purchase, so nothing
        // stays owned.
        shadowOf(shop).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, play.result);

        waitUntil(() -> "1050 Point".equals(balanceOf(shop)));
        assertEquals(1050, points());
        assertTrue(play.owned.isEmpty());
    }

    @Test
    public void aPurchaseIsCreditedOnlyOnce() {
        Paid play = new Paid();
        PlayBillingService.bind(app(), play);
        PointActivity shop = openShop();
        // point_0_btn adds 100, so 50 becomes 150.
        shop.findViewById(R.id.point_0_btn).performClick();
        ShadowActivity.IntentSenderRequest buy = waitForBuyScreen(shop);
        shadowOf(shop).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, play.result);
        waitUntil(() -> "150 Point".equals(balanceOf(shop)));

        // Replaying the same result gives the payment-error toast and no second credit.
        shadowOf(shop).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, play.result);

        waitUntil(() -> ShadowToast.showedToast("결제오류!!"));
        assertEquals(150, points());
    }

    /** As the settings section opens it (ConfigFragment, config_point), once it shows my balance. */
    private PointActivity openShop() {
        // Waits for the balance to load, so tests start from a shop showing 50.
        PointActivity shop = open(PointActivity.class, new Intent(app(), PointActivity.class));
        waitUntil(() -> "50 Point".equals(balanceOf(shop)));
        return shop;
    }

    private static ShadowActivity.IntentSenderRequest waitForBuyScreen(PointActivity shop) {
        // The buy request is launched after the tap returns, so the test polls until Robolectric
        // has recorded it.
        waitUntil(() -> shadowOf(shop).getLastIntentSenderRequest() != null);
        return shadowOf(shop).getLastIntentSenderRequest();
    }

    private static String balanceOf(PointActivity shop) {
        return ((TextView) shop.findViewById(R.id.user_point)).getText().toString();
    }

    private long points() {
        // Reads the buyer's point total from the server state, not from the screen.
        return ((Number) server.state().user(ME).get("point")).longValue();
    }
}
