/*
 * Tests the provider catalogue. Opening ActivityMain and running its services syncs from the
 * StubServer until the Realm holds 8 providers. ActivityPickProvider then lists them, searches
 * through the server and walks categories through ActivityCategory, and each pick ends in an
 * ActivityCancellation intent whose Cancellation extra is checked. Activities opened through start
 * are kept in started and destroyed after each test.
 */
package galdabex.kuendigung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import galdabex.kuendigung.bus.EventCloseAfterCancellation;
import galdabex.kuendigung.bus.EventLoadTopProviders;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.Category;
import galdabex.kuendigung.object.Provider;
import galdabex.kuendigung.object.ProviderFromCategory;
import galdabex.kuendigung.utils.MySingletonClass;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatalogueTest extends AppTest {
    /**
     * A copy-on-write list lets events be added from the posting thread while the test thread
     * reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Keeps every controller it builds, so destroyActivities can shut each one down after the
     * test.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        started.add(Robolectric.buildActivity(type, intent).setup());
        return type.cast(started.get(started.size() - 1).get());
    }

    @After
    public void destroyActivities() {
        started.forEach(c -> c.pause().stop().destroy());
    }

    @Subscribe
    public void onEvent(EventLoadTopProviders e) {
        events.add(e.mode + " " + e.success);
    }

    private ActivityMain openMain() throws Exception {
        ActivityMain main = start(ActivityMain.class, null);
        runServices();
        // Eight providers in the Realm marks the sync as done, and the tests below count list rows
        // from that.
        waitFor(() -> Realm.getDefaultInstance().where(Provider.class).findAll().size() == 8);
        return main;
    }

    private ActivityPickProvider openPicker() throws Exception {
        ActivityMain main = openMain();
        main.findViewById(R.id.kuendigen_choose).performClick();
        return start(ActivityPickProvider.class, shadowOf(main).getNextStartedActivity());
    }

    private RecyclerView list(ActivityPickProvider picker, String tag, int rows) {
        RecyclerView rv = picker.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recycler_view);
        // Adapters fill asynchronously, so the row count is awaited before rows are used.
        waitFor(() -> rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    private void click(View rv, int row) {
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its visible rows.
        // Without this, findViewHolderForAdapterPosition returns null.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        ((RecyclerView) rv).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_provider_content).performClick();
    }

    /** A query that replaces the one before it (same length, no extension) filters the whole list again. */
    private void search(Activity a, RecyclerView list, String before, String query, int rows) {
        EditText search = a.findViewById(R.id.search);
        search.setText(before);
        search.setText(query);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    private Cancellation opened(Activity picker, String idString) {
        // peek waits without consuming the intent, and the next line then takes it.
        waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityCancellation.class.getName(), intent.getComponent().getClassName());
        Cancellation c = (Cancellation) intent.getSerializableExtra("CANCELLATION");
        assertEquals(idString, c.getProviderIdString());
        assertTrue(c.getProviderHasAddress());
        return c;
    }

    @Test
    public void syncFillsTheDatabaseAndTheOptions() throws Exception {
        EventBus.getDefault().register(this);
        try {
            openMain();
            // Two events arrive: first categories, then top providers, both successful.
            waitFor(() -> events.size() == 2);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(Arrays.asList(FragmentProvider.MODE_KATEGORIEN + " true", FragmentProvider.MODE_TOP_ANBIETER + " true"), events);
        // A single init request supplies categories, providers and the payment and shipping
        // options.
        assertEquals(1, server.received("init").size());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(8, realm.where(Category.class).findAll().size());
        assertEquals(2, realm.where(ProviderFromCategory.class).equalTo("category_id", 32).findAll().size());
        assertEquals("Internet & DSL", realm.where(Provider.class).equalTo("id", 108).findFirst().getCategory_name());
        assertEquals(4, MySingletonClass.getInstance().getPaymentOptionArrayList().size());
        assertEquals("Fax", MySingletonClass.getInstance().getShippingOptionArrayList().get(2).getTitle());
    }

    @Test
    public void pickFromTheListOpensItsCancellationUntilClosed() throws Exception {
        ActivityPickProvider picker = openPicker();
        click(list(picker, "PROVIDERS", 8), 0);
        Cancellation c = opened(picker, "stadtwerke-musterstadt");
        assertTrue(c.getProviderAddress().startsWith("Stadtwerke Musterstadt GmbH"));
        assertEquals("Kundennummer", c.getCustomFields().get(0).getName());
        assertFalse(picker.isFinishing());
        // Posting EventCloseAfterCancellation makes the picker finish.
        EventBus.getDefault().post(new EventCloseAfterCancellation());
        waitFor(picker::isFinishing);
    }

    @Test
    public void searchGoesThroughTheServerAndAnEmptyQueryRestoresTheList() throws Exception {
        ActivityPickProvider picker = openPicker();
        EditText search = picker.findViewById(R.id.search);
        search.setText("fitness");
        RecyclerView rv = list(picker, "PROVIDERS", 2);
        // The search request carries the text as q=fitness, and the query is also logged under the
        // Analytics tag.
        assertEquals("q=fitness", server.received("providers/search").get(0).query);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("search: fitness")));
        click(rv, 1);
        opened(picker, "muskelwerk-musterdorf");
        search.setText("");
        // The empty query restores all 8 rows at once, without waiting for the server.
        assertEquals(8, rv.getAdapter().getItemCount());
    }

    @Test
    public void pickThroughCategoriesOpensItsCancellation() throws Exception {
        ActivityPickProvider picker = openPicker();
        ((TabLayout) picker.findViewById(R.id.tabs)).getTabAt(1).select();
        // The categories tab shows 3 top-level rows, and the query ener narrows them to one.
        RecyclerView categories = list(picker, "CATEGORIES", 3);
        search(picker, categories, "tele", "ener", 1);
        click(categories, 0);
        // Each level of ActivityCategory returns its pick as a result. These results are forwarded
        // by hand: from the provider list to the sub-category screen, and from there to the
        // picker.
        Intent energy = shadowOf(picker).getNextStartedActivity();
        ActivityCategory sub = start(ActivityCategory.class, energy);
        click(sub.findViewById(R.id.recycler_view), 1);
        Intent power = shadowOf(sub).getNextStartedActivity();
        ActivityCategory providers = start(ActivityCategory.class, power);
        // The second ActivityCategory is titled with the sub-category it lists.
        assertEquals("Strom", providers.getSupportActionBar().getTitle());
        search(providers, providers.findViewById(R.id.recycler_view), "stad", "nord", 1);
        click(providers.findViewById(R.id.recycler_view), 0);
        // Picking a provider finishes this ActivityCategory at once, with its result set.
        assertTrue(providers.isFinishing());
        shadowOf(sub).receiveResult(power, shadowOf(providers).getResultCode(), shadowOf(providers).getResultIntent());
        assertTrue(sub.isFinishing());
        shadowOf(picker).receiveResult(energy, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        opened(picker, "nordlicht-energie-beispiel");
    }

    @Test
    public void aFailedDetailsLoadShowsTheError() throws Exception {
        ActivityPickProvider picker = openPicker();
        Provider unknown = new Provider();
        unknown.setId(999);
        unknown.setId_string("gibt-es-nicht");
        unknown.setName("Unbekannt");
        // A provider id the server does not know is added to the Realm, and it appears as the
        // ninth row.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(unknown));
        click(list(picker, "PROVIDERS", 9), 8);
        // ProgressDialog extends AlertDialog, so the loading dialog is skipped until the error
        // dialog replaces it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("Anbieter nicht gefunden", shadowOf(error).getMessage());
        // A failed load starts no cancellation activity.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }
}
