/*
 * Uses AlarmManager to wake the device at a contract's reminder time. When the broadcast arrives,
 * it looks the contract up in Realm by id and shows a reminder notification if reminding is still
 * on. setAlarm either schedules or cancels, depending on the contract's remind flag.
 */
package galdabex.kuendigung.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galdabex.kuendigung.object.Contract;
import galdabex.kuendigung.push.FirebaseMessagingService;

import io.realm.Realm;

/**
 * Schedules a contract's reminder and shows it when it fires.
 */
public class Alarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Realm realm = Realm.getDefaultInstance();
        // The contract is checked again here, so one that was deleted or switched off after
        // scheduling shows nothing.
        Contract contract = realm.where(Contract.class).equalTo("id", intent.getLongExtra("CONTRACT_ID", 0)).findFirst();
        if (contract != null && contract.getRemind()) {
            // copyFromRealm detaches the contract so that it stays readable after realm.close
            // below.
            FirebaseMessagingService.sendNotificationReminder(context, realm.copyFromRealm(contract));
        }
        realm.close();
    }

    public static void setAlarm(Context c, Contract contract) {
        Intent intent = new Intent(c, Alarm.class);
        intent.putExtra("CONTRACT_ID", contract.getId());
        // The contract id, cut to an int, is the request code, so each contract has its own
        // pending intent. FLAG_UPDATE_CURRENT then replaces that contract's earlier alarm instead
        // of adding another, and cancel finds the same pending intent because the intents match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, (int) contract.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (contract.getRemind()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, contract.getRemindsAt().getTime(), pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }
}
