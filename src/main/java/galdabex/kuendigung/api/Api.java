/*
 * Collects the server endpoints and payment keys, which are all read from string and boolean
 * resources, along with the HTTP plumbing and the dialogs that screens use around requests. One
 * lazily built OkHttpClient with 30-second connect and read timeouts is shared, and each request
 * runs on a client derived from it with caching switched off. The push token and provider detail
 * calls are asynchronous and answer in OkHttp callbacks; provider details are reported by posting
 * EventLoadProviderDetails on the EventBus. getPaymentOptions and getShippingOptions block on the
 * network and fill MySingletonClass, so they have to run off the main thread. A single static
 * progress dialog is shared, so each showLoading replaces the dialog shown before it.
 */
package galdabex.kuendigung.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import galdabex.kuendigung.R;
import galdabex.kuendigung.bus.EventLoadProviderDetails;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.CustomFields;
import galdabex.kuendigung.object.PaymentOption;
import galdabex.kuendigung.object.ShippingOption;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.service.ServiceAnalytics;
import galdabex.kuendigung.service.ServiceLoadProvider;
import galdabex.kuendigung.utils.MySingletonClass;

import com.google.firebase.iid.FirebaseInstanceId;
import com.paypal.android.sdk.payments.PayPalConfiguration;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server: its addresses (string resources), requests, and the dialogs shown while
 * talking to it.
 */
public class Api {
    /**
     * Shared base client, created on first use. Clients derived from it with newBuilder share its
     * connection pool and dispatcher.
     */
    private static OkHttpClient client;
    /**
     * The single progress dialog opened by showLoading, or null once it has been hidden.
     */
    private static ProgressDialog loading;

    /**
     * is_dev switches between test and live settings; getPaypalEnviroment reads it to choose the
     * PayPal sandbox.
     */
    public static boolean isDev(Context c) {
        return c.getResources().getBoolean(R.bool.is_dev);
    }

    public static String getInit(Context c) {
        return c.getString(R.string.api_init);
    }

    public static String getCategories(Context c) {
        return c.getString(R.string.api_categories);
    }

    public static String getTopProvider(Context c) {
        return c.getString(R.string.api_providers);
    }

    public static String getSearchProviderApi(Context c) {
        return c.getString(R.string.api_search);
    }

    public static String getCreate(Context c) {
        return c.getString(R.string.api_create);
    }

    public static String getCreatedDocumentImage(Context c) {
        return c.getString(R.string.api_preview);
    }

    /**
     * The document id is appended with no encoding and no separator, so the api_pdf string has to
     * end exactly where the id belongs.
     */
    public static String getPDF(Context c, String documentId) {
        return c.getString(R.string.api_pdf) + documentId;
    }

    public static String getPayment(Context c) {
        return c.getString(R.string.api_payment);
    }

    public static String getUseCoupon(Context c) {
        return c.getString(R.string.api_coupon);
    }

    public static String getCheckCbCoupon(Context c) {
        return c.getString(R.string.api_coupon_cb);
    }

    public static String getSendDownloadForSpot(Context c) {
        return c.getString(R.string.api_pdf_download);
    }

    public static String getPaypalConfirm(Context c) {
        return c.getString(R.string.api_confirm_paypal);
    }

    public static String getStripeConfirm(Context c) {
        return c.getString(R.string.api_confirm_stripe);
    }

    public static String getInAppConfirm(Context c) {
        return c.getString(R.string.api_confirm_inapp);
    }

    public static String getTrackInstall(Context c) {
        return c.getString(R.string.api_track_install);
    }

    public static String getPaypalEnviroment(Context c) {
        return isDev(c) ? PayPalConfiguration.ENVIRONMENT_SANDBOX : PayPalConfiguration.ENVIRONMENT_PRODUCTION;
    }

    public static String getPaypalClientId(Context c) {
        return c.getString(R.string.paypal_client_id);
    }

    public static String getPaypalMicroClientId(Context c) {
        return c.getString(R.string.paypal_micro_client_id);
    }

    public static String getStripePublish(Context c) {
        return c.getString(R.string.stripe_publish_key);
    }

    public static OkHttpClient getOkHttpClientWithoutParameter() {
        if (client == null) {
            // Both timeouts are 30 seconds; a call that cannot connect or read within that time
            // fails with an IOException, reported through onFailure or thrown from execute.
            client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }
        return client;
    }

    public static OkHttpClient getOkHttpClientWithoutCache(Context c) {
        // newBuilder reuses the base client's pool and dispatcher, so this is cheap per call; a
        // null cache means responses are neither stored nor served from disk.
        return getOkHttpClientWithoutParameter().newBuilder().cache(null).build();
    }

    public static Request getRequest(Context c, String url) {
        return new Request.Builder().url(url).get().build();
    }

    public static Request postRequest(Context c, String url, RequestBody body) {
        return new Request.Builder().url(url).post(body).build();
    }

    public static void showLoading(Context c, String text) {
        // Dismissing first keeps at most one dialog open, so a second showLoading replaces the
        // first instead of leaving one on screen that nothing references any more.
        hideLoading(c);
        // The dialog is indeterminate and not cancelable, so the user cannot close it and it stays
        // until hideLoading runs.
        loading = ProgressDialog.show(c, null, text, true, false);
    }

    public static void hideLoading(Context c) {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // The field is cleared even when the dialog had already gone, so later checks never see a
        // stale dialog.
        loading = null;
    }

    public static void showError(Context c, String title, String message) {
        // The OK button has no listener and only closes the dialog.
        new AlertDialog.Builder(c).setTitle(title).setMessage(message).setPositiveButton(R.string.generell_ok, null).show();
    }

    public static void startProviderSync(Context c, boolean init) {
        Intent intent = new Intent(c, ServiceLoadProvider.class);
        // The flag travels as the INIT extra; this method only starts the service and does not
        // wait for it to finish.
        intent.putExtra("INIT", init);
        c.startService(intent);
    }

    public static void uploadPushToken(Context c) {
        // The stored token comes first, and Firebase is asked only when that one is empty.
        // Firebase can answer null before its registration finishes, and the next check catches
        // that case.
        String token = UserAddress.getPushToken(c);
        if (token.length() <= 0) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        if (token == null || token.length() <= 0) {
            // With no token there is nothing to register, so no request is made.
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("platform", "android");
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
            // Fire and forget: a failure is dropped, and a response is only closed, never
            // examined.
            getOkHttpClientWithoutCache(c).newCall(postRequest(c, c.getString(R.string.api_push_token), body)).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response returns its connection to the pool even though the body
                    // is never read.
                    response.close();
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Loads the details of the cancellation's provider into it and posts EventLoadProviderDetails.
     */
    public static void startProviderDetails(Activity a, final Cancellation cancellation, final boolean fromPick) {
        // Neither callback below hides this dialog.
        showLoading(a, a.getString(R.string.loading_provider_details));
        // The id string is URL-encoded before it is appended, so spaces or slashes in it stay
        // inside one URL part; for example, "a b" becomes "a%20b".
        String url = a.getString(R.string.api_provider_details) + Uri.encode(cancellation.getProviderIdString());
        getOkHttpClientWithoutCache(a).newCall(getRequest(a, url)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callbacks run on an OkHttp background thread, and posting on the EventBus
                // lets each subscriber choose its own thread. The same Cancellation and fromPick
                // travel back unchanged, so the receiver can tell which request is answering.
                EventBus.getDefault().post(new EventLoadProviderDetails(false, e.toString(), cancellation, fromPick));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read once, before the status check, because both branches need
                    // it, and an OkHttp body can be consumed only once.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        String message = response.message();
                        // On an error status the JSON message field wins; if the body is not JSON
                        // or has no message field, the HTTP reason phrase stays. For example, a
                        // 404 whose body is {"message":"unknown provider"} reports "unknown
                        // provider".
                        try {
                            message = new JSONObject(body).optString("message", message);
                        } catch (JSONException ignored) {
                        }
                        EventBus.getDefault().post(new EventLoadProviderDetails(false, message, cancellation, fromPick));
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // Fields missing from the reply fall back to the opt defaults, which are 0 for
                    // the id and an empty string for the text fields.
                    cancellation.setProviderId(json.optInt("id"));
                    cancellation.setProviderIdString(json.optString("id_string"));
                    cancellation.setProviderName(json.optString("name"));
                    cancellation.setProviderAddress(json.optString("address"));
                    // An empty or missing address marks the provider as having none; for example,
                    // "" gives false.
                    cancellation.setProviderHasAddress(json.optString("address").length() > 0);
                    cancellation.setProviderFax(json.optString("fax"));
                    cancellation.setText(json.optString("text"));
                    cancellation.setCancel_contract_sentence(json.optString("cancel_contract_sentence"));
                    // The old fields are cleared first, so loading details twice into the same
                    // Cancellation does not duplicate them.
                    cancellation.getCustomFields().clear();
                    JSONArray fields = json.optJSONArray("custom_fields");
                    // The null check in the loop condition treats a missing custom_fields array as
                    // an empty list of fields.
                    for (int i = 0; fields != null && i < fields.length(); i++) {
                        CustomFields cf = new CustomFields();
                        cf.setVar_name(fields.getJSONObject(i).optString("var_name"));
                        // required arrives as a number, and reads as 0 when it is absent.
                        cf.setRequired(fields.getJSONObject(i).optInt("required"));
                        cf.setName(fields.getJSONObject(i).optString("name"));
                        cancellation.getCustomFields().add(cf);
                    }
                    EventBus.getDefault().post(new EventLoadProviderDetails(true, null, cancellation, fromPick));
                } catch (Exception e) {
                    // Any failure while reading or parsing, including a body that is not JSON, is
                    // posted as a failed event carrying the exception text.
                    EventBus.getDefault().post(new EventLoadProviderDetails(false, e.toString(), cancellation, fromPick));
                }
            }
        });
    }

    /**
     * The document as the server takes it. email and name are left out where null.
     */
    public static JSONObject getCancellationAsJSONObject(Context c, Cancellation cancellation, String email, String name) throws JSONException, IOException {
        JSONObject document = new JSONObject();
        document.put("document_id", cancellation.getDocumentId());
        document.put("provider_id", cancellation.getProviderId());
        document.put("provider_id_string", cancellation.getProviderIdString());
        document.put("provider_name", cancellation.getProviderName());
        document.put("recipient_address", cancellation.getProviderAddress());
        document.put("recipient_fax", cancellation.getProviderFax());
        // The date is formatted by Cancellation.getDateAsString with the generell_sdf pattern.
        document.put("date", cancellation.getDateAsString(c));
        document.put("text", cancellation.getText());

        JSONArray fields = new JSONArray();
        for (CustomFields cf : cancellation.getCustomFields()) {
            // Each field sends its variable name, its label and the user's input, in the order of
            // the Cancellation's list.
            fields.put(new JSONObject().put("var_name", cf.getVar_name()).put("name", cf.getName()).put("input", cf.getInput()));
        }
        document.put("custom_fields", fields);

        // The sender is taken from UserAddress and not from the Cancellation, so it is the user's
        // stored address at the moment this runs.
        document.put("sender", new JSONObject().put("name", UserAddress.getName(c))
                .put("street", UserAddress.getStreet(c)).put("city_zip", UserAddress.getCityZip(c)));

        String image = "";
        // Concatenating with "" turns a null path into the text "null", which names no existing
        // file, so no image is read and the image stays "".
        File file = new File("" + cancellation.getSubscriptionPath());
        if (file.isFile()) {
            // The array is sized from the file's length; readFully throws if the file turns out
            // shorter, and that surfaces as this method's IOException.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            // NO_WRAP keeps the Base64 text on a single line, without the line breaks that the
            // default flag inserts every 76 characters.
            image = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        document.put("signature", new JSONObject().put("type", cancellation.getSubscriptionType())
                .put("input", cancellation.getSubscriptionInput()).put("image", image));

        if (email != null) {
            document.put("email", email);
        }
        if (name != null) {
            document.put("name", name);
        }
        return document;
    }

    /**
     * Loads the payment options into MySingletonClass. Answers an error text, or null.
     */
    public static String getPaymentOptions(Context c) {
        try {
            // Any failure, whether network, HTTP status or JSON, returns its message and leaves
            // the stored list as it was, because the list is stored only after the whole array has
            // parsed.
            JSONArray array = getArray(c, c.getString(R.string.api_payment_options));
            ArrayList<PaymentOption> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                PaymentOption po = new PaymentOption();
                po.setName(json.optString("name"));
                po.setTitle(json.optString("title"));
                po.setPayment_method_id(json.optString("payment_method_id"));
                list.add(po);
            }
            MySingletonClass.getInstance().setPaymentOptionArrayList(list);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Loads the shipping options into MySingletonClass. Answers an error text, or null.
     */
    public static String getShippingOptions(Context c) {
        try {
            JSONArray array = getArray(c, c.getString(R.string.api_shipping_options));
            ArrayList<ShippingOption> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ShippingOption so = new ShippingOption();
                so.setId(json.optString("id"));
                so.setName(json.optString("name"));
                so.setTitle(json.optString("title"));
                so.setDescription(json.optString("description"));
                so.setPricing(json.optString("pricing"));
                so.setPricing_number(json.optString("pricing_number"));
                // Any value other than 1, including a missing one read as 0, makes isMicroPayment
                // false.
                so.setMicro_payment(json.optInt("micro_payment"));
                list.add(so);
            }
            // The new list replaces the stored one as a whole, and only after every entry has
            // parsed.
            MySingletonClass.getInstance().setShippingOptionArrayList(list);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private static JSONArray getArray(Context c, String url) throws IOException, JSONException {
        // execute blocks the calling thread until the reply arrives or a timeout fails the call.
        Response response = getOkHttpClientWithoutCache(c).newCall(getRequest(c, url)).execute();
        if (!response.isSuccessful()) {
            // A non-2xx status becomes an IOException carrying the HTTP reason phrase, which both
            // callers return as their error text.
            throw new IOException(response.message());
        }
        // The body has to be a JSON array at its top level; a top-level object throws a
        // JSONException.
        return new JSONArray(response.body().string());
    }

    /**
     * Uploads a paid order to the statistics.
     */
    public static void analyzeBuy(Context c, String documentId, String paymentMethod, String amount, String paymentId) {
        // Unlike Analytics.analyzeBuyError, this uses MODE_UPLOAD_ORDER and sends no shipping or
        // error extras.
        Intent intent = new Intent(c, ServiceAnalytics.class);
        intent.putExtra("MODE", ServiceAnalytics.MODE_UPLOAD_ORDER);
        intent.putExtra("DOCUMENT_ID", documentId);
        intent.putExtra("PAYMENT_METHOD", paymentMethod);
        intent.putExtra("AMOUNT", amount);
        intent.putExtra("PAYMENT_ID", paymentId);
        c.startService(intent);
    }
}
