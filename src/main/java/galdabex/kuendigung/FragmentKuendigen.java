/*
 * Start screen for a new cancellation: a subtitle with its middle part tinted, three Glide images,
 * and a button that opens the provider picker in MODE_START_CANCELLATION. If the app's private
 * SharedPreferences have no "accepted" key, a non-cancelable terms dialog is built and shown on
 * each view creation. Its accept button writes that key, and its two links open the terms and
 * legal URLs. onDestroyView dismisses the dialog together with the view.
 */
package galdabex.kuendigung;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class FragmentKuendigen extends Fragment {
    private ImageView welcomeBuddy;
    private ImageView welcomeBuddyBottom;
    private ImageView mailBuddy;
    private TextView choose;
    private TextView subtitle;
    /**
     * Holds the terms dialog; it stays null when the terms were already accepted before the first
     * view, and otherwise keeps the last dialog built.
     */
    private Dialog dialogAGB;

    public FragmentKuendigen() {
    }

    public static FragmentKuendigen newInstance() {
        FragmentKuendigen fragment = new FragmentKuendigen();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained, the fields survive configuration changes, but onViewCreated
        // runs again and repeats the acceptance check.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_kuendigen, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        welcomeBuddy = view.findViewById(R.id.kuendigen_welcome_buddy);
        welcomeBuddyBottom = view.findViewById(R.id.kuendigen_welcome_buddy_bottom);
        mailBuddy = view.findViewById(R.id.kuendigen_mail_buddy);
        choose = view.findViewById(R.id.kuendigen_choose);
        subtitle = view.findViewById(R.id.kuendigen_subtitle);

        // Any exception while styling is swallowed, leaving the subtitle as the layout sets it.
        try {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(R.string.kuendigen_subtitle_one)).append(getString(R.string.kuendigen_subtitle_two)).append(getString(R.string.kuendigen_subtitle_three));
            ForegroundColorSpan fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent));
            // Only the middle of three parts is tinted: the span runs from the length of part one
            // to that length plus part two's; with lengths 10, 4 and 8 it covers 10–14 and leaves
            // part three plain.
            sb.setSpan(fcs, getString(R.string.kuendigen_subtitle_one).length(), getString(R.string.kuendigen_subtitle_one).length() + getString(R.string.kuendigen_subtitle_two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitle.setText(sb, TextView.BufferType.SPANNABLE);
        } catch (Exception ignored) {
        }

        Glide
                .with(this)
                .load(R.drawable.welcome_buddy)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(welcomeBuddy);

        Glide
                .with(this)
                .load(R.drawable.welcome_buddy_bottom)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(welcomeBuddyBottom);

        Glide
                .with(this)
                .load(R.drawable.mail_machine)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mailBuddy);

        MaterialRippleLayout.on(choose)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded() || getActivity() == null) return;
                // Tapping the button starts the provider picker in the mode that begins a new
                // cancellation.
                Utils.startProviderPick(getActivity(), ActivityPickProvider.MODE_START_CANCELLATION);
            }
        });

        // Only the key's presence matters: null means not yet accepted, and the stored empty
        // string is just a marker. The preferences file is named after the package name.
        if (getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).getString("accepted", null) == null) {
            dialogAGB = new Dialog(getContext());
            dialogAGB.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so back presses and outside touches leave it open; only the accept
            // button below closes it.
            dialogAGB.setCancelable(false);
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_agb, null);
            TextView buttonAccept = dialogView.findViewById(R.id.button_accept);
            TextView textAgb = dialogView.findViewById(R.id.text_agb);
            TextView textPrivacy = dialogView.findViewById(R.id.text_privacy);
            buttonAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The marker is written before the dialog closes, so the next check in
                    // onViewCreated finds it; apply() updates the in-memory preferences at once
                    // and writes to disk in the background.
                    getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE).edit().putString("accepted", "").apply();
                    dialogAGB.cancel();
                }
            });
            textAgb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the terms page leaves the dialog in place, so acceptance is still
                    // required afterwards.
                    Utils.openUrl(getActivity(), getString(R.string.url_agb));
                }
            });
            textPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the legal page, and like the terms link it does not close the dialog.
                    Utils.openUrl(getActivity(), getString(R.string.url_legal));
                }
            });
            dialogAGB.setContentView(dialogView);
            dialogAGB.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view shows the dialog again while the terms are not accepted
        if (dialogAGB != null) {
            // Dismissing here keeps the dialog from staying on screen after its view is gone.
            dialogAGB.dismiss();
        }
    }
}
