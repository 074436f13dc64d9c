/*
 * Turns each app event into one info log line under the tag Analytics, made of the event name and
 * then its values joined by commas. A failed purchase also starts ServiceAnalytics with mode
 * MODE_UPLOAD_BUY_ERROR and the purchase details as extras. getInstance builds a fresh object on
 * every call, so no state is shared between callers.
 */
package galdabex.kuendigung.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import galdabex.kuendigung.object.ShippingOption;
import galdabex.kuendigung.service.ServiceAnalytics;

/**
 * Records the app's events with their values in the log; a failed payment also goes to the
 * statistics server.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private Context context;

    private Analytics(Context c) {
        // Only the application context is kept, so holding an Analytics does not keep a calling
        // activity alive.
        context = c.getApplicationContext();
    }

    public static Analytics getInstance(Context c) {
        return new Analytics(c);
    }

    private void logEvent(String event, String... values) {
        // Example: logEvent("search", "gym") logs "search: gym", and an event with no values logs
        // its name followed by ": " and nothing else.
        Log.i(TAG, event + ": " + TextUtils.join(", ", values));
    }

    public void analyzeTemplateSelected(String providerId, String providerName) {
        logEvent("template_selected", providerId, providerName);
    }

    public void analyzeSearch(String search) {
        logEvent("search", search);
    }

    public void analyzeCancellationCreated(String documentId, String providerId, String providerName) {
        logEvent("cancellation_created", documentId, providerId, providerName);
    }

    public void analyzeCoupon(String currency, ShippingOption so) {
        // so must not be null; its price is logged as the text from getPricing_number.
        logEvent("coupon", currency, so.getName(), so.getPricing_number());
    }

    public void analyzeBuy(String currency, ShippingOption so) {
        logEvent("buy", currency, so.getName(), so.getPricing_number());
    }

    public void analyzeBuyError(String currency, String amount, String shipping, String paymentMethod, String paymentId, String documentId, String error) {
        logEvent("buy_error", currency, amount, shipping, paymentMethod, paymentId, documentId, error);
        // This is the only event that leaves the device: every value except currency goes to
        // ServiceAnalytics as an extra.
        Intent intent = new Intent(context, ServiceAnalytics.class);
        intent.putExtra("MODE", ServiceAnalytics.MODE_UPLOAD_BUY_ERROR);
        intent.putExtra("DOCUMENT_ID", documentId);
        intent.putExtra("PAYMENT_METHOD", paymentMethod);
        intent.putExtra("AMOUNT", amount);
        intent.putExtra("PAYMENT_ID", paymentId);
        intent.putExtra("SHIPPING", shipping);
        intent.putExtra("ERROR", error);
        context.startService(intent);
    }
}
