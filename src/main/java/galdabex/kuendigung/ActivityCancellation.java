/*
 * Runs a multi-step cancellation-letter flow inside one fragment container: details, then a
 * server-rendered preview, then payment, then a thank-you screen. Each step is loaded by an
 * AsyncTask that does its network call in the background and returns either null or an error text,
 * which onPostExecute shows or turns into the next fragment via replaceFragment. Payment can go
 * through Play in-app billing, a Stripe card token, PayPal or a coupon. The first three store the
 * chosen shipping option, payment option and document id in shared fields, because their results
 * arrive later in callbacks. Each then ends in confirmPayment, which posts to the server and shows
 * the thank-you fragment. A back-stack listener keeps the toolbar title and the readyForFinish
 * flag in step with the fragment on top.
 */
package galdabex.kuendigung;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import galdabex.kuendigung.analytics.Analytics;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.bus.EventCloseAfterCancellation;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.PaymentOption;
import galdabex.kuendigung.object.ShippingOption;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.MySingletonClass;
import galdabex.kuendigung.utils.Utils;

import com.android.vending.billing.IInAppBillingService;
import com.balysv.materialripple.MaterialRippleLayout;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.view.CardForm;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ActivityCancellation extends AppCompatActivity {
    private LinearLayout content;
    private Cancellation cancellation;
    private Toolbar toolbar;
    /**
     * Built once per activity and shown again on later Stripe payments; startStripePayment reuses
     * it only if its context is this activity instance.
     */
    public Dialog stripeDialog;
    /**
     * Proxy to the billing service, set in onServiceConnected and reset to null on disconnect. It
     * is null until the asynchronous bind completes, which startInappPurchase and consumeProduct
     * depend on.
     */
    private IInAppBillingService mService;
    /**
     * Holds the return value of bindService, so onDestroy only unbinds a connection that was
     * actually requested; unbinding one that was never bound throws IllegalArgumentException.
     */
    private boolean billingBound;

    /**
     * The selection for the payment in progress, written by each start*Payment method and read
     * later by the Stripe token callback, the PayPal and in-app branches of onActivityResult,
     * consumeProduct, and confirmPayment's error analytics.
     */
    private ShippingOption actualShippingOption;
    private PaymentOption actualPaymentOption;
    private String actualDocumentId;

    /**
     * References kept so that activity-level callbacks can reach the fragments, for example
     * drawAdvertismentPayment and loadSignature/loadUser; each may be null if that step was never
     * reached.
     */
    private FragmentCancellationPayment fragmentCancellationPayment;
    private FragmentCancellationPreview fragmentCancellationPreview;
    private FragmentCancellationDetails fragmentCancellationDetails;
    private FragmentCancellationThankyou fragmentCancellationThankyou;
    /**
     * True only while the thank-you fragment is on top; updateTitleAndDrawer sets it and
     * onBackPressed uses it to close the whole flow instead of stepping back.
     */
    private Boolean readyForFinish = false;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancellation);

        // Get objects from last activity
        cancellation = (Cancellation) getIntent().getSerializableExtra("CANCELLATION");

        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.cancellation_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Content
        content = findViewById(R.id.content);

        // Fires after every back-stack change, including pops from the back button. The fragment
        // now in the container decides the title; the listener skips an empty container.
        this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.cancellation_container);
            if (fragment != null) {
                updateTitleAndDrawer(fragment);
            }
            }
        });

        // Setup in app billing
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later. BIND_AUTO_CREATE starts the service if it is not running.
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Show 1st Fragment
        fragmentCancellationDetails = FragmentCancellationDetails.newInstance(cancellation);
        // Going through replaceFragment puts the details step on the back stack as its single
        // entry, which is what onBackPressed's count-of-one check relies on.
        replaceFragment(fragmentCancellationDetails);
    }

    public void startInappPurchase(ShippingOption so, PaymentOption po, String documentId) {
        // mService is still null if the bind has not connected yet or the service disconnected, so
        // a fast tap right after onCreate ends here with an error instead of a purchase.
        if (!Utils.isIabServiceAvailable(this) || mService == null) {
            Api.showError(this, getString(R.string.generell_error), getString(R.string.cancellation_payment_error_no_playservice));
            return;
        }

        // Stored before the purchase flow starts because the result comes back in onActivityResult
        // and consumeProduct, where these values are needed for confirmation and analytics.
        actualShippingOption = so;
        actualPaymentOption = po;
        actualDocumentId = documentId;

        try {
            // Billing API version 3 is requested with the shipping option's SKU, hyphens turned
            // into underscores (a SKU "a-b" becomes "a_b"), for a managed "inapp" product. The
            // document id is passed as the developer payload. A null bundle or missing BUY_INTENT
            // raises a NullPointerException that the catch below turns into an error dialog.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    actualShippingOption.getSkuId(this).replaceAll("-", "_"), "inapp", documentId);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code 1001 is the one matched by the in-app branch of onActivityResult; the
            // three zeros are the fill-in intent flag mask, flag values and extra flags.
            startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (Exception e) {
            Api.showError(this, getString(R.string.generell_error), e.getLocalizedMessage());
        }
    }

    public void startStripePayment(ShippingOption so, PaymentOption po, String documentId) {
        // Updated on every call, including when the existing dialog is reused, so a later token is
        // confirmed with the latest shipping and payment choice.
        actualShippingOption = so;
        actualPaymentOption = po;
        actualDocumentId = documentId;

        // The dialog's listeners capture the cardForm of the dialog they were built with, so reuse
        // keeps whatever the user typed last time.
        if (stripeDialog != null && stripeDialog.getContext() == this) {
            stripeDialog.show();
        } else {
            stripeDialog = new Dialog(this);
            stripeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            stripeDialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_stripe, null);
            final CardForm cardForm = view.findViewById(R.id.dialog_stripe_card_form);
            TextView ok = view.findViewById(R.id.dialog_stripe_ok);
            TextView cancel = view.findViewById(R.id.dialog_stripe_cancel);

            // Card number, expiry and CVV must be filled in; postal code and mobile number are not
            // asked for, so isValid() checks only the first three.
            cardForm.cardRequired(true)
                    .expirationRequired(true)
                    .cvvRequired(true)
                    .postalCodeRequired(false)
                    .mobileNumberRequired(false)
                    .actionLabel("Purchase")
                    .setup(this);

            // Submitting from the keyboard action follows the same path as the OK button below:
            // validate, hide the keyboard, start tokenising, close the dialog.
            cardForm.setOnCardFormSubmitListener(new OnCardFormSubmitListener() {
                @Override
                public void onCardFormSubmit() {
                    if (!cardForm.isValid()) {
                        Utils.showSnack(ActivityCancellation.this, toolbar, R.string.stripe_card_invalid);
                    } else {
                        try {
                            Utils.hideKeyboard(ActivityCancellation.this, cardForm);
                            // Integer.parseInt throws NumberFormatException on an empty or
                            // non-numeric month or year, which is reported as an invalid card and
                            // leaves the dialog open.
                            doStripePayment(cardForm.getCardNumber(), Integer.parseInt(cardForm.getExpirationMonth()), Integer.parseInt(cardForm.getExpirationYear()), cardForm.getCvv());
                            stripeDialog.cancel();
                        } catch (Exception e) {
                            Utils.showSnack(ActivityCancellation.this, toolbar, R.string.stripe_card_invalid);
                        }
                    }
                }
            });

            MaterialRippleLayout.on(ok)
                    .rippleDelayClick(false)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();

            MaterialRippleLayout.on(cancel)
                    .rippleDelayClick(false)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent))
                    .rippleAlpha(0.2f)
                    .rippleDuration(150)
                    .create();

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(ActivityCancellation.this, cardForm);
                    stripeDialog.cancel();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!cardForm.isValid()) {
                        Utils.showSnack(ActivityCancellation.this, toolbar, R.string.stripe_card_invalid);
                    } else {
                        try {
                            Utils.hideKeyboard(ActivityCancellation.this, cardForm);
                            doStripePayment(cardForm.getCardNumber(), Integer.parseInt(cardForm.getExpirationMonth()), Integer.parseInt(cardForm.getExpirationYear()), cardForm.getCvv());
                            stripeDialog.cancel();
                        } catch (Exception e) {
                            Utils.showSnack(ActivityCancellation.this, toolbar, R.string.stripe_card_invalid);
                        }
                    }
                }
            });

            stripeDialog.setContentView(view);
            stripeDialog.show();

            // The width and height are applied after show() so they override the window attributes
            // set when the dialog is displayed, stretching the dialog across the screen width.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = stripeDialog.getWindow();
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

    }

    /**
     * Turns the card into a Stripe token using the publishable key from Api. Only the token id,
     * not the card data, goes on to the app's server through confirmPayment.
     */
    private void doStripePayment(final String cardNumber, final int month, final int year, final String cvc) {
        Card card = new Card(cardNumber, month, year, cvc);

        String publish = Api.getStripePublish(this);
        final Stripe stripe = new Stripe();

        // The loading indicator stays up until the Stripe callback arrives; both onSuccess and
        // onError hide it before doing anything else.
        Api.showLoading(this, getString(R.string.cancellation_payment_validate));
        stripe.createToken(card, publish, new TokenCallback() {
            public void onSuccess(Token token) {
                Api.hideLoading(ActivityCancellation.this);
                // isInApp false routes the token into confirmPayment's stripeToken field, so the
                // request carries stripe_token and goes to the Stripe confirm URL.
                new confirmPayment(Api.getStripeConfirm(ActivityCancellation.this), actualShippingOption, actualPaymentOption, actualDocumentId, token.getId(),false).execute();
            }
            public void onError(Exception error) {
                Api.hideLoading(ActivityCancellation.this);
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), error.getLocalizedMessage());
            }
        });
    }

    public void startPaypalPayment(PayPalConfiguration paypalConfiguration, ShippingOption so, PaymentOption po, String documentId) {
        actualShippingOption = so;
        actualPaymentOption = po;
        actualDocumentId = documentId;

        //Creating paypalPayment.
        String amount = so.getPricing_number();
        // The amount string is parsed as a BigDecimal, so a value such as "4.90" keeps its exact
        // cents. A non-numeric value throws NumberFormatException here. Currency is fixed to EUR,
        // and the item label is the long app name plus the shipping option title.
        PayPalPayment paypalPayment = new PayPalPayment(new BigDecimal(amount), "EUR", getString(R.string.app_name_long) + " " + so.getTitle(), PayPalPayment.PAYMENT_INTENT_SALE);

        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfiguration);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, paypalPayment);
        // The PayPal result returns to onActivityResult under REQ_CODE_PAYPAL_PAYMENT, where the
        // confirmation is read and sent on to confirmPayment.
        startActivityForResult(intent, FragmentCancellationPayment.REQ_CODE_PAYPAL_PAYMENT);
    }

    public void payWithComputerBild(String documentId, ShippingOption so, String coupon) {
        // A new task object is created on each call because an AsyncTask instance can only be
        // executed once; the same holds for the wrappers below.
        new payWithComputerBild(documentId, so, coupon).execute();
    }

    public void payWithCoupon(String documentId, ShippingOption so, String coupon, Boolean checkCoupon) {
        new payWithCoupon(documentId, so, coupon, checkCoupon).execute();
    }

    public void showPayment(Cancellation cancellation, View clickView) {
        new loadPayment(cancellation, clickView).execute();
    }

    public void showPreview(Cancellation cancellation, View clickView) {
        new loadPreview(cancellation, clickView).execute();
    }

    public void loadPayWithAdvertisement() {
        new payWithAdvertisment().execute();
    }

    /**
     * Prepares the payment step. It posts the cancellation, with the user's email and name, to the
     * payment endpoint. Once that succeeds it makes sure the payment and shipping option lists are
     * cached before the payment fragment is created.
     */
    private class loadPayment extends AsyncTask<Void, Integer, String> {
        private Cancellation cancellation;
        private View clickView;

        public loadPayment(Cancellation cancellation, View clickView) {
            this.cancellation = cancellation;
            this.clickView = clickView;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the clicked view stops a second tap from starting a parallel request;
            // onPostExecute enables it again whatever the outcome.
            clickView.setEnabled(false);
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_payment_loading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutCache(ActivityCancellation.this);
                HttpUrl.Builder urlBuilder = HttpUrl.parse(Api.getPayment(ActivityCancellation.this)).newBuilder();

                JSONObject out = new JSONObject();
                JSONObject document = new JSONObject();
                // The cancellation is nested under a "document" key in this object, which is the
                // one sent as the request body.
                document.put("document", Api.getCancellationAsJSONObject(
                        ActivityCancellation.this, cancellation, UserAddress.getEmail(ActivityCancellation.this)
                        , UserAddress.getName(ActivityCancellation.this)));
                out.put("document", document);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, document.toString());
                Request request = Api.postRequest(ActivityCancellation.this, urlBuilder.build().toString(), body);
                Response response = client.newCall(request).execute();

                // On an HTTP failure the status reason phrase, such as "Not Found", becomes the
                // error text shown to the user.
                if (!response.isSuccessful()) {
                    response.close();
                    return response.message();
                } else {
                    String jsonData = response.body().string();
                    // Each option list is loaded only when it is missing or empty, so after the
                    // first successful load both fetches are skipped. The Api loaders return null
                    // on success or an error text, which ends the task early.
                    if ((MySingletonClass.getInstance().getPaymentOptionArrayList() == null) || (MySingletonClass.getInstance().getPaymentOptionArrayList().size() <= 0)) {
                        String error_1 = Api.getPaymentOptions(ActivityCancellation.this);
                        if (error_1 != null) {
                            return error_1;
                        }
                    }
                    if ((MySingletonClass.getInstance().getShippingOptionArrayList() == null) || (MySingletonClass.getInstance().getShippingOptionArrayList().size() <= 0)) {
                        String error_2 = Api.getShippingOptions(ActivityCancellation.this);
                        if (error_2 != null) {
                            return error_2;
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                // Any exception, including JSON and I/O failures, becomes an error string, so the
                // UI thread always gets either null or something to show.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            clickView.setEnabled(true);

            if (error != null) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error_network), error);
            } else {
                // Reached only when every request above succeeded; a new payment fragment is
                // created each time and handed to replaceFragment.
                fragmentCancellationPayment = FragmentCancellationPayment.newInstance(cancellation);
                replaceFragment(fragmentCancellationPayment);
            }
        }
    }

    private class loadPreview extends AsyncTask<Void, Integer, String> {
        private Cancellation cancellation;
        private View clickView;

        public loadPreview(Cancellation cancellation, View clickView) {
            this.cancellation = cancellation;
            this.clickView = clickView;
        }

        @Override
        protected void onPreExecute() {
            clickView.setEnabled(false);
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_preview_loading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutCache(ActivityCancellation.this);
                // The create URL is a template whose !!utms!!, !!utmm!!, and !!utmc!! placeholders
                // are replaced with the stored UTM source, the utm_medium resource and the
                // provider id string. The exclamation marks have no special regex meaning, so
                // replaceAll matches them literally.
                String urlString = Api.getCreate(ActivityCancellation.this).replaceAll("!!utms!!", UserAddress.getUtmSource(ActivityCancellation.this)).replaceAll("!!utmm!!", getString(R.string.utm_medium)).replaceAll("!!utmc!!", cancellation.getProviderIdString());
                HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
                JSONObject out = new JSONObject();
                // The preview request sends the cancellation without email or name, both passed as
                // null, unlike the payment step.
                JSONObject document = Api.getCancellationAsJSONObject(ActivityCancellation.this, cancellation, null, null);
                out.put("document", document);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, out.toString());
                Request request = Api.postRequest(ActivityCancellation.this, urlBuilder.build().toString(), body);
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    return response.message();
                } else {
                    String jsonData = response.body().string();
                    JSONObject json = new JSONObject(jsonData);

                    // An HTTP success can still be a logical failure: success false returns the
                    // server's "reason", which is an empty string if the key is missing and still
                    // counts as an error.
                    if (!json.optBoolean("success")) {
                        return json.optString("reason");
                    } else {
                        // The returned document id is stored on the cancellation and used to build
                        // the preview image URL by appending it to the created-image base; with id
                        // 42 the path becomes that base followed by 42.
                        cancellation.setDocumentId(json.optString("document_id"));
                        HttpUrl.Builder urlBuilderPreview = HttpUrl.parse(Api.getCreatedDocumentImage(ActivityCancellation.this) + cancellation.getDocumentId()).newBuilder();
                        cancellation.setDocumentPath(urlBuilderPreview.build().toString());
                    }
                }
                return null;
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            clickView.setEnabled(true);

            if (error != null) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error_network), error);
            } else {
                fragmentCancellationPreview = FragmentCancellationPreview.newInstance(cancellation);
                replaceFragment(fragmentCancellationPreview);
                // The creation event is logged only after the preview fragment has been requested,
                // so failed previews produce no analytics event.
                Analytics.getInstance(ActivityCancellation.this).analyzeCancellationCreated(cancellation.getDocumentId(), cancellation.getProviderId() + "", cancellation.getProviderName());
            }
        }
    }

    /**
     * Redeems a coupon for the current document and shipping method on the server. On success the
     * flow skips all paid confirmation and goes straight to the thank-you step.
     */
    private class payWithCoupon extends AsyncTask<Void, Integer, String> {
        private String documentId;
        private String coupon;
        private ShippingOption so;
        private Boolean checkCoupon;

        public payWithCoupon(String documentId, ShippingOption so, String coupon, Boolean checkCoupon) {
            this.documentId = documentId;
            this.coupon = coupon;
            this.so = so;
            this.checkCoupon = checkCoupon;
        }

        @Override
        protected void onPreExecute() {
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_coupon_loading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutCache(ActivityCancellation.this);
                HttpUrl.Builder urlBuilder = HttpUrl.parse(Api.getUseCoupon(ActivityCancellation.this)).newBuilder();

                JSONObject out = new JSONObject();
                JSONObject document = new JSONObject();
                document.put("document_id", "" + documentId);
                document.put("code", coupon);
                document.put("shipping_method", so.getId());
                out.put("document", document);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, document.toString());
                Request request = Api.postRequest(ActivityCancellation.this, urlBuilder.build().toString(), body);
                Response response = client.newCall(request).execute();

                // For error statuses the body is tried as JSON first, so the server's "message" is
                // preferred. If the body is missing or not JSON, the HTTP reason phrase is used
                // instead.
                if (!response.isSuccessful()) {
                    String jsonData = response.body().string();
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        return json.optString("message", response.message());
                    } catch (Exception e) {
                        return response.message();
                    }
                } else {
                    String jsonData = response.body().string();
                    JSONObject json = new JSONObject(jsonData);
                    // Success requires both a 2xx status and a "status" field equal to "success"
                    // ignoring case; anything else returns the server message.
                    if (json.optString("status").equalsIgnoreCase("success")) {
                        return null;
                    } else {
                        return json.optString("message");
                    }
                }
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            if (error != null) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), error);
            } else {
                // checkCoupon is false when called from payWithComputerBild, so only codes the
                // user redeemed directly are stored as used.
                if (checkCoupon)
                    UserAddress.setCouponUsed(ActivityCancellation.this, coupon);
                // Recorded as a purchase with amount "0" and a payment name of "coupon_" plus the
                // code, e.g. "coupon_SPRING" for code SPRING.
                Api.analyzeBuy(ActivityCancellation.this, documentId, "coupon_" + coupon, "0", "");
                Analytics.getInstance(ActivityCancellation.this).analyzeCoupon(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), so);
                fragmentCancellationThankyou = FragmentCancellationThankyou.newInstance();
                replaceFragment(fragmentCancellationThankyou);
            }
        }
    }

    private class payWithComputerBild extends AsyncTask<Void, Integer, String> {
        private String documentId;
        private String coupon;
        private ShippingOption so;

        public payWithComputerBild(String documentId, ShippingOption so, String coupon) {
            this.documentId = documentId;
            this.coupon = coupon;
            this.so = so;
        }

        @Override
        protected void onPreExecute() {
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_coupon_loading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutParameter();
                // The entered code is appended directly to the check URL and sent as a GET request
                // through a client from getOkHttpClientWithoutParameter, which is not the no-cache
                // client the other tasks use.
                HttpUrl.Builder urlBuilder = HttpUrl.parse(Api.getCheckCbCoupon(ActivityCancellation.this) + coupon).newBuilder();

                Request request = Api.getRequest(ActivityCancellation.this, urlBuilder.build().toString());
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    return response.message();
                } else {
                    String jsonData = response.body().string();
                    // The body must be exactly the text "valid", ignoring case; any other body
                    // yields a fixed message telling the user the code is invalid.
                    if (jsonData.equalsIgnoreCase("valid")) {
                        return null;
                    } else {
                        return "Du hast einen ung\u00fcltigen Code eingegeben.";
                    }
                }
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            if (error != null) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), error);
            } else {
                // After the check passes, redemption goes through payWithCoupon with a fixed code
                // rather than the user's, and with checkCoupon false so the user's code is not
                // stored as used.
                payWithCoupon(documentId, so, "computerbildNF3Rmj3", false);
            }
        }
    }

    /**
     * Asks the server whether PDF download is enabled. Only a yes changes the UI, by letting the
     * payment fragment add its advertisement-based payment option. It shows no loading indicator,
     * and every failure is silent.
     */
    private class payWithAdvertisment extends AsyncTask<Void, Integer, String> {
        public payWithAdvertisment() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutParameter();
                HttpUrl.Builder urlBuilder = HttpUrl.parse(Api.getSendDownloadForSpot(ActivityCancellation.this)).newBuilder();

                Request request = Api.getRequest(ActivityCancellation.this, urlBuilder.build().toString());
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    return response.message();
                } else {
                    String jsonData = response.body().string();
                    JSONObject json = new JSONObject(jsonData);

                    // optInt yields 0 when the key is missing or not a number, so only an explicit
                    // 1 enables the option; every other outcome returns a non-null value that
                    // onPostExecute ignores.
                    int pdf_download_enabled = json.optInt("pdf_download_enabled");
                    if (pdf_download_enabled == 1) {
                        return null;
                    } else {
                        return "abc";
                    }
                }
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                // The payment fragment may not exist yet if this result arrives before the payment
                // step was shown, in which case nothing happens.
                if (fragmentCancellationPayment != null)
                    fragmentCancellationPayment.drawAdvertismentPayment();
            }
        }
    }

    /**
     * Final server confirmation shared by the Stripe, PayPal and in-app paths. The constructor
     * chosen decides which transaction field is filled, and only non-null fields are added to the
     * request. The url is compared in onPostExecute to choose the error title.
     */
    private class confirmPayment extends AsyncTask<Void, Integer, String> {
        private String url;
        private ShippingOption so;
        private PaymentOption po;
        private String documentId;
        private String paypalTransactionId;
        private JSONObject paypalTransactionResponse;
        private String stripeToken;
        private String googleInAppId;

        public confirmPayment(String url, ShippingOption so, PaymentOption po, String documentId) {
            this.url = url;
            this.so = so;
            this.po = po;
            this.documentId = documentId;

        }

        /**
         * One constructor serves both token kinds: isInApp true stores the value as the in-app
         * transaction id, false stores it as the Stripe token, so exactly one of the two is set.
         */
        public confirmPayment(String url, ShippingOption so, PaymentOption po, String documentId, String token, boolean isInApp) {
            this.url = url;
            this.so = so;
            this.po = po;
            this.documentId = documentId;
            if (isInApp) {
                this.googleInAppId = token;
            } else {
                this.stripeToken = token;
            }

        }

        /**
         * The PayPal variant keeps both the transaction id and the full response object, which is
         * embedded as a nested JSON object rather than a string.
         */
        public confirmPayment(String url, ShippingOption so, PaymentOption po, String documentId, String paypalTransactionId, JSONObject paypalTransactionResponse) {
            this.url = url;
            this.so = so;
            this.po = po;
            this.documentId = documentId;
            this.paypalTransactionId = paypalTransactionId;
            this.paypalTransactionResponse = paypalTransactionResponse;
        }

        @Override
        protected void onPreExecute() {
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_payment_submit));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                OkHttpClient client = Api.getOkHttpClientWithoutCache(ActivityCancellation.this);
                HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

                JSONObject out = new JSONObject();
                JSONObject document = new JSONObject();
                // Values are prefixed with "" so they are stored as strings; a null getter result
                // becomes the text "null" instead of removing the key.
                document.put("document_id", "" + documentId);
                document.put("payment_method", "" + po.getPayment_method_id());
                document.put("payment_amount", "" + so.getPricing_number());
                document.put("shipping_method", "" + so.getId());
                document.put("android_inapp_purchase", "1");

                // Only the fields of the provider actually used are present, because the other
                // transaction fields stay null from the constructor.
                if (paypalTransactionId != null)
                    document.put("paypal_transaction_id", "" + paypalTransactionId);
                if (paypalTransactionResponse != null)
                    document.put("paypal_transaction_result", paypalTransactionResponse);
                if (stripeToken != null)
                    document.put("stripe_token", "" + stripeToken);
                if (googleInAppId != null)
                    document.put("inapp_transaction_id", googleInAppId);
                out.put("document", document);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, document.toString());
                Request request = Api.postRequest(ActivityCancellation.this, urlBuilder.build().toString(), body);
                Response response = client.newCall(request).execute();

                // On failure the JSON "message" is returned, which is an empty string if the key
                // is absent. A body that is not JSON falls back to the HTTP reason phrase.
                if (!response.isSuccessful()) {
                    try {
                        String jsonData = response.body().string();
                        JSONObject json = new JSONObject(jsonData);
                        return json.optString("message");
                    } catch (Exception e) {
                        return response.message();
                    }
                }
                // On success the body is never read, so the response is closed explicitly to
                // release the connection.
                response.close();
                return null;
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            // The id reported to analytics is the in-app id if present, otherwise the Stripe
            // token; for PayPal both are null.
            String checkId = googleInAppId != null ? googleInAppId : stripeToken;
            if (error != null) {
                // Stripe failures get a payment-specific title; every other confirm URL is treated
                // as a network error.
                if (url.equals(Api.getStripeConfirm(ActivityCancellation.this)))
                    Api.showError(ActivityCancellation.this, getString(R.string.generell_error_payment_stripe), error);
                else
                    Api.showError(ActivityCancellation.this, getString(R.string.generell_error_network), error);
                // The error analytics read the activity's shared selection fields rather than this
                // task's own; the empty catch keeps a missing value from crashing the error path.
                try {
                    Analytics.getInstance(ActivityCancellation.this).analyzeBuyError(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), actualShippingOption.getPricing_number(), actualShippingOption.getName(), actualPaymentOption.getName(),
                            checkId, actualDocumentId, error);
                } catch (Exception e) {

                }
            } else {
                // Success is reported both to the app server through Api.analyzeBuy and to the
                // analytics wrapper before the thank-you fragment replaces the payment step.
                Api.analyzeBuy(ActivityCancellation.this, documentId, po.getName(), so.getPricing_number(), checkId);
                Analytics.getInstance(ActivityCancellation.this).analyzeBuy(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), so);
                fragmentCancellationThankyou = FragmentCancellationThankyou.newInstance();
                replaceFragment(fragmentCancellationThankyou);
            }
        }
    }

    /**
     * Consumes a completed Play purchase using the purchase data returned to onActivityResult, so
     * the same product can be bought again. It then confirms the order with the server as an
     * in-app payment.
     */
    private class consumeProduct extends AsyncTask<Void, Integer, String> {
        String joString;
        String buyId;
        String token;
        int purchaseState;
        int consumeResponse;

        public consumeProduct(String joString) {
            this.joString = joString;
        }

        @Override
        protected void onPreExecute() {
            Api.showLoading(ActivityCancellation.this, getString(R.string.cancellation_inapp_loading));
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Reset first so that, if parsing throws, the error analytics in onPostExecute see
                // empty strings rather than values left over from an earlier run.
                buyId = "";
                token = "";
                JSONObject jo = new JSONObject(joString);
                buyId = jo.optString("orderId");
                token = jo.optString("purchaseToken");
                purchaseState = jo.optInt("purchaseState");
                // Runs on the background thread because consumePurchase is a blocking IPC call. If
                // mService is null at this point, the NullPointerException is caught and reported
                // as an error.
                consumeResponse = mService.consumePurchase(3, getPackageName(), token);

                // Both values must be 0. Otherwise the error text joins them, e.g. a purchase
                // state of 0 with consume response 8 gives "purchaseState: 0 | consumeResponse:
                // 8".
                if (purchaseState != 0 || consumeResponse != 0)
                    return "purchaseState: " + purchaseState + " | consumeResponse: " + consumeResponse;
                else
                    return null;
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Api.hideLoading(ActivityCancellation.this);
            if (error != null) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), error);
                try {
                    Analytics.getInstance(ActivityCancellation.this).analyzeBuyError(Currency.getInstance(Locale.getDefault()).getCurrencyCode(), actualShippingOption.getPricing_number(), actualShippingOption.getName(), actualPaymentOption.getName(),
                            token, actualDocumentId, error);
                } catch (Exception e) {

                }
            } else {
                // Confirmation uses the in-app confirm URL and the order id with isInApp true;
                // consumption has already happened by this point, whatever the server replies.
                new confirmPayment(Api.getInAppConfirm(ActivityCancellation.this), actualShippingOption, actualPaymentOption, actualDocumentId, buyId,true).execute();
            }
        }

    }

    /**
     * Shows a step fragment while keeping one back-stack entry per fragment class, named by its
     * class name. If an entry for that class exists, it is popped back to and stays on top. The
     * instance passed in is then discarded, and every later step is removed from the stack.
     * Otherwise the new fragment replaces the container content, unless a fragment with that tag
     * is already present.
     */
    private void replaceFragment(Fragment fragment) {
        // Tasks can finish after the activity started finishing, and committing a transaction then
        // would be pointless or fail.
        if (isFinishing()) {
            return;
        }

        try {
            String backStateName = fragment.getClass().getName();

            FragmentManager manager = getSupportFragmentManager();

            // With flags 0 the named entry itself is kept, so going from payment back to details
            // with a stack of details, preview, payment leaves only details on the stack.
            if (!manager.popBackStackImmediate(backStateName, 0)) {
                Fragment fragmentOld = manager.findFragmentByTag(backStateName);
                if (fragmentOld == null) {
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.replace(R.id.cancellation_container, fragment, backStateName);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.addToBackStack(backStateName);
                    // commitAllowingStateLoss lets an AsyncTask that finishes after
                    // onSaveInstanceState still switch the step without an IllegalStateException,
                    // at the cost of that transaction possibly not being restored.
                    ft.commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            Api.showError(this, getString(R.string.generell_error), e.toString());
        }
    }

    private void updateTitleAndDrawer(Fragment fragment) {
        // Cleared first so that leaving the thank-you step by any back-stack change makes back
        // navigation step back normally again.
        readyForFinish = false;

        if (fragment instanceof FragmentCancellationDetails) {
            getSupportActionBar().setTitle(getString(R.string.cancellation_title));
        } else if (fragment instanceof FragmentCancellationPreview) {
            getSupportActionBar().setTitle(getString(R.string.cancellation_preview_title));
        } else if (fragment instanceof FragmentCancellationPayment) {
            getSupportActionBar().setTitle(getString(R.string.cancellation_payment_title));
        } else if (fragment instanceof FragmentCancellationThankyou) {
            getSupportActionBar().setTitle(getString(R.string.cancellation_finish_title));
            readyForFinish = true;
        }
    }


    public void uploadSignature() {
        // Both permissions are needed because the chooser can take a new photo with the camera as
        // well as pick from storage; the callback fires only after onRequestPermissionsResult
        // forwards the result to Nammu.
        Nammu.askForPermission(ActivityCancellation.this, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                EasyImage.openChooserWithGallery(ActivityCancellation.this, "", 0);
            }

            @Override
            public void permissionRefused() {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), getString(R.string.permission_refuses));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The image picker result handler runs for every result before the request-code checks
        // below, and its callbacks switch the signature type to upload and pass the picked file to
        // the details fragment.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(@NonNull Exception e, @NonNull EasyImage.ImageSource source, int type) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), e.toString());
            }

            @Override
            public void onImagePicked(@NonNull File imageFile, EasyImage.ImageSource source, int type) {
                UserAddress.setSignatureType(ActivityCancellation.this, UserAddress.SIGNATURE_TYPE_UPLOAD);
                if (fragmentCancellationDetails != null)
                    fragmentCancellationDetails.loadSignature(imageFile.getAbsolutePath());
            }
        });

        // Each branch also requires RESULT_OK except PayPal and in-app, which inspect the result
        // code themselves.
        if (resultCode == RESULT_OK && requestCode == FragmentCancellationDetails.REQ_CODE_USERADDRESS) {
            if (fragmentCancellationDetails != null)
                fragmentCancellationDetails.loadUser();
        } else if (resultCode == RESULT_OK && requestCode == FragmentCancellationDetails.REQ_CODE_SIGNATURE) {
            // The drawing screen returns the saved signature file path in the "PATH" extra, and
            // the signature type is switched to drawn before it is loaded.
            UserAddress.setSignatureType(ActivityCancellation.this, UserAddress.SIGNATURE_TYP_DRAW);
            if (fragmentCancellationDetails != null)
                fragmentCancellationDetails.loadSignature(data.getExtras().getString("PATH"));
        } else if (requestCode == FragmentCancellationPayment.REQ_CODE_PAYPAL_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        // The confirmation is turned into JSON and parsed again; the "response"
                        // object supplies the PayPal transaction id and is sent as the full
                        // transaction result.
                        JSONObject jsonDetails = new JSONObject(confirm.toJSONObject().toString(4));
                        JSONObject jsonResponse = jsonDetails.optJSONObject("response");
                        new confirmPayment(Api.getPaypalConfirm(ActivityCancellation.this), actualShippingOption, actualPaymentOption, actualDocumentId, jsonResponse.optString("id"), jsonResponse).execute();
                    } catch (JSONException e) {
                        Api.showError(ActivityCancellation.this, getString(R.string.generell_error), e.toString());
                    }
                } else {
                    Api.showError(ActivityCancellation.this, getString(R.string.generell_error), "");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Api.showError(ActivityCancellation.this, getString(R.string.generell_error), getString(R.string.generell_paypal_invalid));
            }
        } else if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            // RESPONSE_CODE defaults to 0 when absent. A result is consumed only with RESULT_OK,
            // non-empty purchase data that contains a purchaseToken, and a zero response code. Any
            // other outcome is dropped without a message.
            if (resultCode == Activity.RESULT_OK && purchaseData != null && purchaseData.length() > 0 && purchaseData.contains("purchaseToken") && responseCode == 0) {
                new consumeProduct(purchaseData).execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the hardware back button, including closing
        // the whole flow from the thank-you step.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // From the thank-you step the event tells subscribers to close as well, so the user does
        // not land back in the finished cancellation's earlier screens.
        if (readyForFinish) {
            EventBus.getDefault().post(new EventCloseAfterCancellation());
            finish();
        } else {
            // A count of one means only the details step is left; popping it would leave an empty
            // container, so the activity finishes instead.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Nammu must see the result to invoke the PermissionCallback registered in
        // uploadSignature.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        // Unbinding here releases the billing service connection opened in onCreate, which would
        // otherwise leak past the activity.
        if (billingBound) {
            unbindService(mServiceConn);
        }

        super.onDestroy();
    }

    /**
     * Binder callbacks arrive on the main thread after bindService; until onServiceConnected runs,
     * mService stays null and in-app purchases are refused.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in the AIDL proxy used for getBuyIntent and
            // consumePurchase.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
}
