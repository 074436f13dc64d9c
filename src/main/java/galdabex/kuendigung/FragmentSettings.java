/*
 * Builds a settings screen of nine text rows, each given the same ripple effect and a click
 * action. Rows open a web page through Utils.openUrl, open ActivityWebView in imprint mode, start
 * the rate-app flow, or compose a feedback mail from string resources. The fragment holds no state
 * beyond the row references, all set in onViewCreated before any listener can fire.
 */
package galdabex.kuendigung;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;

public class FragmentSettings extends Fragment {

    private TextView legal;
    private TextView agb;
    private TextView about;
    private TextView rate;
    private TextView feedback;
    private TextView imprint;
    private TextView peaches;
    private TextView buddy;
    private TextView galdabex;

    /**
     * The arguments Bundle is empty; the screen takes no parameters.
     */
    public static FragmentSettings newInstance() {
        FragmentSettings fragment = new FragmentSettings();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentSettings() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance survives configuration changes, but the views are still inflated
        // again, so onViewCreated rebinds every row each time.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getActivity is needed for the ripple colour and every click target, so returning here
        // leaves the rows without ripples or click handlers.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        legal = view.findViewById(R.id.settings_legal);
        agb = view.findViewById(R.id.settings_agb);
        about = view.findViewById(R.id.settings_about);
        rate = view.findViewById(R.id.settings_rate);
        feedback = view.findViewById(R.id.settings_feedback);
        imprint = view.findViewById(R.id.settings_imprint);
        peaches = view.findViewById(R.id.settings_peaches);
        buddy = view.findViewById(R.id.settings_buddy);
        galdabex = view.findViewById(R.id.settings_galdabex);

        // Ripple drawn over the content in the accent colour at alpha 0.2 for 150 ms; with delayed
        // click turned off the click listener fires immediately instead of after the animation.
        // The same builder is repeated for each row, so a change here applies to this row only.
        MaterialRippleLayout.on(legal).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(agb).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(about).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(rate).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(feedback).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(imprint).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(peaches).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(buddy).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        MaterialRippleLayout.on(galdabex).rippleDelayClick(false).rippleOverlay(true).rippleHover(true)
                .rippleColor(getActivity().getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150).create();

        // peaches and galdabex open fixed addresses written in the code, while buddy and the
        // legal rows take theirs from string resources.
        peaches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openUrl(getActivity(),"http://www.design-studio.example/home.html");
            }
        });

        buddy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openUrl(getActivity(),getActivity().getString(R.string.url_homepage));
            }
        });

        galdabex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openUrl(getActivity(),"https://www.developer.example");
            }
        });

        imprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The imprint is shown inside the app; the MODE extra tells ActivityWebView which
                // page to load.
                Intent intent = new Intent(getActivity(), ActivityWebView.class);
                intent.putExtra("MODE", ActivityWebView.MODE_IMPRINT);
                startActivity(intent);
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.rateApp(getActivity());
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Address and subject come from string resources and the body is left empty for
                // the user to write.
                Utils.sendMail(getActivity(), getString(R.string.contact_email), getString(R.string.contact_subject),"");
            }
        });

        legal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The legal, about and agb rows read their addresses from string resources at
                // click time, so each locale can point to its own page.
                Utils.openUrl(getActivity(), getString(R.string.url_legal));
            }
        });

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrl(getActivity(), getString(R.string.url_about));
            }
        });

        agb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrl(getActivity(), getString(R.string.url_agb));
            }
        });

    }

    /**
     * Nothing to release here: the click listeners belong to the views and go away with them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
