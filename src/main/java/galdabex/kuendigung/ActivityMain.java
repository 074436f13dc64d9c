/*
 * Main screen. A navigation drawer switches between three fragments in R.id.container (cancel, my
 * contracts, settings) and starts FAQ, mail and link actions. Fragments are kept alive and swapped
 * by hide and show: fragmentShowing tracks the visible one, and changeFragment hides it before
 * showing or adding the target by tag. The toolbar title and the add menu item follow the shown
 * tag. Provider sync, push-token upload and analytics start on creation. EventLoadProviderDetails
 * results from the bus open ActivityCancellation.
 */
package galdabex.kuendigung;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import galdabex.kuendigung.analytics.Analytics;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.bus.EventLoadProviderDetails;
import galdabex.kuendigung.utils.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.android.material.navigation.NavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityMain extends AppCompatActivity {

    /**
     * The menu_ fields are drawer entries that all share menu_click, which tells them apart by
     * reference.
     */
    private LinearLayout menu_contracts;
    private LinearLayout menu_kuendigen;
    private LinearLayout menu_contact;
    private LinearLayout menu_faq;
    private LinearLayout menu_settings;
    private ImageView menu_fb;

    /**
     * The three screen fragments are created up front. After recreation the manager may hold
     * restored copies, which changeFragment finds by tag instead.
     */
    private FragmentKuendigen fragmentKuendigen;
    private FragmentMyContracts fragmentMyContracts;
    private FragmentSettings fragmentSettings;
    /**
     * Whichever fragment in the container is visible right now; it may be a restored instance
     * rather than one of the fields above.
     */
    private Fragment fragmentShowing;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use is null-checked.
     */
    private MenuItem add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        EventBus.getDefault().register(this);

        Api.startProviderSync(this, true);
        Api.uploadPushToken(this);
        Analytics.getInstance(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as drawer listener and syncing its state keeps the hamburger icon
        // in step with the drawer.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        menu_kuendigen = navigationView.findViewById(R.id.menu_kuendigen);
        menu_contact = navigationView.findViewById(R.id.menu_contact);
        menu_contracts = navigationView.findViewById(R.id.menu_contracts);
        menu_faq = navigationView.findViewById(R.id.menu_faq);
        menu_settings = navigationView.findViewById(R.id.menu_settings);
        menu_fb = navigationView.findViewById(R.id.menu_fb);

        // The same ripple settings are applied to all six drawer entries; with delayed click off,
        // the click fires at once instead of after the ripple.
        MaterialRippleLayout.on(menu_kuendigen)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(menu_contracts)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(menu_contact)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(menu_faq)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(menu_settings)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        MaterialRippleLayout.on(menu_fb)
                .rippleDelayClick(false)
                .rippleOverlay(true)
                .rippleHover(true)
                .rippleColor(getResources().getColor(R.color.colorAccent))
                .rippleAlpha(0.2f)
                .rippleDuration(150)
                .create();

        // A single shared listener handles all entries; see menu_click.
        menu_kuendigen.setOnClickListener(menu_click);
        menu_contracts.setOnClickListener(menu_click);
        menu_contact.setOnClickListener(menu_click);
        menu_faq.setOnClickListener(menu_click);
        menu_settings.setOnClickListener(menu_click);
        menu_fb.setOnClickListener(menu_click);

        fragmentSettings = FragmentSettings.newInstance();
        fragmentKuendigen = FragmentKuendigen.newInstance();
        fragmentMyContracts = FragmentMyContracts.newInstance();

        // A recreated activity gets its screens back: the one that was shown is hidden by the click below
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // Without this, the restored visible fragment would never be hidden and would overlap
            // the one shown next.
            if (restored.getId() == R.id.container && !restored.isHidden()) {
                fragmentShowing = restored;
            }
        }

        // Selects the cancel screen on start. After recreation this shows the restored "KUENDIGEN"
        // fragment found by tag rather than adding the new instance.
        menu_kuendigen.performClick();
    }

    /**
     * Hides the current fragment, then shows an existing fragment with the same tag or adds the
     * given one under that tag, so a tag is never added twice. The shown fragment becomes
     * fragmentShowing, and the title follows the tag. For "SETTINGS" the title becomes
     * menu_settings and add stays hidden.
     */
    private void changeFragment(Fragment fragment, String TAG){
        if(add != null){
            // The add item is hidden on every switch and made visible again only for the contracts
            // tag below.
            add.setVisible(false);
        }

        if(fragmentShowing != null) {
            // commitAllowingStateLoss lets the switch run even after state has been saved, at the
            // cost of the change not being restored.
            getSupportFragmentManager().beginTransaction().hide(fragmentShowing).commitAllowingStateLoss();
        }

        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG);

        if(f != null){
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(f).commitAllowingStateLoss();

            // The found fragment replaces the argument so fragmentShowing refers to what is
            // actually on screen.
            fragment = f;
        }else{
            // transaction
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.container, fragment, TAG).addToBackStack(null).commitAllowingStateLoss();
        }

        fragmentShowing = fragment;

        if(TAG.equals("KUENDIGEN")){
            getSupportActionBar().setTitle(getString(R.string.menu_kuendigen));
        }

        if(TAG.equals("SETTINGS")){
            getSupportActionBar().setTitle(getString(R.string.menu_settings));
        }

        // This tag is compared ignoring case, unlike the two above.
        if(TAG.equalsIgnoreCase("MY_CONTRACTS")){
            if(add != null){
                add.setVisible(true);
            }
            getSupportActionBar().setTitle(getString(R.string.menu_contracts));
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // instanceof rather than identity, so a restored cancel fragment also counts as the
            // home screen. Any other screen first returns to the cancel screen.
            if(!(fragmentShowing instanceof FragmentKuendigen)){
                if(menu_kuendigen != null) {
                    menu_kuendigen.performClick();
                }
            }else {
                // finish ends the activity directly instead of popping the back-stack entries that
                // changeFragment added.
                finish();
            }
        }
    }

    private View.OnClickListener menu_click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if(v == menu_kuendigen){
                // Re-selecting the screen already shown does nothing except close the drawer.
                if(fragmentShowing != fragmentKuendigen) {
                    // Recreated lazily in case the field was cleared.
                    if(fragmentKuendigen == null){
                        fragmentKuendigen = FragmentKuendigen.newInstance();
                    }
                    changeFragment(fragmentKuendigen, "KUENDIGEN");
                }
            }else if(v == menu_settings){
                if(fragmentShowing != fragmentSettings) {
                    if(fragmentSettings == null){
                        fragmentSettings = FragmentSettings.newInstance();
                    }
                    changeFragment(fragmentSettings, "SETTINGS");
                }
            }else if(v == menu_contracts){
                if(fragmentShowing != fragmentMyContracts) {
                    if(fragmentMyContracts == null){
                        fragmentMyContracts = FragmentMyContracts.newInstance();
                    }
                    changeFragment(fragmentMyContracts, "MY_CONTRACTS");
                }
            }else if(v == menu_faq){
                Utils.showFaq(ActivityMain.this);
            }else if(v == menu_contact){
                Utils.sendMail(ActivityMain.this, getString(R.string.contact_email), getString(R.string.contact_subject), "");
            }else if(v == menu_fb){
                Utils.openUrl(ActivityMain.this, getString(R.string.url_facebook));
            }

            // Every branch, including the external actions, ends by closing the drawer.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // Saving Add item
        add = menu.findItem(R.id.action_add);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The add action opens ActivityAddContract; it is visible only while the contracts
            // screen is shown.
            case R.id.action_add:

                Intent intent = new Intent(ActivityMain.this, ActivityAddContract.class);
                startActivity(intent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes view inflation through ViewPump for this activity's context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Subscribe
    public void onEvent(final EventLoadProviderDetails event) {
        // Events from the picker flow and events arriving while finishing are ignored.
        if(isFinishing() || event.fromPick){
            return;
        }
        final ActivityMain activity = this;
        // EventBus may deliver on a background thread, so the dialog and navigation run on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Api.hideLoading(activity);

                if (!event.success) {
                    // On failure an error is shown and no screen is opened.
                    Api.showError(activity, getString(R.string.generell_error_network), event.error);
                    return;
                }

                Intent intent = new Intent(activity, ActivityCancellation.class);
                intent.putExtra("CANCELLATION", event.cancellation);
                startActivity(intent);
                // The provider id is turned into a string by concatenating it with "", and it is
                // logged with the provider name after the screen starts.
                Analytics.getInstance(activity).analyzeTemplateSelected(event.cancellation.getProviderId()+"", event.cancellation.getProviderName());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}
