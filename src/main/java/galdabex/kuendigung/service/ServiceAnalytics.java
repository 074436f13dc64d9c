/*
 * Sends analytics to a stats server from a background IntentService, choosing by the MODE extra
 * between an order upload, an install-tracking request and a purchase-error upload. trackInstall
 * is the static entry called from UserAddress.setUtmSource. It starts the service only while the
 * TRACK_INSTALL preference is true, and a successful reply clears that flag, so the install is
 * reported once. The order and error uploads post form data with blocking calls on the worker
 * thread. Install tracking enqueues its request and handles the reply on OkHttp's callback thread.
 */
package galdabex.kuendigung.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import galdabex.kuendigung.R;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.UserAddress;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServiceAnalytics extends IntentService {

    public static int MODE_UPLOAD_ORDER = 0;
    public static int MODE_TRACK_INSTALL = 1;
    public static int MODE_UPLOAD_BUY_ERROR = 2;

    /**
     * Overwritten from each intent; IntentService handles intents one at a time on its worker
     * thread, so only one value is in use at a time.
     */
    private int mode = MODE_UPLOAD_ORDER;


    public ServiceAnalytics() {
        super("LoadData");
    }

    public static void trackInstall(Context c, String campaignName){
        // Once an install has been tracked successfully, no service is started at all.
        if(!UserAddress.canTrackInstall(c)) return;
        Intent intent = new Intent(c, ServiceAnalytics.class);
        intent.putExtra("MODE", MODE_TRACK_INSTALL);
        intent.putExtra("CAMPAIGN", campaignName);
        c.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without MODE is treated as an order upload.
        mode = intent.getIntExtra("MODE", MODE_UPLOAD_ORDER);
        // When Api.isDev reports a dev build, order uploads are skipped; install tracking and
        // error uploads still go out.
        if(Api.isDev(this) && mode == MODE_UPLOAD_ORDER) return;
        if(mode == MODE_UPLOAD_ORDER){
            uploadOrder(intent.getExtras().getString("DOCUMENT_ID", ""), intent.getExtras().getString("PAYMENT_METHOD", ""), intent.getExtras().getString("AMOUNT",""),
                    intent.getExtras().getString("PAYMENT_ID", "") );
        }
        else if(mode == MODE_TRACK_INSTALL){
            // CAMPAIGN has no default here, so a missing extra reaches trackInstall as null.
            trackInstall(intent.getExtras().getString("CAMPAIGN"));
        }else if(mode == MODE_UPLOAD_BUY_ERROR){
            uploadError(intent.getExtras().getString("DOCUMENT_ID", ""), intent.getExtras().getString("PAYMENT_METHOD", ""), intent.getExtras().getString("AMOUNT",""),
                        intent.getExtras().getString("PAYMENT_ID", ""), intent.getExtras().getString("SHIPPING", ""), intent.getExtras().getString("ERROR", ""));
        }
    }

    private void uploadOrder(String document_id, String payment_method, String amount, String payment_id){
        try {
            // ANDROID_ID identifies the device in the form, and the null checks below give every
            // field a string value.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if(payment_id==null) payment_id = "";
            if(amount==null) amount = "";
            if(document_id==null) document_id="";
            if(payment_method==null) payment_method="";
            if(deviceId==null) deviceId="";

            OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
            HttpUrl url = HttpUrl.parse("http://stats.contracts.example/script/order.php");
            // The builder adds nothing, so the URL that is posted is the parsed one, unchanged.
            HttpUrl.Builder builder = url.newBuilder();
            RequestBody body = new FormBody.Builder()
                    .add("DEVICEID", deviceId)
                    .add("PAYMENT_METHOD", payment_method)
                    .add("AMOUNT", amount)
                    .add("DOCUMENT_ID", document_id)
                    .add("PAYMENT_ID", payment_id)
                    .build();
            Request request = Api.postRequest(this, builder.build().toString(), body);
            // A blocking call is fine here because onHandleIntent runs off the main thread.
            // Closing the response frees the connection, and the catch below ends a failed upload
            // quietly.
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                //INFO: success
            }
            response.close();
        }catch (Exception e){

        }
    }
    /**
     * Same flow as uploadOrder but against the error script, with SHIPPING and ERROR added; those
     * two come from extras that default to empty strings.
     */
    private void uploadError(String document_id, String payment_method, String amount, String payment_id, String shipping, String error){
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if(payment_id==null) payment_id = "";
            if(amount==null) amount = "";
            if(document_id==null) document_id="";
            if(payment_method==null) payment_method="";
            if(deviceId==null) deviceId="";

            OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
            HttpUrl url = HttpUrl.parse("http://stats.contracts.example/script/orderError.php");
            HttpUrl.Builder builder = url.newBuilder();
            RequestBody body = new FormBody.Builder()
                    .add("DEVICEID", deviceId)
                    .add("PAYMENT_METHOD", payment_method)
                    .add("AMOUNT", amount)
                    .add("DOCUMENT_ID", document_id)
                    .add("PAYMENT_ID", payment_id)
                    .add("SHIPPING", shipping)
                    .add("ERROR", error)
                    .build();
            Request request = Api.postRequest(this, builder.build().toString(), body);
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                //INFO: success
            }
            response.close();
        }catch (Exception e){

        }
    }

    /**
     * Fills the three placeholders of the Api.getTrackInstall template: !!utms!! with the stored
     * source, !!utmm!! with the utm_medium resource and !!utmc!! with the campaign.
     */
    private void trackInstall(String campaignName){
        OkHttpClient client = Api.getOkHttpClientWithoutCache(this);
        Request request = Api.getRequest(this, HttpUrl.parse(Api.getTrackInstall(this)
                .replaceAll("!!utms!!", UserAddress.getUtmSource(this))
                .replaceAll("!!utmm!!", getString(R.string.utm_medium))
                .replaceAll("!!utmc!!", campaignName)).newBuilder().build().toString());
        // The request is enqueued, so onHandleIntent returns without waiting and the callbacks run
        // on an OkHttp thread; a failure does nothing and leaves TRACK_INSTALL set.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String body = response.body().string();
                    // Only a successful reply clears TRACK_INSTALL, after which trackInstall calls
                    // return early.
                    UserAddress.setCanTrackInstall(ServiceAnalytics.this);
                }
                response.close();
            }
        });

    }

}
