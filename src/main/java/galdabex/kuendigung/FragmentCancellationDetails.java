/*
 * Shows the details form for one cancellation passed in through the fragment arguments, and lets
 * the user complete it before a preview. onCreate reads the Cancellation object, and onViewCreated
 * binds the views, fills them from that object, builds one input per custom field and wires the
 * click handlers. The date picker, the custom-field inputs and the signature choices all write
 * back into that one shared cancellation instance. The create handler checks it and passes it to
 * the hosting ActivityCancellation's showPreview. loadUser and loadSignature are public, so code
 * outside the fragment can refresh the user address and the signature.
 */
package galdabex.kuendigung;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.CustomFields;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class FragmentCancellationDetails extends Fragment {

    private RelativeLayout content;

    private ImageView buddy;

    private TextView create;
    private TextView subtitle;

    private TextView userAddress;
    private TextView providerAddress;
    private TextView date;
    private EditText text;
    private TextView subscription_name;
    private LinearLayout subscription;
    private LinearLayout cfContainer;
    private ImageView subscription_img;
    private ScrollView scrollView;

    /**
     * The single Cancellation shared by every handler here. onCreate sets it from the arguments,
     * and the date picker, the custom fields, loadSignature and the create handler change it in
     * place before it goes to showPreview.
     */
    private Cancellation cancellation;

    /**
     * Request codes for the two picker activities. Both are started on the hosting activity, so
     * that activity receives the results: 0 for the user address and 1 for the signature.
     */
    public static int REQ_CODE_USERADDRESS = 0;
    public static int REQ_CODE_SIGNATURE = 1;

    /**
     * Holds one EditText per custom field, in the same order as cancellation.getCustomFields().
     * Index i here is field i there, and it is also the view id that drawCustomFields gives the
     * input.
     */
    private ArrayList<EditText> cfEditTexts = new ArrayList<>();

    /**
     * Stores the cancellation under the "CANCELLATION" key that onCreate reads back, so the object
     * is restored through the argument bundle when the fragment is re-created. putSerializable
     * requires Cancellation to be Serializable.
     */
    public static FragmentCancellationDetails newInstance(Cancellation mCancellation) {
        FragmentCancellationDetails fragment = new FragmentCancellationDetails();
        Bundle arguments = new Bundle();
        arguments.putSerializable("CANCELLATION", mCancellation);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set through newInstance, because the cast and the key must match what
        // newInstance stored.
        cancellation = (Cancellation) getArguments().getSerializable("CANCELLATION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance, and with it the cancellation field, across configuration
        // changes, while the view is still inflated again.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_cancellation_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds and fills the views only while the fragment is attached, because almost every step
        // below needs getActivity().
        if (getActivity() != null && isAdded()) {
            content = view.findViewById(R.id.content);

            buddy = view.findViewById(R.id.cancellation_buddy);
            create = view.findViewById(R.id.cancellation_create);
            subtitle = view.findViewById(R.id.cancellation_subtitle);
            userAddress = view.findViewById(R.id.cancellation_user_address);
            providerAddress = view.findViewById(R.id.cancellation_provider_address);
            date = view.findViewById(R.id.cancellation_date);
            text = view.findViewById(R.id.cancellation_text);
            subscription_name = view.findViewById(R.id.cancellation_subscription_name);
            subscription = view.findViewById(R.id.cancellation_subscription);
            cfContainer = view.findViewById(R.id.cancellation_cf_container);
            subscription_img = view.findViewById(R.id.cancellation_subscription_img);
            scrollView = view.findViewById(R.id.scrollView);

            // Wraps each tappable view in a ripple layout. The create button gets a white ripple
            // and the other rows the accent color, each at 20% alpha over 150 ms.
            MaterialRippleLayout.on(create).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.white)).rippleAlpha(0.2f).rippleDuration(150).create();

            MaterialRippleLayout.on(date).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent)).rippleAlpha(0.2f).rippleDuration(150).create();

            MaterialRippleLayout.on(userAddress).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent)).rippleAlpha(0.2f).rippleDuration(150).create();

            MaterialRippleLayout.on(subscription).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                    .rippleColor(getResources().getColor(R.color.colorAccent)).rippleAlpha(0.2f).rippleDuration(150).create();

            // Any failure while building the styled subtitle, such as a null contract sentence, is
            // swallowed, and the subtitle keeps the text from its layout.
            try {
                SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
                spannableBuilder.append(cancellation.getCancel_contract_sentence().toUpperCase() + " ").append(getString(R.string.cancellation_subtitle));
                // The span starts at the length of the uppercase sentence, so it covers the joining
                // space and the subtitle string. For example, a 9-character sentence gives start
                // 9, and the uppercase part keeps the view's default style.
                int start = cancellation.getCancel_contract_sentence().toUpperCase().length();
                int end = spannableBuilder.length();
                // Both spans use the same start and end, so only the joining space and the
                // subtitle get the normal font and the font color.
                spannableBuilder.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(), "fonts/normal.OTF")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableBuilder.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.font)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                subtitle.setText(spannableBuilder, TextView.BufferType.SPANNABLE);
            } catch (Exception ignore) {
            }

            Glide.with(this).load(R.drawable.buddy_step_two).transition(DrawableTransitionOptions.withCrossFade()).into(buddy);

            providerAddress.setText(cancellation.getProviderAddress());
            date.setText(cancellation.getDateAsString(getActivity()));
            text.setText(cancellation.getText());

            // Builds the custom-field inputs before the handlers are attached, so cfEditTexts is
            // already filled by the time create can be tapped.
            drawCustomFields();

            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideKeyboard(getActivity(), text);
                    // The picker opens at the cancellation's current date, so getDate() must
                    // return a Calendar here.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), Utils.getDatePickerDialogTheme(),
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Starts from the current moment and replaces only year, month
                                    // and day, so the time of day stays the current time. Both the
                                    // picker and Calendar count months from zero: picking March
                                    // gives monthOfYear 2, which is stored as is.
                                    Calendar tempDate = Calendar.getInstance();
                                    tempDate.set(Calendar.YEAR, year);
                                    tempDate.set(Calendar.MONTH, monthOfYear);
                                    tempDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    cancellation.setDate(tempDate);
                                    date.setText(cancellation.getDateAsString(getActivity()));
                                }
                            }, cancellation.getDate().get(Calendar.YEAR),
                            cancellation.getDate().get(Calendar.MONTH), cancellation.getDate().get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }
            });

            userAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(getActivity(), text);
                    Intent intent = new Intent(getActivity(), ActivityPickUserAddress.class);
                    // The result goes to the activity's onActivityResult under
                    // REQ_CODE_USERADDRESS, not to this fragment.
                    getActivity().startActivityForResult(intent, REQ_CODE_USERADDRESS);
                }
            });

            // Checks in a fixed order: the user address, then each custom field in list order,
            // then the signature. It stops at the first failure with a snackbar, a shake and a
            // scroll to that view, and only when all checks pass is the text saved and the preview
            // opened.
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded() && getActivity() != null) {
                        Utils.hideKeyboard(getActivity(), text);
                        if (!UserAddress.hasData(getActivity())) {
                            Utils.showSnack(getActivity(), content, R.string.cancellation_missing_useraddress);
                            Utils.shakeView(userAddress);
                            Utils.scrollToView(scrollView, userAddress);
                            return;
                        }
                        // Collects the inputs of all custom fields except recipient_fax, one per
                        // line, for use as the provider address further down.
                        String cf = "";
                        for (int i = 0; i < cancellation.getCustomFields().size(); i++) {
                            // Stops when there are more fields than inputs, so a field without an
                            // EditText is neither checked nor stored. For example, with 3 fields
                            // and 2 inputs, i = 2 gives 3 > 2 and the loop ends.
                            if (i + 1 > cfEditTexts.size()) {
                                break;
                            }
                            CustomFields tempCF = cancellation.getCustomFields().get(i);
                            // A field fails only when it is empty and required equals 1. An empty
                            // optional field goes to the else branch, stores an empty input and
                            // adds a blank line to cf.
                            if ((cfEditTexts.get(i).getText().toString().length() <= 0) && tempCF.getRequired() == 1) {
                                // The message text holds the placeholder "!!title!!", which is
                                // replaced by the field's name.
                                Utils.showSnack(getActivity(), content, getString(R.string.cancellation_missing_customerid).replace("!!title!!", tempCF.getName()));
                                Utils.shakeView(cfEditTexts.get(i));
                                Utils.scrollToView(scrollView, cfEditTexts.get(i));
                                return;
                            } else {
                                // The input is written into the field object at once. If a later
                                // field or the signature check fails, the fields already passed
                                // keep their new input.
                                tempCF.setInput(cfEditTexts.get(i).getText().toString());
                                // A field named recipient_fax, in any letter case, becomes the
                                // provider's fax number and is left out of cf, so it never appears
                                // in the generated provider address.
                                if (tempCF.getVar_name().equalsIgnoreCase("recipient_fax")) {
                                    cancellation.setProviderFax(tempCF.getInput());
                                } else {
                                    cf += tempCF.getInput() + "\n";
                                }
                            }
                        }

                        // The signature counts as missing when its path is null, the literal text
                        // "null", or empty.
                        if (cancellation.getSubscriptionPath() == null || cancellation.getSubscriptionPath().equals(null) ||
                                cancellation.getSubscriptionPath().equals("null") || (cancellation.getSubscriptionPath().length() <= 0)) {
                            Utils.showSnack(getActivity(), content, R.string.cancellation_missing_subscription);
                            Utils.shakeView(subscription);
                            Utils.scrollToView(scrollView, subscription);
                            return;
                        }

                        // without a provider address, the custom field inputs are used as the provider address
                        if (!cancellation.getProviderHasAddress()) {
                            // trim removes the newline after the last input and any blank lines at
                            // either end, so "A\nB\n" becomes "A\nB".
                            cancellation.setProviderAddress(cf.trim());
                        }

                        // The letter text is read from the editor only here, just before the
                        // preview. The cast requires the host activity to be an
                        // ActivityCancellation.
                        cancellation.setText(text.getText().toString());
                        ((ActivityCancellation) getActivity()).showPreview(cancellation, create);
                    }
                }
            });

            subscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideKeyboard(getActivity(), text);
                    chooseMenu();
                }
            });

            // INVISIBLE rather than GONE keeps the provider address's space in the layout when the
            // provider has no stored address.
            if (!cancellation.getProviderHasAddress()) {
                providerAddress.setVisibility(View.INVISIBLE);
            } else {
                providerAddress.setVisibility(View.VISIBLE);
            }

            // Fills the user address and the signature image from stored values. Because
            // loadSignature also stores the path in cancellation, a stored signature already
            // passes the signature check in create.
            loadUser();

            if (UserAddress.getSignature(getActivity()) != null) {
                loadSignature(UserAddress.getSignature(getActivity()));
            }
        }
    }

    /**
     * Date picker for custom fields whose var_name contains "birth". The clicked view's id is the
     * field's index, set in drawCustomFields. Picking a date writes the formatted text into the
     * field and straight into the field's input.
     */
    private View.OnClickListener customFieldClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final EditText tempET = (EditText) view;
            try {
                int position = view.getId();
                final CustomFields tempCF = cancellation.getCustomFields().get(position);
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.generell_sdf));
                final Calendar myCalendar = Calendar.getInstance();
                // The default starting point is today minus 30 years. It is replaced below when
                // the field already holds a date in the generell_sdf pattern.
                myCalendar.add(Calendar.YEAR, -30);
                try {
                    // Empty or unparsable text throws here, is ignored, and leaves the
                    // 30-years-back default.
                    myCalendar.setTimeInMillis(sdf.parse(tempET.getText().toString()).getTime());
                } catch (Exception ignored) {
                }
                Utils.hideKeyboard(getActivity(), text);
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), Utils.getDatePickerDialogTheme(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                Calendar tempDate = Calendar.getInstance();
                                tempDate.set(Calendar.YEAR, year);
                                tempDate.set(Calendar.MONTH, monthOfYear);
                                tempDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // Formats with the same sdf used for parsing, so a date picked now
                                // is parsed back on the next tap and the picker reopens at it.
                                tempET.setText(sdf.format(tempDate.getTime()));
                                tempCF.setInput(tempET.getText().toString());
                            }
                        }, myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            } catch (Exception ignore) {
                // If anything above fails, for example when the id is not a valid index, the field
                // becomes a normal typed input: it takes focus again and no longer opens a picker.
                tempET.setFocusable(true);
                tempET.setClickable(false);
                tempET.setOnClickListener(null);
            }
        }
    };

    /**
     * Rebuilds the input rows from scratch. Clearing both the list and the container first keeps
     * them the same length as the field list when this runs again.
     */
    private void drawCustomFields() {
        cfEditTexts.clear();
        cfContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < cancellation.getCustomFields().size(); i++) {
            // Inflated without a parent. The layout params are given when the row is added to the
            // container.
            View customfield = LayoutInflater.from(getActivity()).inflate(R.layout.item_custom_field, null);
            EditText tempET = customfield.findViewById(R.id.cancellation_customer_id);
            // The index becomes the view id, which customFieldClick uses to find the matching
            // field.
            tempET.setId(i);
            tempET.setHint(cancellation.getCustomFields().get(i).getName());
            // Prefills an input stored earlier. Typed text reaches the field objects only through
            // the create handler or the birth-date picker.
            tempET.setText(cancellation.getCustomFields().get(i).getInput());
            // Matches on var_name: cell_number and recipient_fax get a phone keyboard, any name
            // containing "birth" becomes a tap-only field that opens the date picker, and all
            // others keep the input type from the layout.
            if (cancellation.getCustomFields().get(i).getVar_name().toLowerCase().equalsIgnoreCase("cell_number")) {
                tempET.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (cancellation.getCustomFields().get(i).getVar_name().toLowerCase().contains("birth")) {
                tempET.setFocusable(false);
                tempET.setClickable(true);
                tempET.setOnClickListener(customFieldClick);
            } else if (cancellation.getCustomFields().get(i).getVar_name().toLowerCase().equalsIgnoreCase("recipient_fax")) {
                tempET.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            cfEditTexts.add(tempET);
            cfContainer.addView(customfield, params);
        }
    }

    /**
     * Offers the ways to set the signature by position in the cancellation_choose_menu array, so
     * that array's order must match the indices checked here. Any other position does nothing.
     */
    private void chooseMenu() {
        String[] options = getResources().getStringArray(R.array.cancellation_choose_menu);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (whichButton == 0) { // type name
                    chooseNameForSubscription();
                } else if (whichButton == 1) { // pick signature
                    Intent intent = new Intent(getActivity(), ActivityPickSignature.class);
                    // Started on the activity, so the result arrives there under
                    // REQ_CODE_SIGNATURE.
                    getActivity().startActivityForResult(intent, REQ_CODE_SIGNATURE);
                } else if (whichButton == 2) { // upload signature
                    ((ActivityCancellation) getActivity()).uploadSignature();
                }
            }
        });
        builder.setNegativeButton(R.string.generell_cancel, null);
        builder.show();
    }

    /**
     * Opens a dialog to type a name, which is drawn as an image and used as the signature. The
     * dialog is prefilled with the stored user name, and OK with empty text closes it with no
     * change.
     */
    private void chooseNameForSubscription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_nameforsubscription, null);
        final EditText name = layout.findViewById(R.id.nameforsubscriptio_name);
        final ImageView nameDel = layout.findViewById(R.id.nameforsubscription_name_del);

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete icon is shown and enabled only while the field holds text.
                if (s.length() > 0) {
                    nameDel.setVisibility(View.VISIBLE);
                    nameDel.setEnabled(true);
                } else {
                    nameDel.setVisibility(View.INVISIBLE);
                    nameDel.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        nameDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name.setText("");
            }
        });

        // The text watcher is added before this call, so setText fires onTextChanged and the
        // delete icon already matches the prefilled name.
        name.setText(UserAddress.getName(getActivity()));
        builder.setView(layout);

        builder.setPositiveButton(R.string.generell_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.hideKeyboard(getActivity(), name);
                        if (name.getText().toString().length() <= 0) {
                            return;
                        }
                        try {
                            // Draws the name as a bitmap with 32 dp text in the font color. The
                            // returned path becomes the signature image.
                            String path = Utils.textAsBitmap(getActivity(), name.getText().toString(),
                                    Utils.convertDpToPixel(32, getActivity()),
                                    getActivity().getResources().getColor(R.color.font));
                            // The type and input are stored before loadSignature, which reads the
                            // type back to decide whether to copy the typed input into
                            // cancellation.
                            UserAddress.setSignatureType(getActivity(), UserAddress.SIGNATURE_TYP_TYPE);
                            UserAddress.setSignatureInput(getActivity(), name.getText().toString());
                            loadSignature(path);
                        } catch (Exception e) {
                            // Any failure while drawing or storing is shown as an error dialog
                            // with the exception text, and the current signature stays as it was.
                            Api.showError(getActivity(), getString(R.string.generell_error), e.toString());
                        }
                    }
                });
        builder.setNegativeButton(R.string.generell_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.hideKeyboard(getActivity(), name);
                    }
                });
        builder.show();
    }

    /**
     * Shows the stored name, street and city with zip on three lines, and the name again under the
     * signature. When no address is stored, both views stay unchanged.
     */
    public void loadUser() {
        if (isAdded() && getActivity() != null) {
            if (UserAddress.hasData(getActivity())) {
                userAddress.setText(UserAddress.getName(getActivity()) + "\n" + UserAddress.getStreet(getActivity()) + "\n" + UserAddress.getCityZip(getActivity()));
                subscription_name.setText(UserAddress.getName(getActivity()));
            }
        }
    }

    /**
     * Shows the image at path and records the path and the stored signature type in cancellation.
     * At the end it saves the path as the stored signature, which onViewCreated loads the next
     * time.
     */
    public void loadSignature(String path) {
        if (isAdded() && getActivity() != null) {
            Glide.with(this).load(path).apply(RequestOptions.noTransformation()).transition(DrawableTransitionOptions.withCrossFade()).into(subscription_img);
            cancellation.setSubscriptionPath(path);
            cancellation.setSubscriptionType(UserAddress.getSignatureType(getActivity()));
            // The typed input is copied only for the typed-name kind. For other kinds,
            // cancellation keeps whatever input it already had.
            if (cancellation.getSubscriptionType() != null &&
                    cancellation.getSubscriptionType().equalsIgnoreCase(UserAddress.SIGNATURE_TYP_TYPE)) {
                cancellation.setSubscriptionInput(UserAddress.getSignatureInput(getActivity()));
            }
            UserAddress.setSignature(getActivity(), path);
        }
    }

}
