// Stand-in for the Play Store's billing service: answers unpaid unless a test's own call to setPurchase() records a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class StandInBillingService extends Service {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** sku -> {orderId, purchaseToken}, only ever filled by setPurchase(). */
    private static final Map<String, String[]> purchases = new HashMap<>();

    /** For a test's own call only: the store records that sku as bought with that order id and token. */
    public static synchronized void setPurchase(String sku, String orderId, String purchaseToken) {
        purchases.put(sku, new String[]{orderId, purchaseToken});
    }

    /** For a test: forgets every recorded purchase. */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    /** The data the store's purchase screen gives back for that sku (to be delivered with RESULT_OK if bought, else RESULT_CANCELED). */
    public static synchronized Intent purchaseResult(String sku) {
        Intent data = new Intent();
        String[] purchase = purchases.get(sku);
        if (purchase == null) {
            return data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("orderId", purchase[0]);
            jo.put("purchaseToken", purchase[1]);
            jo.put("purchaseState", 0);
            jo.put("productId", sku);
            return data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK).putExtra("INAPP_PURCHASE_DATA", jo.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The result code that goes with purchaseResult(sku). */
    public static synchronized int purchaseResultCode(String sku) {
        return purchases.containsKey(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    private static synchronized int consume(String purchaseToken) {
        for (Map.Entry<String, String[]> entry : purchases.entrySet()) {
            if (entry.getValue()[1].equals(purchaseToken)) {
                purchases.remove(entry.getKey());
                return BILLING_RESPONSE_RESULT_OK;
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent purchase = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("type", type).putExtra("developerPayload", developerPayload);
            PendingIntent buyIntent = PendingIntent.getActivity(StandInBillingService.this, sku == null ? 0 : sku.hashCode(),
                    purchase, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            answer.putParcelable("BUY_INTENT", buyIntent);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return purchaseToken == null ? BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED : consume(purchaseToken);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
