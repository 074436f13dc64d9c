/*
 * Tests drawer navigation and the settings screen of ActivityMain. Screens are fragments looked up
 * by tag; each switch must set the action bar title and show the add action only on the contracts
 * screen. External entries must start ACTION_VIEW or ACTION_SENDTO intents instead of changing
 * screens. Back first returns to the cancel screen, then finishes. After recreation the cancel
 * screen shows alone, and the imprint opens in ActivityWebView.
 */
package galdabex.kuendigung;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerSettingsTest extends AppTest {

    /**
     * Idling the main looper runs the work the click posts, such as fragment transactions, before
     * the started intent is read. The result is null if nothing was started.
     */
    private Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Checks the three things a screen switch must change together: title, visible fragment and
     * whether the add action shows.
     */
    private void assertScreen(ActivityMain a, String tag, int title, boolean add) {
        assertEquals(a.getString(title), a.getSupportActionBar().getTitle());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(tag).isVisible());
        assertEquals(add, ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add).isVisible());
    }

    private void assertView(Intent i, String url) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(url, i.getDataString());
    }

    @Test
    public void drawerSwitchesScreensOpensOutsideAndBacksOut() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        click(a, R.id.menu_contracts);
        assertScreen(a, "MY_CONTRACTS", R.string.menu_contracts, true);
        click(a, R.id.menu_settings);
        assertScreen(a, "SETTINGS", R.string.menu_settings, false);
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("MY_CONTRACTS").isVisible());

        assertView(click(a, R.id.menu_faq), a.getString(R.string.url_faq));
        assertView(click(a, R.id.menu_fb), a.getString(R.string.url_facebook));
        Intent mail = click(a, R.id.menu_contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + a.getString(R.string.contact_email), mail.getDataString());

        // The first back from the settings screen returns to the cancel screen instead of
        // finishing. Only the second back finishes the activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(a, "KUENDIGEN", R.string.menu_kuendigen, false);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsRowsOpenTheirPagesAndTheImprint() {
        // The controller is kept so the test can recreate the activity and later destroy it.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        // recreated (e.g. rotated) on the settings screen, it shows the cancel screen alone
        click(c.get(), R.id.menu_settings);
        c.recreate();
        // After recreate the controller holds a new instance, so the activity must be fetched
        // again.
        ActivityMain a = c.get();
        assertScreen(a, "KUENDIGEN", R.string.menu_kuendigen, false);
        assertFalse(a.getSupportFragmentManager().findFragmentByTag("SETTINGS").isVisible());
        click(a, R.id.menu_settings);
        assertView(click(a, R.id.settings_legal), a.getString(R.string.url_legal));
        assertView(click(a, R.id.settings_agb), a.getString(R.string.url_agb));
        assertView(click(a, R.id.settings_about), a.getString(R.string.url_about));
        assertView(click(a, R.id.settings_rate), a.getString(R.string.url_store));
        assertView(click(a, R.id.settings_buddy), a.getString(R.string.url_homepage));
        // These two rows use fixed addresses instead of string resources, so the test compares
        // against literals.
        assertView(click(a, R.id.settings_peaches), "http://www.design-studio.example/home.html");
        assertView(click(a, R.id.settings_galdabex), "https://www.developer.example");
        Intent mail = click(a, R.id.settings_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + a.getString(R.string.contact_email), mail.getDataString());
        assertEquals(a.getString(R.string.contact_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The imprint is not a browser link: it starts ActivityWebView with the MODE extra set to
        // MODE_IMPRINT. That screen then loads the imprint address from resources.
        Intent imprint = click(a, R.id.settings_imprint);
        assertEquals(ActivityWebView.MODE_IMPRINT, imprint.getIntExtra("MODE", 0));
        c.destroy();
        Activity web = Robolectric.buildActivity(ActivityWebView.class, imprint).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(web.getString(R.string.url_imprint), shadowOf(view).getLastLoadedUrl());
    }
}
