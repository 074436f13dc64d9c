/*
 * Builds and posts local notifications that open ActivityMain when tapped. Incoming Firebase
 * messages with a notification payload show their body, and the static sendNotificationReminder
 * announces a contract's end date. Both paths take a builder from getBuilder, which registers the
 * shared "default" channel before each build. They then add the same auto-cancel, accent colour,
 * social category and content intent.
 */
package galdabex.kuendigung.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import galdabex.kuendigung.ActivityMain;
import galdabex.kuendigung.R;
import galdabex.kuendigung.object.Contract;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String CHANNEL_ID = "default";


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages carrying only data are ignored; only the notification body is shown, with the
        // long app name as the title.
        if (remoteMessage.getNotification() != null) {
            sendNotificationNormal(this, remoteMessage.getNotification().getBody());
        }
    }

    public static void sendNotificationNormal(Context c, String body){
        // A fixed id of 0 means each new push replaces the previous one instead of stacking.
        final int notificationId=0;
        Intent intent = new Intent(c, ActivityMain.class);
        // CLEAR_TOP closes activities above an existing ActivityMain instead of stacking a new
        // copy; FLAG_ONE_SHOT lets the pending intent fire only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(c,0,intent,PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = getBuilder(c, c.getString(R.string.app_name_long), body);
        notificationBuilder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setColor(c.getResources().getColor(R.color.colorAccent)).setCategory(NotificationCompat.CATEGORY_SOCIAL).setNumber(1);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        notificationManager.notify(notificationId, notificationBuilder.build());

    }

    public static void sendNotificationReminder(Context c, Contract contract){
        // The contract id, cast to int, serves as both notification id and request code, so each
        // contract has its own notification and a repeat reminder for it replaces the older one.
        final int notificationId=(int)contract.getId();
        Intent intent = new Intent(c, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(c,(int)contract.getId(),intent,PendingIntent.FLAG_ONE_SHOT);
        // Fills the reminder template: every !!contract_name!! becomes the provider name and every
        // !!date!! becomes the end date as formatted by getDateAsString.
        String text = c.getString(R.string.notification_reminder_text).replace("!!contract_name!!", contract.getProviderName())
                .replace("!!date!!", contract.getDateAsString(c, contract.getEndsAt()));
        NotificationCompat.Builder notificationBuilder = getBuilder(c, c.getString(R.string.app_name_long), text);
        notificationBuilder.setAutoCancel(true).setContentIntent(pendingIntent)
                .setColor(c.getResources().getColor(R.color.colorAccent)).setCategory(NotificationCompat.CATEGORY_SOCIAL).setNumber(1);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(c);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    /**
     * Creating the channel on every call does no harm, because re-creating an existing channel id
     * keeps the existing channel. The default notification sound and BigTextStyle let long bodies
     * expand beyond one line.
     */
    private static NotificationCompat.Builder getBuilder(Context c, String title, String body){
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Android 8+ drops notifications without a channel.
        NotificationManagerCompat.from(c).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(c.getString(R.string.app_name_long)).build());
        return new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body));
    }

}
