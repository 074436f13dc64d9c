/*
 * Checks under Robolectric that the main activity opens titled with the cancel menu string and
 * shows the fragment tagged KUENDIGEN. It also checks that the terms dialog's privacy text opens
 * the legal URL, that accepting closes the dialog, and that a later launch brings up no new terms
 * dialog.
 */
package galdabex.kuendigung;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityMainTest extends AppTest {

    @Test
    public void startsOnTheCancelScreenWithTheTermsUntilAccepted() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        assertEquals(activity.getString(R.string.menu_kuendigen), activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("KUENDIGEN").isVisible());

        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.text_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.url_legal), privacy.getDataString());
        terms.findViewById(R.id.button_accept).performClick();
        assertFalse(terms.isShowing());
        controller.pause().stop().destroy();

        // The second activity is built only after the first is destroyed, so the check below
        // covers accepted terms lasting past the activity's lifetime.
        Robolectric.buildActivity(ActivityMain.class).setup();
        // The latest dialog is still the first terms dialog, which shows that this second setup
        // opened none.
        assertSame(terms, ShadowDialog.getLatestDialog());
    }
}
