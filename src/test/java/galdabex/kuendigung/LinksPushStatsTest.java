/*
 * Tests link handling, push messaging and purchase reporting. ActivityDeepLink decides per path
 * whether a link opens outside, in ActivityWebView or as an invitation; invitations keep their
 * first utm_source and trigger one install report. The Firebase services must store and upload the
 * push token and show only messages that carry a notification body. Order and payment-error
 * reports must reach their endpoints as form bodies; every check reads the requests recorded by
 * server.
 */
package galdabex.kuendigung;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import galdabex.kuendigung.analytics.Analytics;
import galdabex.kuendigung.api.Api;
import galdabex.kuendigung.object.Cancellation;
import galdabex.kuendigung.object.UserAddress;
import galdabex.kuendigung.push.FirebaseInstanceIDService;
import galdabex.kuendigung.push.FirebaseMessagingService;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LinksPushStatsTest extends AppTest {
    /**
     * Base address of every link tested here; the path after it picks the target.
     */
    private static final String SITE = "https://www.notice-service.example/";

    private Activity open(Intent intent) {
        return Robolectric.buildActivity(ActivityDeepLink.class, intent).setup().get();
    }

    /**
     * Invitations carry the link in the AppInviteReferral deep-link extra, not as the intent data.
     */
    private Activity invite(String link) {
        return open(new Intent(Intent.ACTION_VIEW).putExtra(AppInviteReferral.EXTRA_DEEP_LINK, link));
    }

    private List<Intent> intents;
    private List<String> names;

    /**
     * Drains every activity the app has started, which empties the queue for the next check. Each
     * intent is inserted at the front, so the drain order is reversed; the invitation test reads
     * the list's last element as the cancellation intent. names is sorted, so comparisons with a
     * fixed list do not depend on start order.
     */
    private List<String> started() {
        intents = new ArrayList<>();
        names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(0, i);
            names.add(i.getComponent().getShortClassName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void feedbackLinksOpenOutsideAndWebLinksInTheWebView() {
        // A feedback link leaves the app through ACTION_VIEW with the same address. An agb link
        // instead opens ActivityWebView, which must load that address. Both times the deep-link
        // activity finishes.
        Activity d = open(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "feedback")));
        Intent out = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(SITE + "feedback", out.getDataString());
        assertTrue(d.isFinishing());

        d = open(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "agb")));
        Intent web = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        assertTrue(d.isFinishing());
        WebView view = Robolectric.buildActivity(ActivityWebView.class, web).setup().get().findViewById(R.id.webview);
        assertEquals(SITE + "agb", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void invitationOpensTheProviderKeepsTheSourceAndTracksTheInstall() throws Exception {
        invite(SITE + "stadtwerke-musterstadt?utm_source=newsletter&utm_campaign=winter");
        // The cancellation screen is started asynchronously, so the test polls the started
        // activities. ActivityMain has to be among them, so back from the cancellation leads into
        // the app.
        waitFor(() -> started().contains(".ActivityCancellation"));
        assertTrue(names.contains(".ActivityMain"));
        Intent last = intents.get(intents.size() - 1);
        assertEquals("Stadtwerke Musterstadt", ((Cancellation) last.getSerializableExtra("CANCELLATION")).getProviderName());
        assertEquals("newsletter", UserAddress.getUtmSource(app));

        runServices();
        // The install report is sent once: afterwards canTrackInstall is false. The request's
        // query must carry both utm_source and utm_campaign from the invitation.
        waitFor(() -> !UserAddress.canTrackInstall(app));
        String query = server.received("install").get(0).query;
        assertTrue(query, query.contains("utm_source=newsletter") && query.contains("utm_campaign=winter"));

        // A second invitation with another source keeps the first stored source. It also starts no
        // service, so the install is not reported twice.
        invite(SITE + "x?utm_source=other");
        assertEquals("newsletter", UserAddress.getUtmSource(app));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void invitationsWithoutOrWithABadPathGoBackOrToThePicker() {
        // With no path the user lands in the provider picker on top of ActivityMain. The path "x"
        // only returns to ActivityMain.
        invite(SITE);
        assertEquals(List.of(".ActivityMain", ".ActivityMain", ".ActivityPickProvider"), started());
        invite(SITE + "x");
        assertEquals(List.of(".ActivityMain", ".ActivityMain"), started());
        Activity d = invite(SITE + "unbekannt");
        // While the unknown provider is being looked up, the latest alert dialog can still be the
        // ProgressDialog. The wait skips it until the error dialog appears; nothing is started and
        // the activity stays open.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Anbieter nicht gefunden", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(started().isEmpty());
        assertFalse(d.isFinishing());
        d.finish();
    }

    @Test
    public void pushTokenIsStoredAndUploadedAndMessagesShow() {
        // A token-refresh event must store the current token in UserAddress and upload it in the
        // body of a push-token request.
        Robolectric.buildService(FirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserAddress.getPushToken(app));
        waitFor(() -> !server.received("push-token").isEmpty());
        assertTrue(server.received("push-token").get(0).body.contains(token));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with only data extras shows nothing. Adding gcm.notification.body to the same
        // intent makes the next start show a notification with that text and the app's long name
        // as title.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("text", "nur Daten");
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        message.putExtra("gcm.notification.body", "Neue Vorlagen");
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 2);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Neue Vorlagen", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name_long), shadowOf(n).getContentTitle());
    }

    @Test
    public void ordersAndFailedPaymentsAreUploaded() throws Exception {
        // The order report body lists the arguments in this order: PAYMENT_METHOD, AMOUNT,
        // DOCUMENT_ID, PAYMENT_ID. So ("1001", "paypal", "4.90", "PAY-1") becomes
        // PAYMENT_METHOD=paypal&AMOUNT=4.90&DOCUMENT_ID=1001&PAYMENT_ID=PAY-1.
        Api.analyzeBuy(app, "1001", "paypal", "4.90", "PAY-1");
        // For the error report, the argument order (currency, amount, shipping, method, payment
        // id, document id, error) is reordered in the body as method, amount, document id, payment
        // id, shipping and error; the currency is not checked.
        Analytics.getInstance(app).analyzeBuyError("EUR", "5.90", "fax", "stripe", "ch_1", "1002", "declined");
        runServices();
        StubServer.Received order = server.received("order.php").get(0);
        assertTrue(order.body, order.body.contains("PAYMENT_METHOD=paypal&AMOUNT=4.90&DOCUMENT_ID=1001&PAYMENT_ID=PAY-1"));
        StubServer.Received error = server.received("orderError.php").get(0);
        assertTrue(error.body, error.body.contains("PAYMENT_METHOD=stripe&AMOUNT=5.90&DOCUMENT_ID=1002"
                + "&PAYMENT_ID=ch_1&SHIPPING=fax&ERROR=declined"));
    }
}
