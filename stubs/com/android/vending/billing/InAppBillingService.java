// Stands in for the Play store's in-app billing service, bound with the action
// com.android.vending.billing.InAppBillingService.BIND, and its purchase screen (BuyScreen). It
// answers unpaid: nothing is owned and a purchase is cancelled. Only a test's own call to
// answerPaidForTest(true) makes a purchase complete; the bought item is then owned.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {
    /** What the store sells: product id and price. */
    private static final String[][] CATALOG = {{"full_version", "2.49 EUR"}};

    private static boolean paid;
    private static final ArrayList<String> owned = new ArrayList<>();
    private static final ArrayList<String> ownedData = new ArrayList<>();

    /** Only for tests: true lets purchases complete; false also forgets what was bought. */
    public static synchronized void answerPaidForTest(boolean answerPaid) {
        paid = answerPaid;
        if (!answerPaid) {
            owned.clear();
            ownedData.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
                for (String[] product : CATALOG) {
                    if (asked != null && asked.contains(product[0])) {
                        try {
                            // Only productId, type and price; the store's details also carry
                            // title, description and the price in micros with its currency code.
                            details.add(new JSONObject().put("productId", product[0]).put("type", type)
                                    .put("price", product[1]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Intent buy = new Intent(InAppBillingService.this, BuyScreen.class)
                        .putExtra("sku", sku).putExtra("packageName", packageName);
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Type and continuation token are ignored: every owned item comes back in one
                // answer, whatever the type asked for.
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                synchronized (InAppBillingService.class) {
                    ArrayList<String> signatures = new ArrayList<>();
                    for (int i = 0; i < owned.size(); i++) {
                        // Empty signatures, where the store returns a signature of each purchase's
                        // data.
                        signatures.add("");
                    }
                    answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
                    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                }
                return answer;
            }
        };
    }

    /** The store's purchase screen: it answers at once, cancelled unless a test set the store paid. */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String sku = getIntent().getStringExtra("sku");
            Intent data = new Intent();
            synchronized (InAppBillingService.class) {
                if (paid) {
                    String purchase;
                    try {
                        // No orderId, purchaseToken or developerPayload fields, which the store's
                        // purchase data carries; the payload given to getBuyIntent is never used.
                        purchase = new JSONObject().put("packageName", getIntent().getStringExtra("packageName"))
                                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                                .put("purchaseState", 0).toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    owned.add(sku);
                    ownedData.add(purchase);
                    data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                            .putExtra("INAPP_DATA_SIGNATURE", "");
                    setResult(RESULT_OK, data);
                } else {
                    data.putExtra("RESPONSE_CODE", 1);
                    setResult(RESULT_CANCELED, data);
                }
            }
            finish();
        }
    }
}
