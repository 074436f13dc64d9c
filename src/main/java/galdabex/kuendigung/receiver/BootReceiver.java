/*
 * On receiving its broadcast, re-registers an alarm through Alarm.setAlarm for every stored
 * contract whose remind flag is true.
 */
package galdabex.kuendigung.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galdabex.kuendigung.object.Contract;
import galdabex.kuendigung.utils.Alarm;

import io.realm.Realm;
import io.realm.RealmResults;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        //Reschedule the alarms of all contracts with an active reminder.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Contract> contracts = realm.where(Contract.class).equalTo("remind", true).findAll();
        for(int i=0; i<contracts.size(); i++) {
            // copyFromRealm gives a plain object detached from the Realm, which stays valid after
            // realm.close() below.
            Contract contract = realm.copyFromRealm(contracts.get(i));
            Alarm.setAlarm(context, contract);

        }
        realm.close();
    }
}
