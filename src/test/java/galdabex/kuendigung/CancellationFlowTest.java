/*
 * Drives the cancellation flow from a provider pick in ActivityPickProvider to the screens
 * ActivityCancellation swaps into its container: details, preview, payment and thank-you. Each
 * test checks those screens against what the StubServer received or stored for document 1001. The
 * helpers build on one another: open starts the picker and the cancellation activity, view waits
 * until a given fragment is shown with its view, and click presses and then advances the looper.
 * toPreview and toPayment replay the steps that reach the later screens. Server switches such as
 * coupons, accepted payments and PDF download are set before the step that reads them.
 */
package galdabex.kuendigung;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braintreepayments.cardform.view.CardForm;
import com.bumptech.glide.Glide;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import com.android.vending.billing.StandInBillingService;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.Provider;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CancellationFlowTest extends AppTest {
    /**
     * FAX names a provider whose payment screen lists a Fax shipping row. NO_FAX names one that
     * lists only the two letter rows.
     */
    private static final String FAX = "stadtwerke-musterstadt", NO_FAX = "nordlicht-energie-beispiel";
    /**
     * Kept so closePick can tear the picker down, and read after the flow ends to check that the
     * picker is finishing.
     */
    private ActivityController<ActivityPickProvider> pick;
    private ActivityCancellation act;

    @After
    public void closePick() {
        // open also calls this, so a test that opens a second provider never leaves the first
        // picker alive.
        if (pick != null) pick.pause().stop().destroy();
    }

    @After
    public void forgetImages() {
        // Glide.tearDown drops Glide's shared instance so image loading from one test does not
        // carry into the next.
        Glide.tearDown();
    }

    private void open(String provider) {
        closePick();
        pick = Robolectric.buildActivity(ActivityPickProvider.class).setup();
        Provider p = new Provider();
        p.setId_string(provider);
        // A Provider with only its id string set is enough for the picker to start
        // ActivityCancellation. That start happens asynchronously, so the intent is polled for.
        pick.get().consumeClick(p);
        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(pick.get()).getNextStartedActivity()) != null);
        act = Robolectric.buildActivity(ActivityCancellation.class, next[0]).setup().get();
    }

    private Fragment shown() {
        return act.getSupportFragmentManager().findFragmentById(R.id.cancellation_container);
    }

    private <T extends View> T view(Class<?> fragment, int id) {
        // Waits for both the fragment class and a created view, because the container can hold the
        // expected fragment before its view exists.
        waitFor(() -> fragment.isInstance(shown()) && shown().getView() != null);
        return shown().getView().findViewById(id);
    }

    private void click(Class<?> fragment, int id) {
        view(fragment, id).performClick();
        // Half a second of looper time lets posted and delayed work triggered by the click run
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean snack(View v, String text) {
        // Matches the Material snackbar text view by id and exact text, and recurses into every
        // child of a ViewGroup so the snackbar is found anywhere in the window.
        if (v.getId() == com.google.android.material.R.id.snackbar_text && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (snack(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void assertSnack(int res) {
        assertSnack(act.getString(res));
    }

    private void assertSnack(String text) {
        // Gives the snackbar up to 50 rounds of 100 ms looper time to appear, then checks once
        // more so that a miss fails the assertion.
        for (int i = 0; i < 50 && !snack(act.getWindow().getDecorView(), text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(snack(act.getWindow().getDecorView(), text));
    }

    private void toPreview(String provider) throws Exception {
        // A name and a signature are stored first so the details screen's address and signature
        // checks pass and only the custom field is left to fill.
        UserAddress.setName(app, "Erika Muster");
        UserAddress.setSignature(app, Utils.textAsBitmap(app, "Erika", 20, 0));
        open(provider);
        ((EditText) view(FragmentCancellationDetails.class, 0)).setText("4711");
        click(FragmentCancellationDetails.class, R.id.cancellation_create);
    }

    private void toPayment(String provider) throws Exception {
        toPreview(provider);
        ((EditText) view(FragmentCancellationPreview.class, R.id.cancellation_email)).setText("erika@example.de");
        click(FragmentCancellationPreview.class, R.id.cancellation_create);
        // The coupon button is fetched only to wait until the payment fragment is showing.
        view(FragmentCancellationPayment.class, R.id.cancellation_coupon);
    }

    /**
     * For each row in order, appends the text of every listed id that row has, each followed by
     * '|'. A row without one of the ids adds nothing for it, so a row with a name and a price
     * gives "Brief|4,90 €|".
     */
    private static String texts(ViewGroup rows, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : ids) {
                TextView t = rows.getChildAt(i).findViewById(id);
                if (t != null) out.append(t.getText()).append('|');
            }
        }
        return out.toString();
    }

    private void assertError(String message) {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Prefixing "" turns a null message into the text "null", so equals never throws while
            // the dialog is still loading.
            return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
        });
        // Dismissing the dialog means the next assertError cannot match this old dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private Dialog coupon(int button, String code) {
        // The button argument picks the plain coupon dialog or the cb dialog. The dialog is
        // returned so a caller can check whether it stayed open.
        click(FragmentCancellationPayment.class, button);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.coupon)).setText(code);
        ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return d;
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar, so 4 ends up as 05 in the document's date.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private void payRow(int row) {
        ViewGroup rows = view(FragmentCancellationPayment.class, R.id.cancellation_payment_container_payment);
        // Rows go by position: 0 PayPal, 1 card, 2 Google Play and 3 PDF download, as the row
        // texts in the payment test show.
        rows.getChildAt(row).findViewById(R.id.content).performClick();
    }

    private void payPal(Intent data) {
        payRow(0);
        IntentForResult paypal = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        // Request code 2 is what the payment screen uses to start PaymentActivity.
        assertEquals(2, paypal.requestCode);
        // An unbindable PayPalService makes the bind fail, so PaymentActivity can be created
        // without a running service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PayPalService.class));
        Robolectric.buildActivity(PaymentActivity.class, paypal.intent).create();
        // The given data is delivered straight to act, as if PaymentActivity had returned it.
        shadowOf(act).receiveResult(paypal.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void createChecksAddressThenRequiredFieldThenSignature() throws Exception {
        open(FAX);
        click(FragmentCancellationDetails.class, R.id.cancellation_create);
        // No user address has been stored yet, so the first create fails on that check before any
        // other.
        assertSnack(R.string.cancellation_missing_useraddress);

        click(FragmentCancellationDetails.class, R.id.cancellation_user_address);
        IntentForResult pickAddress = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(FragmentCancellationDetails.REQ_CODE_USERADDRESS, pickAddress.requestCode);
        Activity address = Robolectric.buildActivity(ActivityPickUserAddress.class, pickAddress.intent).setup().get();
        ((EditText) address.findViewById(R.id.user_address_name)).setText("Erika Muster");
        ((EditText) address.findViewById(R.id.user_address_street)).setText("Hauptstr. 1");
        ((EditText) address.findViewById(R.id.user_address_city_zip)).setText("12345 Musterstadt");
        address.findViewById(R.id.user_address_save).performClick();
        // Hands the address screen's result code and intent to act, which performs the delivery
        // Android would.
        shadowOf(act).receiveResult(pickAddress.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertEquals("Erika Muster\nHauptstr. 1\n12345 Musterstadt",
                ((TextView) view(FragmentCancellationDetails.class, R.id.cancellation_user_address)).getText().toString());

        click(FragmentCancellationDetails.class, R.id.cancellation_create);
        // The message template's !!title!! placeholder is filled with the name of the custom field
        // that is still empty.
        assertSnack(act.getString(R.string.cancellation_missing_customerid).replace("!!title!!", "Kundennummer"));

        ((EditText) view(FragmentCancellationDetails.class, 0)).setText("4711");
        view(FragmentCancellationDetails.class, R.id.cancellation_create).performClick();
        // this message waits for the one before it: a garbage collection meanwhile must not drop it
        shadowOf(Looper.getMainLooper()).runOneTask();
        System.gc();
        assertSnack(R.string.cancellation_missing_subscription);

        click(FragmentCancellationDetails.class, R.id.cancellation_subscription);
        // Item 0 of the signature choice is the typed signature. It opens a name dialog prefilled
        // with the stored user name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erika Muster", ((EditText) name.findViewById(R.id.nameforsubscriptio_name)).getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // View id 1 is the second custom field, which opens a date picker rather than taking typed
        // text.
        click(FragmentCancellationDetails.class, 1);
        pickDate(1980, 4, 17);
        click(FragmentCancellationDetails.class, R.id.cancellation_create);
        view(FragmentCancellationPreview.class, R.id.cancellation_email);
        // The created document is stored under id 1001, and its custom field inputs keep the order
        // of the fields on screen.
        JSONObject doc = server.document("1001");
        assertEquals("4711", doc.getJSONArray("custom_fields").getJSONObject(0).getString("input"));
        assertEquals("17.05.1980", doc.getJSONArray("custom_fields").getJSONObject(1).getString("input"));
        // The typed signature is sent with type "type" and a non-empty image.
        assertEquals("type", doc.getJSONObject("signature").getString("type"));
        assertFalse(doc.getJSONObject("signature").getString("image").isEmpty());
    }

    @Test
    public void letterWithoutProviderAddressTakesItFromTheFieldsWithDateFaxAndDrawnSignature() throws Exception {
        UserAddress.setName(app, "Erika Muster");
        open("kabelnetz-beispielland");
        // This provider has no address of its own, so the address view is hidden. The fields with
        // ids 0 and 1 then fill recipient_address and recipient_fax instead of custom fields.
        assertEquals(View.INVISIBLE, view(FragmentCancellationDetails.class, R.id.cancellation_provider_address).getVisibility());
        click(FragmentCancellationDetails.class, R.id.cancellation_date);
        pickDate(2030, 0, 31);
        ((EditText) view(FragmentCancellationDetails.class, 0)).setText("4711");
        ((EditText) view(FragmentCancellationDetails.class, 1)).setText("+49 30 123");
        ((EditText) view(FragmentCancellationDetails.class, R.id.cancellation_text)).setText("Ich kündige.");

        click(FragmentCancellationDetails.class, R.id.cancellation_subscription);
        // Item 1 of the signature choice starts the drawing pad for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult draw = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(FragmentCancellationDetails.REQ_CODE_SIGNATURE, draw.requestCode);
        Activity pad = Robolectric.buildActivity(ActivityPickSignature.class, draw.intent).setup().get();
        View signature = pad.findViewById(R.id.signature_view);
        // The down, move and up events draw one stroke, so the pad has a drawing to save.
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 90, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 90, 40, 0));
        pad.findViewById(R.id.signature_save).performClick();
        shadowOf(act).receiveResult(draw.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());

        click(FragmentCancellationDetails.class, R.id.cancellation_create);
        view(FragmentCancellationPreview.class, R.id.cancellation_email);
        JSONObject doc = server.document("1001");
        assertEquals("4711", doc.getString("recipient_address"));
        assertEquals("+49 30 123", doc.getString("recipient_fax"));
        assertEquals("31.01.2030", doc.getString("date"));
        assertEquals("Ich kündige.", doc.getString("text"));
        assertEquals("draw", doc.getJSONObject("signature").getString("type"));
        assertFalse(doc.getJSONObject("signature").getString("image").isEmpty());
    }

    @Test
    public void previewShowsTheServersDocumentAndChecksAndKeepsTheEmail() throws Exception {
        toPreview(FAX);
        // The progress view turning GONE marks the end of loading the preview that was requested
        // from documents/preview/1001.
        waitFor(() -> view(FragmentCancellationPreview.class, R.id.progress).getVisibility() == View.GONE);
        assertFalse(server.received("documents/preview/1001").isEmpty());
        click(FragmentCancellationPreview.class, R.id.cancellation_preview_image);
        Intent full = shadowOf(act).getNextStartedActivity();
        assertEquals(ActivityPreview.class.getName(), full.getComponent().getClassName());
        // The full-screen preview gets the preview API path with the document id appended, passed
        // in the PATH extra.
        assertEquals(act.getString(R.string.api_preview) + "1001", full.getStringExtra("PATH"));

        click(FragmentCancellationPreview.class, R.id.cancellation_create);
        assertSnack(R.string.cancellation_missing_email);
        EditText email = view(FragmentCancellationPreview.class, R.id.cancellation_email);
        // An address without a domain ending is refused with its own message, separate from the
        // one for an empty field.
        email.setText("erika@example");
        click(FragmentCancellationPreview.class, R.id.cancellation_create);
        assertSnack(R.string.cancellation_missing_email_invalid);
        email.setText("erika@example.de");
        click(FragmentCancellationPreview.class, R.id.cancellation_create);
        view(FragmentCancellationPayment.class, R.id.cancellation_coupon);
        // Once accepted, the email is both saved locally and stored on the server document.
        assertEquals("erika@example.de", UserAddress.getEmail(app));
        assertEquals("erika@example.de", server.document("1001").getString("email"));
    }

    @Test
    public void paymentShowsFaxOnlyWithAProviderFaxPricesAndThePdfWhereAllowed() throws Exception {
        // Switching on PDF download before the payment screen loads adds a fourth payment row.
        server.setPdfDownloadEnabled(true);
        toPayment(FAX);
        ViewGroup shipping = view(FragmentCancellationPayment.class, R.id.cancellation_payment_container_shipping);
        ViewGroup payment = view(FragmentCancellationPayment.class, R.id.cancellation_payment_container_payment);
        assertEquals("Brief|4,90 €|Einschreiben|8,90 €|Fax|2,90 €|",
                texts(shipping, R.id.item_shipping_option_name, R.id.item_shipping_option_price));
        // The payment rows fill in after the shipping rows, so their count is awaited.
        waitFor(() -> payment.getChildCount() == 4);
        assertEquals("PayPal - |4,90 €|Kreditkarte - |4,90 €|Google Play - |4,90 €|Pdf download|",
                texts(payment, R.id.item_payment_option_name, R.id.item_payment_option_price, R.id.payment_with_advertisement));
        shipping.getChildAt(2).findViewById(R.id.content).performClick();
        // Choosing the Fax row reprices each of the three paid rows to the Fax price. The PDF row
        // has no price view, so it adds nothing here.
        assertEquals("2,90 €|2,90 €|2,90 €|", texts(payment, R.id.item_payment_option_price));
        payRow(3);
        // The PDF row opens the URL that Api.getPDF builds for the document.
        assertEquals(Api.getPDF(act, "1001"), shadowOf(act).getNextStartedActivity().getDataString());

        server.setPdfDownloadEnabled(false);
        // The second run uses a provider without fax and has PDF download switched off, so neither
        // the Fax nor the PDF row appears.
        toPayment(NO_FAX);
        assertEquals("Brief|Einschreiben|", texts(view(FragmentCancellationPayment.class,
                R.id.cancellation_payment_container_shipping), R.id.item_shipping_option_name));
        assertEquals("PayPal - |Kreditkarte - |Google Play - |", texts(view(FragmentCancellationPayment.class,
                R.id.cancellation_payment_container_payment), R.id.item_payment_option_name, R.id.payment_with_advertisement));
    }

    @Test
    public void couponRefusesEmptyUsedAndUnknownCodesAndAValidOneCompletes() throws Exception {
        // ALT10 is marked as used locally, so it is refused without a server request.
        UserAddress.setCouponUsed(app, "ALT10");
        toPayment(FAX);
        Dialog empty = coupon(R.id.cancellation_coupon, "");
        assertTrue(empty.isShowing());
        // An empty code keeps the dialog open and shows the snackbar inside the dialog's own
        // window, not the activity's.
        assertTrue(snack(empty.getWindow().getDecorView(), act.getString(R.string.cancellation_coupon_empty)));
        empty.dismiss();
        coupon(R.id.cancellation_coupon, "ALT10");
        assertError(act.getString(R.string.generell_error_coupon_used));
        coupon(R.id.cancellation_coupon, "NEU10");
        assertError("Der Gutschein ist ungültig.");
        // Only NEU10 reached the coupon endpoint, because the empty and the used codes were
        // stopped in the app.
        assertEquals(1, server.received("coupon").size());

        server.addCoupon("NEU10");
        // After the server knows NEU10, the same code pays for the document and leads to the
        // thank-you screen.
        coupon(R.id.cancellation_coupon, "NEU10");
        view(FragmentCancellationThankyou.class, R.id.cancellation_finish_rate);
        assertEquals("coupon", server.document("1001").getString("paid_with"));
        // The redeemed code is now recorded locally, so it cannot be used again.
        assertFalse(UserAddress.canUseCoupon(app, "NEU10", false));
    }

    @Test
    public void cbCodeGoesThroughTheServersCheck() throws Exception {
        toPayment(FAX);
        coupon(R.id.cancellation_coupon, "cb4711");
        // An unknown cb code fails, and nothing reaches the plain coupon endpoint.
        assertError("Du hast einen ungültigen Code eingegeben.");
        assertTrue(server.received("coupon").isEmpty());

        server.addCbCode("cb4711");
        server.addCoupon("computerbildNF3Rmj3");
        coupon(R.id.cancellation_cb, "cb4711");
        view(FragmentCancellationThankyou.class, R.id.cancellation_finish_rate);
        // Two requests went to the cb path: the refused first attempt and the accepted second one.
        assertEquals(2, server.received("coupon/cb/cb4711").size());
        assertEquals("coupon", server.document("1001").getString("paid_with"));
    }

    @Test
    public void payPalResultIsConfirmedWithTheServer() throws Exception {
        toPayment(FAX);
        Parcel p = Parcel.obtain();
        // Builds a PaymentConfirmation by writing these strings in the order its CREATOR reads
        // them. PAY-1 is the payment id expected later in the confirm request.
        for (String s : new String[]{"sandbox", null, ProofOfPayment.class.getName(), "approved", "PAY-1", "2024-01-01", "sale", "TX-1"}) p.writeString(s);
        p.setDataPosition(0);
        Intent data = new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, (PaymentConfirmation) PaymentConfirmation.CREATOR.createFromParcel(p));
        payPal(data);
        // Before acceptPayments the server refuses the confirmation, and the app shows this error.
        assertError("Die Zahlung wurde nicht bestätigt.");

        server.acceptPayments("paypal");
        payPal(data);
        view(FragmentCancellationThankyou.class, R.id.cancellation_finish_rate);
        // get(1) is the second confirm request, made on the retry after acceptPayments. The amount
        // 4.90 is the default letter price.
        JSONObject confirm = new JSONObject(server.received("confirm/paypal").get(1).body);
        assertEquals("PAY-1", confirm.getString("paypal_transaction_id"));
        assertEquals("4.90", confirm.getString("payment_amount"));
        assertEquals("paypal", server.document("1001").getString("paid_with"));
    }

    @Test
    public void backOnTheThankYouScreenClosesTheFlow() throws Exception {
        server.addCoupon("NEU10");
        toPayment(FAX);
        coupon(R.id.cancellation_coupon, "NEU10");
        click(FragmentCancellationThankyou.class, R.id.cancellation_finish_rate);
        assertEquals(act.getString(R.string.url_store), shadowOf(act).getNextStartedActivity().getDataString());
        // The picker stays open until the flow ends, and pressing back on the thank-you screen
        // finishes both activities.
        assertFalse(pick.get().isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
        assertTrue(pick.get().isFinishing());
    }

    @Test
    public void inAppPurchaseIsConfirmedWithTheServerThroughTheBillingStandIn() throws Exception {
        // Registers StandInBillingService with the package manager and binds the billing action to
        // it, so the app's billing connection reaches this service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName store = new ComponentName("com.android.vending", StandInBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store,
                Robolectric.setupService(StandInBillingService.class).onBind(bind));
        server.acceptPayments("inapp");
        toPayment(FAX);
        payRow(2);
        // The sku is read from the activity started through the application when the Google Play
        // row is tapped.
        String sku = shadowOf(app).getNextStartedActivity().getStringExtra("sku");
        // The purchase flow is launched through an intent sender with request code 1001, the code
        // used for the results below.
        assertEquals(1001, shadowOf(act).getLastIntentSenderRequest().requestCode);
        // This first result comes before setPurchase, and the single confirm request checked below
        // shows it led to no confirmation. The second result after setPurchase carries transaction
        // GPA.1.
        act.onActivityResult(1001, StandInBillingService.purchaseResultCode(sku), StandInBillingService.purchaseResult(sku));
        StandInBillingService.setPurchase(sku, "GPA.1", "token-1");
        act.onActivityResult(1001, StandInBillingService.purchaseResultCode(sku), StandInBillingService.purchaseResult(sku));
        view(FragmentCancellationThankyou.class, R.id.cancellation_finish_rate);
        List<StubServer.Received> confirms = server.received("confirm/inapp");
        assertEquals(1, confirms.size());
        assertEquals("GPA.1", new JSONObject(confirms.get(0).body).getString("inapp_transaction_id"));
    }

    @Test
    public void cardDialogRefusesAnInvalidCardAndSendsAValidOneToStripe() throws Exception {
        toPayment(FAX);
        payRow(1);
        Dialog d = ShadowDialog.getLatestDialog();
        // Pressing OK on the empty card form shows the invalid-card snackbar and keeps the dialog
        // open.
        d.findViewById(R.id.dialog_stripe_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSnack(R.string.stripe_card_invalid);
        assertTrue(d.isShowing());
        CardForm form = d.findViewById(R.id.dialog_stripe_card_form);
        form.getCardEditText().setText("4242424242424242");
        // The expiry is month 12 of the year two years ahead, written as two digits, so it always
        // lies in the future.
        form.getExpirationDateEditText().setText("12" + (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
        form.getCvvEditText().setText("123");
        d.findViewById(R.id.dialog_stripe_ok).performClick();
        assertFalse(d.isShowing());
        // A valid card closes the dialog, after which the generic error dialog appears and no
        // request reaches confirm/stripe.
        waitFor(() -> {
            AlertDialog e = ShadowAlertDialog.getLatestAlertDialog();
            return e != null && e.isShowing() && act.getString(R.string.generell_error).equals("" + shadowOf(e).getTitle());
        });
        assertTrue(server.received("confirm/stripe").isEmpty());
    }

    private void chooseUpload() {
        click(FragmentCancellationDetails.class, R.id.cancellation_subscription);
        // Item 2 of the signature choice is the upload option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    }

    @Test
    public void uploadedSignatureNeedsThePermissionsAndCopiesThePickedImage() throws Exception {
        open(FAX);
        chooseUpload();
        PermissionsRequest ask = shadowOf(act).getLastRequestedPermission();
        // Choosing upload first requests storage and camera permission, in that order.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), List.of(ask.requestedPermissions));
        // Removes any activity started together with the permission request, so the later
        // getNextStartedActivityForResult returns the chooser.
        shadowOf(act).getNextStartedActivityForResult();
        // With both permissions denied, the refusal error dialog is shown.
        act.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertError(act.getString(R.string.permission_refuses));
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        chooseUpload();
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // An 8 by 8 PNG in the cache directory serves as the picked image.
        File png = new File(app.getCacheDir(), "sig.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(UserAddress.SIGNATURE_TYPE_UPLOAD, UserAddress.getSignatureType(app));
        File copy = new File(UserAddress.getSignature(app));
        // The stored signature path points to a copy of the picked file, not to the file itself.
        assertTrue(copy.exists() && !copy.equals(png));
    }
}
