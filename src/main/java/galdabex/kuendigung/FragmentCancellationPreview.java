/*
 * Shows a cancellation's generated document as an image preview, collects a contact email, and
 * hands the cancellation to the hosting activity for payment. The Cancellation comes in through
 * the arguments bundle written by newInstance and is read back in onCreate. onViewCreated binds
 * the views and wires the image tap to ActivityPreview with the document path. It also wires the
 * button, which checks the email, stores it through UserAddress and calls
 * ActivityCancellation.showPayment. Glide loads the document image, and its listener hides the
 * progress bar whether the load succeeds or fails.
 */
package galdabex.kuendigung;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class FragmentCancellationPreview extends Fragment {

    private RelativeLayout content;
    private TextView chooseSend;
    private ImageView preview;
    private EditText email;
    private Cancellation cancellation;
    private ProgressBar progress;
    private ImageView buddy;
    private ImageView buddyBottom;
    private RelativeLayout previewContainer;

    public FragmentCancellationPreview() {
    }

    /**
     * Stores the cancellation under the "CANCELLATION" key that onCreate reads back; built through
     * the bare constructor instead, getArguments() returns null and onCreate throws a
     * NullPointerException.
     */
    public static FragmentCancellationPreview newInstance(Cancellation cancellation) {
        FragmentCancellationPreview fragment = new FragmentCancellationPreview();
        Bundle args = new Bundle();
        args.putSerializable("CANCELLATION", cancellation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one written in newInstance, and the cast assumes the stored value
        // is a Cancellation.
        cancellation = (Cancellation) getArguments().getSerializable("CANCELLATION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the instance retained, onCreate and the cancellation field are not rebuilt on
        // configuration changes; only the view is inflated again.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_cancellation_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stops setup when the fragment is no longer attached, since the steps below need the
        // activity and resources.
        if (getActivity() == null || !isAdded()) return;

        content = view.findViewById(R.id.content);
        previewContainer = view.findViewById(R.id.cancellation_preview_container);
        chooseSend = view.findViewById(R.id.cancellation_create);
        email = view.findViewById(R.id.cancellation_email);
        buddy = view.findViewById(R.id.buddy);
        buddyBottom = view.findViewById(R.id.buddy_bottom);
        progress = view.findViewById(R.id.progress);
        preview = view.findViewById(R.id.cancellation_preview_image);

        // Puts a white ripple at 20% alpha over the button for 150 ms, and the click fires without
        // waiting for the ripple to finish.
        MaterialRippleLayout.on(chooseSend)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.white))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded() || getActivity() == null) return;
                Intent preview = new Intent(getActivity(), ActivityPreview.class);
                // Passes the same document path that Glide loads into the thumbnail below, so the
                // opened preview shows the same file.
                preview.putExtra("PATH", cancellation.getDocumentPath());
                startActivity(preview);
            }
        });

        chooseSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded() || getActivity() == null) return;
                // The empty check runs first, so an empty field gets the missing-email message
                // rather than the invalid one; both failures shake the field and return before
                // anything is saved.
                if (email.getText().toString().length() <= 0) {
                    Utils.showSnack(getActivity(), content, R.string.cancellation_missing_email);
                    Utils.shakeView(email);
                    return;
                }

                if (!Utils.isValidEmail(email.getText().toString())) {
                    Utils.showSnack(getActivity(), content, R.string.cancellation_missing_email_invalid);
                    Utils.shakeView(email);
                    return;
                }

                // The email is saved only after both checks pass; the cast that follows requires
                // the host to be ActivityCancellation, and any other host throws a
                // ClassCastException.
                UserAddress.setEmail(getActivity(), email.getText().toString());
                ((ActivityCancellation) getActivity()).showPayment(cancellation, chooseSend);
            }
        });

        // Prefills the field with the stored email, so the address saved by the button handler
        // reappears the next time this screen opens.
        email.setText(UserAddress.getEmail(getActivity()));

        Glide
                .with(this)
                .load(R.drawable.welcome_buddy)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(buddy);

        Glide
                .with(this)
                .load(R.drawable.welcome_buddy_bottom)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(buddyBottom);

        // The placeholder shows while the document loads, and the fallback is used when the
        // document path is null.
        Glide
                .with(this)
                .load(cancellation.getDocumentPath())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.buddy_loading)
                        .fallback(R.drawable.buddy_loading))
                .transition(DrawableTransitionOptions.withCrossFade())
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Both callbacks hide the progress bar so it disappears whatever the
                        // outcome; returning false leaves Glide to do its normal handling of the
                        // target.
                        progress.setVisibility(View.GONE);
                        // The error dialog appears only when Glide supplies an exception;
                        // otherwise the failure just hides the progress bar.
                        if (e != null)
                            Api.showError(getActivity(), getString(R.string.generell_error), e.toString());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                }).into(preview);
    }
}
