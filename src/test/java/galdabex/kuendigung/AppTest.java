/*
 * Before each test this starts a StubServer and sends every JVM http request to it through the
 * proxy properties. It also empties the default Realm, clears the option lists in MySingletonClass
 * and drops the default EventBus, then stops the server after the test. In paused looper mode,
 * queued main-thread work runs only when a test idles the looper, as waitFor does.
 */
package galdabex.kuendigung;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import galdabex.kuendigung.utils.MySingletonClass;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh stand-in server, which the JVM's http proxy
 * settings point every http request at, with an empty database and a fresh event bus.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // start(0) returns the port that was actually bound, and the proxy port property must name
        // that port.
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        app = RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.deleteAll());
        realm.close();
        MySingletonClass.getInstance().setPaymentOptionArrayList(null);
        MySingletonClass.getInstance().setShippingOptionArrayList(null);
        // Nulling the private static defaultInstance makes the next EventBus.getDefault() build a
        // new bus, so subscribers from an earlier test are not kept.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Lets the main looper and the app's background work run until the condition holds.
     */
    protected void waitFor(BooleanSupplier condition) {
        // Polls for at most 15000 ms. Each round idles the main looper and checks the condition,
        // then sleeps 20 ms so background threads can progress. A timeout fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /**
     * Runs the app's own services that have been started, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        // The loop drains the queue, so a service started while another is handled also runs.
        // Intents without a component or outside the service package are dequeued and skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.startsWith("galdabex.kuendigung.service")) {
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            }
        }
    }
}
