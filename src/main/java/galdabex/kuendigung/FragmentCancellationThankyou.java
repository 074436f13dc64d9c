/*
 * Builds the closing screen shown after a cancellation: two subtitles, each made of two string
 * resources with one part tinted in the accent color, a rate button that hands off to
 * Utils.rateApp, and an image loaded with Glide. It takes no arguments, and all its content comes
 * from resources.
 */
package galdabex.kuendigung;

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

import me.grantland.widget.AutofitTextView;

public class FragmentCancellationThankyou extends Fragment {
    private ImageView buddy;
    private AutofitTextView rate;
    private TextView subtitle;
    private TextView subtitle2;

    public FragmentCancellationThankyou() {
    }

    /**
     * The arguments bundle stays empty, and nothing reads from it.
     */
    public static FragmentCancellationThankyou newInstance() {
        FragmentCancellationThankyou fragment = new FragmentCancellationThankyou();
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
        // Retaining the instance keeps it across configuration changes, while the view is inflated
        // again each time.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_cancellation_finish, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null || !isAdded()) return;

        buddy = view.findViewById(R.id.buddy);
        rate = view.findViewById(R.id.cancellation_finish_rate);
        subtitle = view.findViewById(R.id.cancellation_finish_subtitle_one);
        subtitle2 = view.findViewById(R.id.cancellation_finish_subtitle_two);

        // Any exception while building the styled text is swallowed, so the subtitles then keep
        // whatever text the layout gives them.
        try {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(getString(R.string.cancellation_finish_title_one)).append(getString(R.string.cancellation_finish_title_two));
            ForegroundColorSpan fcs = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent));
            // Colors only the first part, from 0 to its length; with parts of 5 and 7 characters
            // the span covers 0–5 and the last 7 stay uncolored. EXCLUSIVE_EXCLUSIVE keeps text
            // inserted at either edge later out of the span.
            sb.setSpan(fcs, 0, getString(R.string.cancellation_finish_title_one).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitle.setText(sb, TextView.BufferType.SPANNABLE);


            SpannableStringBuilder sb2 = new SpannableStringBuilder();
            sb2.append(getString(R.string.cancellation_finish_buddy_title_one)).append(getString(R.string.cancellation_finish_buddy_title_two));
            ForegroundColorSpan fcs2 = new ForegroundColorSpan(getActivity().getResources().getColor(R.color.colorAccent));
            // The tinted part here is the second one: the span starts where part one ends and runs
            // to the combined length, so lengths 5 and 7 give the range 5–12.
            sb2.setSpan(fcs2, getString(R.string.cancellation_finish_buddy_title_one).length(), getString(R.string.cancellation_finish_buddy_title_one).length() + getString(R.string.cancellation_finish_buddy_title_two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitle2.setText(sb2, TextView.BufferType.SPANNABLE);
        } catch (Exception ignored) {
        }

        // Same white 150 ms ripple at 20% alpha, with the click not delayed.
        MaterialRippleLayout.on(rate)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps after the fragment has been detached, because rateApp needs the
                // activity.
                if (!isAdded() || getActivity() == null) return;
                Utils.rateApp(getActivity());
            }
        });

        Glide
                .with(this)
                .load(R.drawable.buddy_chocolate)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(buddy);
    }
}
