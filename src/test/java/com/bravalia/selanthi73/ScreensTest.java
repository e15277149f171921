/*
 * Drives three app screens through Robolectric on top of ShopTestBase: the offer page reached
 * after a first synced start, the registration form refusing empty fields, and MonitorService's
 * timed re-sync. Where a test needs a synced shop, it seeds the customer and calls startAndSync
 * first. It then takes the screens and services the app queued from the shadow application,
 * building each one through nextActivity or by hand.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Offerpage, the refusal of RegisterCustomer, and MonitorService. */
public class ScreensTest extends ShopTestBase {

    @Test
    public void theOfferPageShowsTheShopAndLeadsIntoTheShop() {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        Offerpage offer = nextActivity(Offerpage.class);
        assertEquals("Green Valley Stores", ((TextView) offer.findViewById(R.id.offer_shopname)).getText().toString());
        // The offer page is expected to mark the login as done; resetApp puts this field back to 0
        // before every test.
        assertEquals(1, MarketStringImageList.isloginDone);

        offer.findViewById(R.id.offer_start).performClick();
        nextActivity(MainActivity.class);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void registrationRefusesAnEmptyField() {
        Robolectric.buildActivity(Downloadversion.class).setup();
        RegisterCustomer register = nextActivity(RegisterCustomer.class);
        register.findViewById(R.id.register_button).performClick();
        // With both fields empty, the mobile number is reported first, and the pincode message
        // only comes once a mobile is entered.
        assertEquals("Invalid input!", alertTitle());
        assertEquals("Please enter the mobile number", alertMessage());

        ((TextView) register.findViewById(R.id.register_mobile)).setText(CUSTOMER);
        register.findViewById(R.id.register_button).performClick();
        assertEquals("Please enter the pincode", alertMessage());
        // A refused form must store no customer, open no screen and stay open.
        assertNull(db().getMobNumber());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void theMonitorSyncsAgainAfterItsInterval() {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        // With offline billing on, this start is expected to open the shop and queue
        // MonitorService instead of a sync.
        MarketStringImageList.offlineBilling = true;
        Robolectric.buildActivity(Downloadversion.class).setup();
        // Running the queued MonitorService is expected to mark the background sync as set up once
        // and to start no sync right away.
        runStartedServices();
        assertEquals(1, MarketStringImageList.background_sync_init);
        assertNull(shadowOf(app).getNextStartedService());

        // not connected at the check: no sync
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept here so that it can be put back after the offline
        // interval.
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        // Advancing the main looper's clock by one SYNC_INTERVAL lets one timed check of the
        // monitor run while there is no connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MonitorService.SYNC_INTERVAL));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MonitorService.SYNC_INTERVAL));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(Installationservice.class.getName(), sync.getComponent().getClassName());
        assertEquals(Intent.ACTION_SYNC, sync.getAction());
        // The flag stays set until the queued sync runs, and the next check below is expected to
        // see it.
        assertTrue(MarketStringImageList.installation_service_inprogress);

        // while that sync runs, the next check starts none; the sync, with no one to report to, ends the run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MonitorService.SYNC_INTERVAL));
        assertNull(shadowOf(app).getNextStartedService());
        // The intent was already taken off the queue above, so the service is built from it
        // directly rather than through runStartedServices.
        Robolectric.buildService(Installationservice.class, sync).create().get().onHandleIntent(sync);
        assertFalse(MarketStringImageList.installation_service_inprogress);
    }
}
