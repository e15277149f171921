/*
 * Base for the Robolectric tests. It starts StubShopServer once and shares it, and before each
 * test it reloads that server's data, grants permissions and puts the app's static state in
 * MarketStringImageList back to fixed values. Its helpers drive the app as a device would:
 * startAndSync builds the launcher, runStartedServices runs the services the app queued, and
 * waitFor idles the main looper while background threads finish. nextActivity, latestAlert and the
 * alert helpers read what the app opened or showed, through the shadows Robolectric keeps of the
 * application and its dialogs.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.bravalia.selanthi73.dbinterface.DBinterface;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import shopserver.StubShopServer;

/**
 * Runs the app against the stand-in server of stubs/ on the address the app's setting names, and
 * does the host's part: grants the permissions, runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    /**
     * Used as the registered mobile number; after registration the tests also expect
     * db().getCustid() to return it.
     */
    static final String CUSTOMER = "9999900001";
    /**
     * Shared by every test class: StubShopServer.start returns the instance already running, so
     * later classes reuse the same server.
     */
    static StubShopServer server;
    Application app;

    @BeforeClass
    public static void startServer() {
        server = StubShopServer.start(8642);
    }

    @Before
    public void resetApp() {
        // Reloading first means edits one test made through server.data(), such as a removed
        // catalogue or a raised appversion, never reach the next test.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants, as a user would, the permissions the app may check for while it runs.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // the app keeps its state in static fields, which live on from one test to the next
        MarketStringImageList.shopLayout = 1;
        MarketStringImageList.isloginDone = 0;
        MarketStringImageList.apptype = 1;
        MarketStringImageList.offlineBilling = false;
        MarketStringImageList.ispurchaseonline = false;
        MarketStringImageList.background_sync_init = 0;
        MarketStringImageList.currentLocatedPincode = 0;
        MarketStringImageList.deliveryid = 0;
        MarketStringImageList.sessionid = 0;
        MarketStringImageList.shopname = "";
        MarketStringImageList.time_cache_expiry = null;
        MarketStringImageList.latitude = 0.0;
        MarketStringImageList.longitude = 0.0;
        MarketStringImageList.installation_service_inprogress = false;
        // The cache-limit test lowers this to 1, so the reset to 3 keeps later tests from evicting
        // shops.
        MarketStringImageList.max_shop_cache = 3;
        MarketStringImageList.purchaseid = 0;
    }

    /**
     * Each call builds a new DBinterface over the application's database, so a test can read what
     * the app stored without holding a handle.
     */
    DBinterface db() {
        return new DBinterface(app);
    }

    void offline() {
        // A null active network makes ConnectivityManager report no connection until a test sets
        // one back, as the monitor test does.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Idles the main looper until the condition holds; AsyncTasks and services run on real threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Thirty seconds is longer than the fifteen-second location limit that the slow-lookup
        // test has to wait out.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling first runs callbacks that background threads have posted to the main thread,
            // so their effects are in place before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                // The short sleep gives the background threads time to progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the services that the app started, as Android would. Robolectric hands a ResultReceiver's
     * results over on the sending thread, so the sync runs on the main thread, where Android would
     * have delivered them.
     */
    void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so a service queued while an earlier one runs is run as
        // well; each intent is removed as it is taken.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // onHandleIntent of Installationservice is called directly on this thread. Any other
            // service is taken to be MonitorService, which is created and given one start command
            // with id 1.
            if (intent.getComponent().getClassName().equals(Installationservice.class.getName()))
                Robolectric.buildService(Installationservice.class, intent).create().get().onHandleIntent(intent);
            else
                Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Starts the launcher as a person would after registering, runs the sync, waits until the start screen leaves. */
    Activity startAndSync() {
        Activity start = Robolectric.buildActivity(Downloadversion.class).setup().get();
        runStartedServices();
        // The launcher finishing marks the end of the start, and the screen it opened stays queued
        // for nextActivity.
        waitFor("the start screen to finish", () -> start.isFinishing());
        return start;
    }

    /** The registered customer's shop, synced, with online purchase on as the start leaves it. */
    void openShop() {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        // Drops the screens the start opened, so a test's nextActivity sees only what the test
        // itself causes.
        shadowOf(app).clearNextStartedActivities();
        MarketStringImageList.ispurchaseonline = true;
    }

    /** The screen the app opened last, built and resumed. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T nextActivity(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // On a mismatch the failure names the intent that was opened instead, or null when nothing
        // was opened.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            fail("expected " + expected.getSimpleName() + " to be opened, got " + intent);
        // setup() creates, starts and resumes the activity, so its views can be found right away.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The latest alert shown, progress dialogs left out. */
    static AlertDialog latestAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest. ProgressDialog is a subclass of AlertDialog, so it has to
        // be excluded explicitly.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
                return (AlertDialog) shown.get(i);
        return null;
    }

    /** The title of the latest alert, plain or a custom title view. */
    static String alertTitle() {
        AlertDialog d = latestAlert();
        if (d == null)
            return null;
        TextView custom = (TextView) shadowOf(d).getCustomTitleView();
        // A custom title view takes precedence over the plain title, and String.valueOf turns a
        // missing plain title into the text null.
        return custom != null ? custom.getText().toString() : String.valueOf(shadowOf(d).getTitle());
    }

    /** Presses a button of the latest alert. */
    static void click(int button) {
        latestAlert().getButton(button).performClick();
        // Idling runs the work the button posted to the main thread before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String alertMessage() {
        // String.valueOf turns a missing message into the text null, so assertEquals reports a
        // mismatch instead of throwing.
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }
}
