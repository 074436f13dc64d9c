/*
 * Routes an incoming link to the right screen. Links containing "feedback" open outside the app,
 * and other valid URLs open in ActivityWebView. Anything else goes to an App Invite lookup through
 * Google Play services, and a deep link found there is parsed into a provider id and passed to
 * Api.startProviderDetails. The loaded details come back as an EventLoadProviderDetails on
 * EventBus. onEvent then navigates up and opens ActivityCancellation, or shows an error. The
 * EventBus registration in onCreate is undone in onDestroy, including when onCreate returns early.
 */
package galdabex.kuendigung;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.bus.EventLoadProviderDetails;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.utils.Utils;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("FieldCanBeLocal")
public class ActivityDeepLink extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Auto-managed with this activity as owner, so the library connects and disconnects it along
     * the activity lifecycle.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Starts true and is set to false only by onConnectionFailed.
     */
    private boolean hasGooglePlayServicesInstalled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deeplink);

        EventBus.getDefault().register(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar was just given the toolbar; the title stays
        // while provider details load.
        getSupportActionBar().setTitle(getString(R.string.loading_provider_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(getIntent() != null && getIntent().getData() != null){

            String uri = getIntent().getDataString();

            // The "feedback" test comes before the URL check, so a valid URL containing "feedback"
            // is opened outside the app rather than in the web view.
            if(uri != null && uri.length() > 0 && uri.contains("feedback")) {
                // go to the website
                Utils.openUrl(this, uri);

                // finish plus return keeps the App Invite lookup below from running for links
                // already handled.
                finish();
                return;
            }else if(uri != null && uri.length() > 0 && URLUtil.isValidUrl(uri)){
                Intent intent = new Intent(this, ActivityWebView.class);
                intent.putExtra("URL", uri);
                startActivity(intent);

                finish();
                return;
            }

        }

        // Create an auto-managed GoogleApiClient with access to App Invite.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();

        // Check for App Invite invitations without launching the deep link automatically.
        boolean autoLaunchDeepLink = false;
        // With auto-launch off, the library does not start the deep link itself; the result only
        // reaches this callback.
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();

                                    // May be null or empty; such values fall through to
                                    // startCancellation, which shows the provider picker for null.
                                    String deepLink = AppInviteReferral.getDeepLink(intent);

                                    if(deepLink != null && deepLink.length() > 0){
                                        if(deepLink.contains("feedback")){
                                            // go to the website
                                            Utils.openUrl(ActivityDeepLink.this, deepLink);

                                            finish();
                                            return;
                                        }
                                    }

                                    // Every successful result that is not a feedback link ends
                                    // here, whatever the link holds.
                                    startCancellation(deepLink);
                                } else {
                                    startCancellation(null);
                                }
                            }
                        });

    }

    public void startCancellation(String uriLink) {
        if(uriLink == null || !uriLink.contains("/") || uriLink.equalsIgnoreCase("https://www.notice-service.example/") || uriLink.equalsIgnoreCase("http://www.notice-service.example/")){
            startProviderChoose(true);
        }else{
            try{
                Cancellation cancellation = new Cancellation();

                Uri uri = Uri.parse(uriLink);

                String path = uri.getPath();
                List<String> queryParameter = new ArrayList<>(uri.getQueryParameterNames());

                // The campaign is only read when a source is present, and it defaults to the empty
                // string when absent.
                if(queryParameter.contains("utm_source")){
                    String utmCampaign = "";
                    if(queryParameter.contains("utm_campaign")) {
                        utmCampaign = uri.getQueryParameter("utm_campaign");
                    }
                    UserAddress.setUtmSource(this,  uri.getQueryParameter("utm_source"), utmCampaign);
                }

                // Paths of two characters or fewer, such as "/" or "/a", carry no id. Every slash
                // is removed, so "/567/" also yields "567".
                if(path != null && path.length() > 2){
                    // the path holds the provider id
                    cancellation.setProviderIdString(path.replaceAll("/", ""));

                    Api.startProviderDetails(this, cancellation, false);
                }else{
                    // Only navigates back; no picker is shown in this case.
                    startProviderChoose(false);
                }

            }catch (Exception e){
                // Any failure while parsing or reading the link falls back to the picker.
                startProviderChoose(true);
            }
        }
    }

    /**
     * goBack runs first, so the picker opens after this screen has been left.
     */
    private void startProviderChoose(Boolean showPicker) {
        goBack();

        if(showPicker) {
            Utils.startProviderPick(this, ActivityPickProvider.MODE_START_CANCELLATION);
        }
    }


    /**
     * Uses the parent activity declared for this screen. If that needs a fresh task, or nothing
     * lies below, a stack of ActivityMain then the parent is built and this activity finishes;
     * otherwise it navigates up to the existing parent.
     */
    private void goBack(){
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        //noinspection ConstantConditions
        if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()){
            TaskStackBuilder.from(this)
                    .addNextIntent(new Intent(this, ActivityMain.class))
                    .addNextIntent(upIntent)
                    .startActivities();

            finish();
            return;
        }else {
            NavUtils.navigateUpTo(this, upIntent);
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                goBack();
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

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // enableAutoManage sends unresolved connection failures here.
        hasGooglePlayServicesInstalled = false;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Subscribe
    public void onEvent(final EventLoadProviderDetails event) {
        // Events marked fromPick belong to the picker flow and are ignored here, as are events
        // reaching an activity that is already finishing.
        if(isFinishing() || event.fromPick){
            return;
        }
        final ActivityDeepLink activity = this;
        // EventBus's default @Subscribe mode delivers on the posting thread, so UI work is moved
        // to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Api.hideLoading(activity);

                // On failure the activity stays open with the error shown, and no navigation
                // happens.
                if (!event.success) {
                    Api.showError(activity, getString(R.string.generell_error_network), event.error);
                    return;
                }

                // Leaving this screen before starting ActivityCancellation keeps the deep-link
                // screen out of the back stack.
                goBack();

                Intent intent = new Intent(activity, ActivityCancellation.class);
                intent.putExtra("CANCELLATION", event.cancellation);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate so the bus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
