/*
 * Robolectric tests of the contracts screen: adding through the provider picker, editing from the
 * sorted list, deleting by long press, refusing a save that has no provider, reminder alarms that
 * fire notifications, and rescheduling after boot. The row, text and assertHead helpers read the
 * on-screen list. They depend on main, which only showContracts assigns, so any test that reads
 * rows must call showContracts first. store and count work on the default Realm directly, so a
 * test can seed contracts before any activity exists and check what was persisted.
 */
package galdabex.kuendigung;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import galdabex.kuendigung.object.Contract;
import galdabex.kuendigung.object.Provider;
import galdabex.kuendigung.utils.Alarm;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ContractsTest extends AppTest {

    /**
     * Assigned only by showContracts; row, assertHead and delete all read it.
     */
    private ActivityMain main;

    /**
     * The list is measured and laid out at a fixed 1080×1920 before the lookup, because
     * findViewHolderForAdapterPosition only returns holders that are laid out. Position 0 is the
     * head row with the total and count. Contracts start at position 1.
     */
    private RecyclerView.ViewHolder row(int i) {
        waitFor(() -> true);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i);
    }

    private String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * The expected total goes through the default-locale currency formatter, so it matches
     * whatever the app formats under the same JVM locale. The count is only checked as the
     * subline's ending, for example "2 Verträge".
     */
    private void assertHead(double sum, String count) {
        assertEquals(NumberFormat.getCurrencyInstance().format(sum), text(row(0), R.id.item_contracts_head_title));
        assertTrue(text(row(0), R.id.item_contracts_head_subline).endsWith(count));
    }

    private void showContracts() throws Exception {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.menu_contracts).performClick();
        waitFor(() -> true);
    }

    /**
     * Consumes the intent that from last started, so each call must follow exactly one start of
     * ActivityAddContract.
     */
    private ActivityAddContract open(Activity from) {
        return Robolectric.buildActivity(ActivityAddContract.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Skips the real picker: it clicks the provider field, takes the started-for-result request
     * and answers it with RESULT_OK and the three provider extras, the same shape the picker
     * itself returns.
     */
    private void pick(ActivityAddContract add, String name, int id, String idString) {
        add.findViewById(R.id.add_contract_provider).performClick();
        Intent result = new Intent().putExtra("PROVIDER_NAME", name).putExtra("PROVIDER_ID", id).putExtra("PROVIDER_ID_STRING", idString);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    /**
     * Types the cost text and triggers the toolbar's save action, as a user would. Whether the
     * activity then finishes tells if the save was accepted.
     */
    private void save(ActivityAddContract add, String costs) {
        ((TextView) add.findViewById(R.id.add_contract_costs)).setText(costs);
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        waitFor(() -> true);
    }

    /**
     * copyToRealmOrUpdate replaces any stored contract with the same id. The provider id string is
     * set to the name, because these tests only use it to tell rows apart.
     */
    private void store(long id, String name, double cost, boolean remind, long remindsAt) {
        Contract c = new Contract();
        c.setId(id);
        c.setProviderName(name);
        c.setProviderIdString(name);
        c.setCost(cost);
        c.setRemind(remind);
        c.setRemindsAt(new Date(remindsAt));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.copyToRealmOrUpdate(c));
        realm.close();
    }

    @Test
    public void addsThroughThePickerAndEditsFromTheSortedList() throws Exception {
        showContracts();
        // The picker is then driven with the Provider whose id is 101 read from Realm, so that
        // provider has to be present by that step.
        runServices();
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
        Toolbar bar = main.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.action_add).isVisible());

        bar.getMenu().performIdentifierAction(R.id.action_add, 0);
        ActivityAddContract add = open(main);
        add.findViewById(R.id.add_contract_provider).performClick();
        Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
        ActivityPickProvider picker = Robolectric.buildActivity(ActivityPickProvider.class, request).setup().get();
        Realm realm = Realm.getDefaultInstance();
        // Selecting a provider must finish the picker. Its result code and intent are then handed
        // back to the add screen as the real result.
        picker.consumeClick(realm.where(Provider.class).equalTo("id", 101).findFirst());
        assertTrue(picker.isFinishing());
        shadowOf(add).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Stadtwerke Musterstadt", ((TextView) add.findViewById(R.id.add_contract_provider)).getText().toString());
        // "1.234,50" uses a dot for grouping and a comma for decimals; the later total of 1239.5 =
        // 1234.5 + 5 only holds if it is parsed as 1234.5.
        save(add, "1.234,50");
        assertTrue(add.isFinishing());

        bar.getMenu().performIdentifierAction(R.id.action_add, 0);
        add = open(main);
        pick(add, "Anbieter B", 7, "anbieter-b");
        save(add, "5");
        assertEquals(2, realm.where(Contract.class).findAll().size());
        assertEquals(View.GONE, main.findViewById(R.id.emptyView).getVisibility());
        // Rows are ordered by provider name, so "Anbieter B" comes before the provider added
        // first.
        assertEquals("Anbieter B", text(row(1), R.id.item_contracts_normal_name));
        assertEquals("Stadtwerke Musterstadt", text(row(2), R.id.item_contracts_normal_name));
        assertHead(1239.5, "2 Verträge");

        // Tapping a row's content reopens ActivityAddContract in edit mode. Saving there must
        // update the row: the count stays 2 and the total becomes 10 + 5 = 15.
        row(2).itemView.findViewById(R.id.content).performClick();
        add = open(main);
        assertEquals(add.getString(R.string.add_contract_title_edit), add.getSupportActionBar().getTitle());
        save(add, "10");
        assertEquals(2, realm.where(Contract.class).findAll().size());
        assertEquals(10.0, realm.where(Contract.class).equalTo("providerIdString", "stadtwerke-musterstadt").findFirst().getCost(), 0);
        assertHead(15, "2 Verträge");
        realm.close();
    }

    @Test
    public void longPressDeletesOnlyAfterConfirming() throws Exception {
        // "Zeta" and "alpha" test the sort: a plain string compare would put "Zeta" first, since
        // uppercase sorts before lowercase. The list must show "alpha" at row 1, so the ordering
        // ignores case. The total is 9.99 + 5 = 14.99.
        store(1, "Zeta", 9.99, false, 0);
        store(2, "alpha", 5, false, 0);
        showContracts();
        assertHead(14.99, "2 Verträge");
        // BUTTON_NEGATIVE must leave both contracts. Only a confirmed delete removes one, after
        // which the subline switches to the singular "1 Vertrag".
        delete("alpha", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count());
        delete("alpha", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> count() == 1);
        assertHead(9.99, "1 Vertrag");
        delete("Zeta", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> count() == 0);
        // With no contracts left, the empty view replaces the list instead of sitting beside it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view).getVisibility());
    }

    /**
     * The long press opens a platform AlertDialog whose first list item is the delete label.
     * Choosing it opens an appcompat confirmation that names the contract, and button decides the
     * outcome.
     */
    private void delete(String name, int button) {
        assertEquals(name, text(row(1), R.id.item_contracts_normal_name));
        assertTrue(row(1).itemView.findViewById(R.id.content).performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.generell_delete), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains(name));
        confirm.getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void saveIsRefusedWithoutAProvider() {
        // Built without an intent, so the screen starts with no provider. The save is refused with
        // a snackbar, the activity stays open and nothing is stored.
        ActivityAddContract add = Robolectric.buildActivity(ActivityAddContract.class).setup().get();
        save(add, "5");
        assertFalse(add.isFinishing());
        TextView snack = add.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(add.getString(R.string.add_contract_missing_provider), snack.getText().toString());
        assertEquals(0, count());
    }

    @Test
    public void aReminderIsScheduledAndFiresAsANotification() throws Exception {
        ActivityAddContract add = Robolectric.buildActivity(ActivityAddContract.class).setup().get();
        pick(add, "Stadtwerke Musterstadt", 101, "stadtwerke-musterstadt");
        add.findViewById(R.id.add_contract_remind).performClick();
        add.findViewById(R.id.add_contract_reminds_at).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 means January: the reminder date is 15 January
        // 2030.
        date.updateDate(2030, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        save(add, "5");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Date.getYear counts from 1900, so 2030 appears as 130. Year and day of month are read in
        // the default time zone, the same one the picker used.
        assertEquals(2030 - 1900, new Date(alarm.getTriggerAtMs()).getYear());
        assertEquals(15, new Date(alarm.getTriggerAtMs()).getDate());
        // Sending the alarm's own PendingIntent runs the reminder path as the system would. The
        // notification must name the provider and use a channel that has been created.
        alarm.operation.send();
        waitFor(() -> true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).contains("Stadtwerke Musterstadt"));
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        // a second contract's reminder shows beside the first
        store(2, "Gaswerk Beispielstadt", 5, true, 1900000000000L);
        // The receiver is addressed directly with CONTRACT_ID as a long. Two notifications are
        // expected because each contract's reminder gets its own notification rather than
        // replacing the other.
        app.sendBroadcast(new Intent(app, Alarm.class).putExtra("CONTRACT_ID", 2L));
        waitFor(() -> true);
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        notifications.cancelAll();
        // The id is read back from Realm because the add screen assigned it when saving the first
        // contract.
        long id = Realm.getDefaultInstance().where(Contract.class).findFirst().getId();
        add = Robolectric.buildActivity(ActivityAddContract.class, new Intent(app, ActivityAddContract.class).putExtra("CONTRACT_ID", id)).setup().get();
        // Clicking the remind switch of a contract that already reminds turns the reminder off.
        // The save must cancel its alarm.
        add.findViewById(R.id.add_contract_remind).performClick();
        save(add, "5");
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // The old PendingIntent is sent again after the reminder was turned off. No notification
        // may appear, so the receiver checks the stored contract rather than trusting the alarm.
        alarm.operation.send();
        waitFor(() -> true);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aBootSchedulesTheRemindersAgain() {
        // Both contracts have a reminder time, but only the one with remind set may be rescheduled
        // on boot, and at exactly its stored remindsAt.
        store(1, "Zeta", 9.99, true, 1900000000000L);
        store(2, "alpha", 5, false, 1900000000000L);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> true);
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(1900000000000L, alarms.get(0).getTriggerAtMs());
    }

    /**
     * Opens and closes its own Realm instance, so it can be polled inside waitFor lambdas on any
     * test thread.
     */
    private long count() {
        Realm realm = Realm.getDefaultInstance();
        long n = realm.where(Contract.class).findAll().size();
        realm.close();
        return n;
    }
}
