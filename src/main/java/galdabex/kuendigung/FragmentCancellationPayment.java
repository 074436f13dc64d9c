/*
 * Shows the payment step of a cancellation: shipping options appear as selectable tiles and
 * payment options as rows, and the chosen pair goes to the hosting ActivityCancellation.
 * onViewCreated reads both option lists from MySingletonClass, then runs loadSubtitle, loadPayment
 * and loadShipping in that order. loadShipping's preselecting click stores activeSo and passes its
 * price to the payment options, and initPayment then starts the PayPal service when a paypal
 * option exists. Row tags hold list indexes, which shippingClick and payClick use to find their
 * option. Two coupon dialogs and an added advertisement row give further ways to pay.
 */
package galdabex.kuendigung;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.PaymentOption;
import galdabex.kuendigung.object.ShippingOption;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.MySingletonClass;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentCancellationPayment extends Fragment {

    public static int REQ_CODE_PAYPAL_PAYMENT = 2;

    private Boolean facebookDrawn = false;

    /**
     * Set once initPaypal has started PayPalService; onDestroy stops that service only when this
     * is true.
     */
    private Boolean isPaypalInit = false;
    /**
     * Read from the arguments in onCreate; supplies the provider fax check and the document id
     * passed to every payment path.
     */
    private Cancellation cancellation;
    private ArrayList<ShippingOption> shippingOptionArrayList;
    private ArrayList<PaymentOption> paymentOptionArrayList;

    private TextView subtitle;
    private TextView subtitle2;
    private TextView coupon;
    private TextView cb;
    private ImageView buddy;
    private LinearLayout containerShipping;
    private LinearLayout containerPayment;
    private ScrollView content;
    /**
     * Static, so it holds whatever the latest initPaypal call built, across instances; payClick
     * hands it to startPaypalPayment.
     */
    private static PayPalConfiguration paypalConfig;
    /**
     * The shipping option last chosen through shippingClick, read by initPaypal and passed to
     * every payment call; it stays null until the first shipping click.
     */
    private ShippingOption activeSo;
    /**
     * Becomes true once loadShipping has preselected an option; after that only the row whose
     * option is activeSo gets clicked again.
     */
    private Boolean shippingClicked = false;

    /**
     * The cancellation travels in the arguments bundle under "CANCELLATION", which onCreate reads
     * back; arguments survive fragment recreation, unlike constructor parameters.
     */
    public static FragmentCancellationPayment newInstance(Cancellation cancellation) {

        FragmentCancellationPayment fragment = new FragmentCancellationPayment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("CANCELLATION", cancellation);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the fragment to come from newInstance; otherwise getArguments returns null and
        // this line throws.
        this.cancellation = (Cancellation) getArguments().getSerializable("CANCELLATION");

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A retained instance keeps fields such as activeSo, shippingClicked and cancellation when
        // the activity is recreated, while the view is inflated again and onViewCreated runs
        // again.
        setRetainInstance(true);

        return inflater.inflate(R.layout.fragment_cancellation_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stops here when the fragment is no longer attached, since the steps below need the
        // activity for resources and inflation.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Both lists come from the singleton; a null or empty list makes the matching load method
        // return early.
        this.shippingOptionArrayList = MySingletonClass.getInstance().getShippingOptionArrayList();
        this.paymentOptionArrayList = MySingletonClass.getInstance().getPaymentOptionArrayList();

        this.buddy = view.findViewById(R.id.buddy);
        this.subtitle = view.findViewById(R.id.cancellation_pay_subtitle);
        this.subtitle2 = view.findViewById(R.id.cancellation_pay_subtitle_two);
        this.coupon = view.findViewById(R.id.cancellation_coupon);
        this.cb = view.findViewById(R.id.cancellation_cb);
        this.containerShipping = view.findViewById(R.id.cancellation_payment_container_shipping);
        this.containerPayment = view.findViewById(R.id.cancellation_payment_container_payment);
        this.content = view.findViewById(R.id.content);

        // Spannable
        try {
            // Any exception while building the styled text is swallowed, and the layout's own text
            // stays in place.
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder();
            ssbuilder.append(getString(R.string.cancellation_payment_paynow_one))
                    .append(getString(R.string.cancellation_payment_paynow_two));

            // The span covers exactly the first string: if it is 8 characters long, characters 0
            // to 8 get the accent colour and the second string keeps the default.
            int end = getString(R.string.cancellation_payment_paynow_one).length();

            ssbuilder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.subtitle2.setText(ssbuilder, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {

        }

        // Wraps the view in a ripple layout with an accent overlay at 20% alpha and 150 ms
        // duration; the same settings recur for every clickable row in this class.
        MaterialRippleLayout.on(this.coupon)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDelayClick(false)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(this.cb)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDelayClick(false)
                .rippleDuration(150)
                .create();

        // The cb entry is shown only when the device language is German ("de").
        if (!Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            this.cb.setVisibility(View.GONE);
        } else {
            this.cb.setVisibility(View.VISIBLE);
        }

        this.coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCoupon();
            }
        });

        this.cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showComputerBild();
            }
        });

        Glide.with(this).load(R.drawable.buddy_step_three).transition(DrawableTransitionOptions.withCrossFade()).into(this.buddy);

        // Order matters: loadPayment binds each payment option's price view before loadShipping's
        // preselecting click sets payment prices, and loadShipping ends with initPayment, which
        // reads activeSo.
        this.loadSubtitle();
        this.loadPayment();
        this.loadShipping();

    }

    /**
     * Puts the uppercased shipping titles into the subtitle's placeholder and appends a second,
     * accent-coloured sentence.
     */
    private void loadSubtitle() {

        if (shippingOptionArrayList == null || shippingOptionArrayList.size() == 0) {
            return;
        }

        String options = "";

        for (int i = 0; i < shippingOptionArrayList.size(); i++) {

            options += shippingOptionArrayList.get(i).getTitle().toUpperCase();

            // Titles Fax, Letter, Email give "FAX, LETTER AND EMAIL": index 0 gets a comma, index
            // 1 (size - 2) gets the uppercased generell_and text, and the last gets nothing. Two
            // titles give "FAX AND LETTER"; one gives just "FAX".
            if (i != (shippingOptionArrayList.size() - 1)) {

                if (i == shippingOptionArrayList.size() - 2) {

                    options += " " + getString(R.string.generell_and).toUpperCase() + " ";

                } else {
                    options += ", ";
                }

            }

        }

        // Spannable
        try {
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder();
            // The subtitle's current text must contain !!options!!, which is replaced by the
            // joined titles; after setText below the placeholder is gone, so a second call has
            // nothing to replace.
            ssbuilder.append((subtitle.getText().toString().replace("!!options!!", options)) + " ").append(getString(R.string.cancellation_payment_subtitle_two));

            // end is the length of the first part and start the total length, so the span runs
            // from end to start and colours only the appended string: a 40-character first part
            // plus 12 more colours characters 40 to 52.
            int end = (subtitle.getText().toString().replace("!!options!!", options) + " ").length();
            int start = ssbuilder.length();

            ssbuilder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent)), end, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            this.subtitle.setText(ssbuilder, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {

        }

    }

    /**
     * Builds one weighted tile per shipping option, preselects one, then sets up PayPal.
     */
    private void loadShipping() {

        if (this.shippingOptionArrayList == null || this.shippingOptionArrayList.size() == 0) {
            return;
        }

        // Clearing first keeps a rebuilt view from stacking duplicate tiles.
        this.containerShipping.removeAllViews();

        // The weight sum comes from the singleton's count for this cancellation, and each tile
        // below adds weight 1.
        this.containerShipping.setWeightSum(MySingletonClass.getInstance().shippingOptionsArrayListSize(this.cancellation));

        for (int i = 0; i < this.shippingOptionArrayList.size(); i++) {

            // The fax tile is skipped when the provider has no fax number; i still advances, so
            // tags stay indexes into the full list.
            if (this.shippingOptionArrayList.get(i).getName().toLowerCase().equalsIgnoreCase("fax")) {
                if (this.cancellation.getProviderFax().length() <= 0) {
                    continue;
                }
            }

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_shipping_option, null);

            LinearLayout content = v.findViewById(R.id.content);
            ImageView image = v.findViewById(R.id.item_shipping_option_image);
            TextView price = v.findViewById(R.id.item_shipping_option_price);
            TextView description = v.findViewById(R.id.item_shipping_option_description);
            TextView name = v.findViewById(R.id.item_shipping_option_name);

            ImageView item_shipping_option_poly = v.findViewById(R.id.item_shipping_option_poly);
            View item_shipping_option_stroke = v.findViewById(R.id.item_shipping_option_stroke);
            // The tile's stroke and poly views are stored on the option itself, before the
            // performClick below.
            shippingOptionArrayList.get(i).setStroke(item_shipping_option_stroke);
            this.shippingOptionArrayList.get(i).setPoly(item_shipping_option_poly);

            // The fax image is the default; "letter" and "certified-letter" override it, and any
            // other name keeps the fax image.
            int im = R.drawable.fax;

            if (this.shippingOptionArrayList.get(i).getName().toLowerCase().equalsIgnoreCase("letter")) {
                im = R.drawable.letter;
            }

            if (this.shippingOptionArrayList.get(i).getName().toLowerCase().equals("certified-letter")) {
                im = R.drawable.certifiedletter;
            }

            MaterialRippleLayout.on(content)
                    .rippleDelayClick(false)
                    .rippleOverlay(true)
                    .rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent))
                    .rippleAlpha(0.2f)
                    .rippleDelayClick(false)
                    .rippleDuration(150)
                    .create();

            Glide.with(this).load(im).transition(DrawableTransitionOptions.withCrossFade()).into(image);

            price.setText(this.shippingOptionArrayList.get(i).getPricing());
            description.setText(this.shippingOptionArrayList.get(i).getDescription());
            name.setText(this.shippingOptionArrayList.get(i).getTitle());

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            p.weight = 1.0f;

            // The tag is the index in shippingOptionArrayList, which shippingClick uses to look
            // the option up.
            content.setTag(i);
            content.setOnClickListener(this.shippingClick);

            this.containerShipping.addView(v, p);

            // Preselect the first shipping option shown, or on a rebuilt view the active one again
            if (!this.shippingClicked || this.shippingOptionArrayList.get(i) == this.activeSo) {
                // performClick runs shippingClick at once, so activeSo and the payment prices are
                // set before initPayment reads activeSo. shippingClicked and activeSo survive in the
                // retained instance, so a rebuilt view marks the option chosen before.
                content.performClick();
                this.shippingClicked = true;
            }

        }

        // Runs after the loop so that initPaypal can read the activeSo set by the preselecting
        // click.
        this.initPayment();

    }

    /**
     * Draws a row per payment option, then asks the host activity to load the advertisement
     * payment.
     */
    private void loadPayment() {

        if (this.paymentOptionArrayList == null || this.paymentOptionArrayList.size() == 0) {
            return;
        }

        // Clearing first keeps a rebuilt view from stacking duplicate rows.
        this.containerPayment.removeAllViews();

        for (int i = 0; i < this.paymentOptionArrayList.size(); i++) {
            this.drawPayment(this.paymentOptionArrayList.get(i), i);
        }

        // loadPayWithAdvertisement is called only when the host is an ActivityCancellation that is
        // still attached.
        if (getActivity() != null && isAdded() && (getActivity() instanceof ActivityCancellation)) {
            ((ActivityCancellation) getActivity()).loadPayWithAdvertisement();
        }

    }

    /**
     * Marks the tapped option as the only active one, stores it as activeSo and gives its pricing
     * to every payment option except the one named "facebook".
     */
    private View.OnClickListener shippingClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() == null) {
                return;
            }

            // The tag is the list index set in loadShipping.
            ShippingOption s = shippingOptionArrayList.get((Integer) view.getTag());

            if (s == null) {
                return;
            }

            for (int i = 0; i < shippingOptionArrayList.size(); i++) {
                shippingOptionArrayList.get(i).setActive(false);
            }

            s.setActive(true);

            activeSo = s;

            // The option named "facebook" keeps its own price; drawPayment also adds no row for
            // it.
            for (int i = 0; i < paymentOptionArrayList.size(); i++) {

                if (!paymentOptionArrayList.get(i).getName().equalsIgnoreCase("facebook")) {
                    paymentOptionArrayList.get(i).setPrice(s.getPricing());
                }

            }

        }
    };

    /**
     * Inflates one payment row, binds its price view to the option and adds it to the payment
     * container.
     */
    private void drawPayment(PaymentOption paymentOption, int index) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_option, null);

        LinearLayout content = v.findViewById(R.id.content);
        ImageView image = v.findViewById(R.id.item_payment_option_img);
        TextView name = v.findViewById(R.id.item_payment_option_name);
        paymentOption.setPrice((TextView) v.findViewById(R.id.item_payment_option_price));

        // "creditcard" and "inapp" get their own images; any other name, such as "paypal", gets
        // the paypal image.
        int im = paymentOption.getName().toLowerCase().equalsIgnoreCase("creditcard") ? R.drawable.creditcard : R.drawable.paypal;

        if(paymentOption.getName().toLowerCase().equals("inapp")) {
            im = R.drawable.inapp;
        }

        // The option named "facebook" stops here, so no row is added for it.
        if (paymentOption.getName().toLowerCase().equals("facebook")) {
            return;
        }

        MaterialRippleLayout.on(content)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        Glide.with(this).load(im).transition(DrawableTransitionOptions.withCrossFade()).into(image);

        name.setText(paymentOption.getTitle() + " - ");

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The tag is the option's position in paymentOptionArrayList, which payClick uses to find
        // it.
        content.setTag(index);
        content.setOnClickListener(this.payClick);

        this.containerPayment.addView(v, p);

    }

    /**
     * Adds a row labelled "Pdf download" whose tag is the appended option's index.
     */
    private void drawAdvertismentPayment(PaymentOption paymentOption, int index) {

        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_payment_with_advertisement, null);

        TextView name = v.findViewById(R.id.payment_with_advertisement);
        LinearLayout content = v.findViewById(R.id.content);

        name.setText("Pdf download");

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        content.setTag(index);
        content.setOnClickListener(this.payClick);

        this.containerPayment.addView(v, p);

    }

    /**
     * Appends an "ADVERTISEMENT" option priced "0,00" to the payment list and draws its row; size
     * - 1 is its position, so payClick resolves it. Each call appends another option.
     */
    public void drawAdvertismentPayment() {

        PaymentOption paymentOption = new PaymentOption();
        paymentOption.setName("ADVERTISEMENT");
        paymentOption.setPrice("0,00");

        paymentOptionArrayList.add(paymentOption);

        this.drawAdvertismentPayment(paymentOption, paymentOptionArrayList.size() - 1);

    }

    /**
     * Finds the tapped option by its tag and dispatches on its name, case-insensitively, to the
     * host's payment methods with activeSo and the document id; a name that matches none does
     * nothing.
     */
    private View.OnClickListener payClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view.getTag() == null) {
                return;
            }

            // A tap that arrives after the fragment is detached is ignored, since the branches
            // below need the activity.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            PaymentOption payOp = paymentOptionArrayList.get((Integer) view.getTag());

            if (payOp != null) {

                // Each branch casts the host, so the fragment must sit in an ActivityCancellation.
                if (payOp.getName().equalsIgnoreCase("paypal")) {
                    ((ActivityCancellation) getActivity()).startPaypalPayment(paypalConfig, activeSo, payOp, cancellation.getDocumentId());
                } else if(payOp.getName().equalsIgnoreCase("creditcard")) {
                    ((ActivityCancellation) getActivity()).startStripePayment(activeSo, payOp, cancellation.getDocumentId());
                } else if(payOp.getName().equalsIgnoreCase("inapp")) {
                    ((ActivityCancellation) getActivity()).startInappPurchase(activeSo, payOp, cancellation.getDocumentId());
                } else if(payOp.getName().equalsIgnoreCase("ADVERTISEMENT")) {

                    // The advertisement option opens the PDF URL from Api.getPDF in whatever app
                    // handles ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Api.getPDF(getContext(), cancellation.getDocumentId())));
                    startActivity(intent);

                }
            }

        }
    };

    /**
     * Shows a coupon dialog; its OK button and the keyboard action run the same checks before
     * paying.
     */
    private void showCoupon() {

        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_coupon, null);

        builder.setView(v);

        ImageView buddy = v.findViewById(R.id.buddy);
        final EditText coupon = v.findViewById(R.id.coupon);
        final ScrollView container = v.findViewById(R.id.container);

        // An empty placeholder so the button exists; its real handler is set after show below.
        builder.setPositiveButton(R.string.generell_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.generell_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Hides the keyboard when the dialog is cancelled.
                Utils.hideKeyboard(getActivity(), coupon);
            }
        });

        Glide.with(this).load(R.drawable.buddy_head_without).transition(DrawableTransitionOptions.withCrossFade()).into(buddy);

        final AlertDialog dialog = builder.create();

        // Returning false leaves further handling of the editor action to the editor itself.
        coupon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Utils.hideKeyboard(getActivity(), coupon);

                if (coupon.getText().toString().length() <= 0) {
                    Utils.showSnack(getActivity(), container, R.string.cancellation_coupon_empty);
                    return false;
                }

                // The "cb" prefix is checked case-insensitively: "CB123" goes to
                // payWithComputerBild, while "SAVE10" must pass UserAddress.canUseCoupon before
                // payWithCoupon. Any non-empty code closes the dialog.
                if (coupon.getText().toString().toLowerCase().startsWith("cb")) {
                    ((ActivityCancellation) getActivity()).payWithComputerBild(cancellation.getDocumentId(), activeSo, coupon.getText().toString());
                } else {
                    if (UserAddress.canUseCoupon(getActivity(), coupon.getText().toString(), true)) {
                        ((ActivityCancellation) getActivity()).payWithCoupon(cancellation.getDocumentId(), activeSo, coupon.getText().toString(), true);
                    }
                }

                dialog.cancel();

                return false;
            }
        });

        // getButton returns the button only after show, so the override comes last; it keeps the
        // dialog open on empty input, which the builder's listener would not, since it dismisses
        // on any tap.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(getActivity(), coupon);

                if (coupon.getText().toString().length() <= 0) {
                    Utils.showSnack(getActivity(), container, R.string.cancellation_coupon_empty);
                    return;
                }

                if (coupon.getText().toString().toLowerCase().startsWith("cb")) {
                    ((ActivityCancellation) getActivity()).payWithComputerBild(cancellation.getDocumentId(), activeSo, coupon.getText().toString());
                } else {
                    if (UserAddress.canUseCoupon(getActivity(), coupon.getText().toString(), true)) {
                        ((ActivityCancellation) getActivity()).payWithCoupon(cancellation.getDocumentId(), activeSo, coupon.getText().toString(), true);
                    }
                }

                dialog.cancel();

            }
        });

    }

    /**
     * A variant of showCoupon in which every non-empty code goes to payWithComputerBild, with no
     * prefix check.
     */
    private void showComputerBild() {

        if (getActivity() == null || !isAdded()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_coupon_cb, null);

        builder.setView(v);

        ImageView buddy = v.findViewById(R.id.buddy);
        ImageView cb = v.findViewById(R.id.cb_image);
        final EditText coupon = v.findViewById(R.id.coupon);
        final ScrollView container = v.findViewById(R.id.container);

        builder.setPositiveButton(R.string.generell_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton(R.string.generell_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Utils.hideKeyboard(getActivity(), coupon);
            }
        });

        Glide.with(this).load(R.drawable.buddy_head_without).transition(DrawableTransitionOptions.withCrossFade()).into(buddy);
        // Both image views load the same drawable.
        Glide.with(this).load(R.drawable.buddy_head_without).transition(DrawableTransitionOptions.withCrossFade()).into(cb);

        final AlertDialog dialog = builder.create();

        coupon.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Utils.hideKeyboard(getActivity(), coupon);

                if (coupon.getText().toString().length() <= 0) {
                    Utils.showSnack(getActivity(), container, R.string.cancellation_coupon_empty);
                    return false;
                }

                ((ActivityCancellation) getActivity()).payWithComputerBild(cancellation.getDocumentId(), activeSo, coupon.getText().toString());

                dialog.cancel();

                return false;
            }
        });

        dialog.show();
        // As in showCoupon, the OK handler is replaced after show so an empty code keeps the
        // dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideKeyboard(getActivity(), coupon);

                if (coupon.getText().toString().length() <= 0) {
                    Utils.showSnack(getActivity(), container, R.string.cancellation_coupon_empty);
                    return;
                }

                ((ActivityCancellation) getActivity()).payWithComputerBild(cancellation.getDocumentId(), activeSo, coupon.getText().toString());

                dialog.cancel();

            }
        });

    }

    /**
     * Calls initPaypal once for each option named "paypal".
     */
    private void initPayment() {

        for (int i = 0; i < paymentOptionArrayList.size(); i++) {
            if (paymentOptionArrayList.get(i).getName().equalsIgnoreCase("paypal")) {
                this.initPaypal();
            }
        }

    }

    /**
     * Builds the static configuration with card payments on, the device language, the app's long
     * name as merchant and the environment from Api.
     */
    public void initPaypal() {

        if (!isAdded() || getActivity() == null) {
            return;
        }

        paypalConfig = new PayPalConfiguration().acceptCreditCards(true)
                .languageOrLocale(Locale.getDefault().getLanguage())
                .merchantName(getString(R.string.app_name_long))
                .environment(Api.getPaypalEnviroment(getActivity()));

        // The client id depends on activeSo's micro payment flag, so activeSo must be set first,
        // which loadShipping's preselecting click does.
        if (this.activeSo.isMicroPayment()) {
            paypalConfig.clientId(Api.getPaypalMicroClientId(getActivity()));
        } else {
            paypalConfig.clientId(Api.getPaypalClientId(getActivity()));
        }


        // Starts PayPalService with the configuration in its extra.
        Intent intent = new Intent(getActivity(), PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        getActivity().startService(intent);

        this.isPaypalInit = true;

    }

    @Override
    public void onDestroy() {

        // A detached fragment cannot reach the activity, so the service stop is skipped then.
        if (!isAdded() || getActivity() == null) {
            super.onDestroy();
            return;
        }

        if (this.isPaypalInit)
            getActivity().stopService(new Intent(getActivity(), PayPalService.class));
        super.onDestroy();
    }

}
