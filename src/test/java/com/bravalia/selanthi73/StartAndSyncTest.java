/*
 * Drives the launcher Downloadversion through every way a start can go. These are: a first sync,
 * registration, offline with and without synced data, offline billing, a located pincode with a
 * shop, a slow location lookup, a suspended customer, a newer app version, a missing catalogue, a
 * stopped server, the shop cache limit and an older database. Each test seeds the database through
 * DBinterface and the server through server.data(), launches the activity and runs the queued
 * services. It then checks the screens, alerts, rows and static fields the start leaves behind.
 * LocatedGeocoder takes the place of the platform geocoder in the two location tests, so the test
 * sets the pincode and the delay.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.ImageCache;
import com.bravalia.selanthi73.tblschema.ShopCache;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import shopserver.StubShopServer;

/** The launcher, the sync and every branch of the start. */
public class StartAndSyncTest extends ShopTestBase {

    @Test
    public void firstStartSyncsTheShopThenOpensTheOfferPageAndCountsTheVisit() {
        db().createCustomer(CUSTOMER, "600001");
        // With no login done yet, the first start goes to the offer page, and the sync is expected
        // to fill the tables from the server's data.
        Activity start = startAndSync();

        assertEquals("Welcome To", ((TextView) start.findViewById(R.id.welcome)).getText().toString());
        assertEquals("Green Valley Stores", ((TextView) start.findViewById(R.id.shopname)).getText().toString());
        nextActivity(Offerpage.class);
        DBinterface db = db();
        // Only categories the server marks as cached get their items stored, and the server only
        // sends items for those, so category 2 stays uncached.
        assertEquals(1, db.IsCategoryCached(0));
        assertEquals(0, db.IsCategoryCached(2));
        assertEquals(2, db.getGrocery("0", "1").size());
        // These counts and the version number follow the data that resetApp reloads, so editing
        // that data changes them.
        assertEquals(3, db.getCountfromVersionTable());
        assertEquals(18, db.getNewVersionNumber());
        // The shop picture is saved under the external cache directory, named by its id; the
        // server answers every picture path with the same PNG.
        assertTrue(new File(app.getExternalCacheDir(), ".shopimage/1001.png").isFile());
        // One start gives an access count of 1, and the second start below must raise it to 2.
        assertEquals("1", db.getShopCacheDetail("101").GetAccessCount());

        // the login is done now: the next start goes to the category pages and counts the visit
        startAndSync();
        nextActivity(MainActivity.class);
        assertEquals("2", db().getShopCacheDetail("101").GetAccessCount());
    }

    @Test
    public void withNoCustomerTheStartAsksForRegistrationThenSyncs() {
        // Each Robolectric test starts with an empty database, so the launcher is expected to open
        // the registration form first.
        Robolectric.buildActivity(Downloadversion.class).setup();
        RegisterCustomer register = nextActivity(RegisterCustomer.class);
        ((TextView) register.findViewById(R.id.register_mobile)).setText(CUSTOMER);
        ((TextView) register.findViewById(R.id.register_pincode)).setText("600001");
        register.findViewById(R.id.register_button).performClick();

        // A valid form stores the customer and sends the app back to the launcher, which the test
        // then starts itself instead of building that intent.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(Downloadversion.class.getName(), back.getComponent().getClassName());
        assertEquals(CUSTOMER, db().getCustid());
        startAndSync();
        nextActivity(Offerpage.class);
    }

    @Test
    public void offlineWithoutSyncedDataAsksToCompleteTheInstallation() {
        db().createCustomer(CUSTOMER, "600001");
        offline();
        // With no network and nothing synced, the start only shows the installation alert and
        // queues no sync.
        Robolectric.buildActivity(Downloadversion.class).setup();
        assertEquals("To complete Installation", alertTitle());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineWithSyncedDataNeedsOfflineBillingToOpenTheShop() {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        // Clears the offer page the first start opened, so the checks below see only this start's
        // screens.
        shadowOf(app).clearNextStartedActivities();
        offline();

        Robolectric.buildActivity(Downloadversion.class).setup();
        // With offline billing off, an offline start only warns and opens nothing.
        assertEquals("No network connection", alertTitle());
        assertNull(shadowOf(app).getNextStartedActivity());

        MarketStringImageList.offlineBilling = true;
        Robolectric.buildActivity(Downloadversion.class).setup();
        nextActivity(MainActivity.class);
        // With offline billing on, the shop opens from the cached data and MonitorService is
        // queued; deliveryid 101 is the shop the first sync stored.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(101, MarketStringImageList.deliveryid);
    }

    @Test
    public void offlineBillingOpensTheShopDirectlyUntilTheServerAnnouncesANewerVersion() {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        shadowOf(app).clearNextStartedActivities();
        MarketStringImageList.offlineBilling = true;

        Robolectric.buildActivity(Downloadversion.class).setup();
        nextActivity(MainActivity.class);
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Only the monitor is queued, and no sync, while the stored new version still equals the
        // synced one.
        assertNull(shadowOf(app).getNextStartedService());

        // Storing a new version of 19 against the 18 the sync stored makes the next
        // offline-billing start queue Installationservice.
        db().updateNewVersionNumber(19);
        Robolectric.buildActivity(Downloadversion.class).setup();
        assertEquals(Installationservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The geocoder of the device: answers the address set here for any place, after the delay set here. */
    @Implements(Geocoder.class)
    public static class LocatedGeocoder {
        /**
         * Static, so a test can set these before the activity makes its own Geocoder, whose calls
         * Robolectric sends to this shadow through the Config annotation.
         */
        static List<Address> addresses;
        static long delay;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            try {
                // Sleeping here lets a test make the lookup slower than the app's limit; an
                // interrupt cuts the delay short and still returns the address.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // the lookup was cancelled
            }
            return addresses;
        }
    }

    /** A synced customer of pincode 600001 starts the app located where the geocoder gives pincode 600002. */
    Activity startLocated(long geocoderDelay) {
        db().createCustomer(CUSTOMER, "600001");
        startAndSync();
        shadowOf(app).clearNextStartedActivities();
        // resetApp sets apptype to 1, and the location tests depend on switching it to 0.
        MarketStringImageList.apptype = 0;
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a location, so the app's location lookup finds
        // this place.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.08);
        here.setLongitude(80.27);
        shadowOf(lm).simulateLocation(here);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Lake Road");
        // A postal code different from the registered 600001 is what makes the located shop a
        // different one.
        address.setPostalCode("600002");
        LocatedGeocoder.addresses = Collections.singletonList(address);
        LocatedGeocoder.delay = geocoderDelay;
        return Robolectric.buildActivity(Downloadversion.class).setup().get();
    }

    @Test
    @Config(shadows = LocatedGeocoder.class)
    public void aLocatedPincodeWithAShopOffersThatShop() {
        Activity start = startLocated(0);
        // The geocoder answers on a background thread, so the alert has to be waited for rather
        // than checked at once.
        waitFor("the new shop alert", () -> latestAlert() != null && latestAlert().isShowing());
        assertTrue(alertMessage().startsWith("Show shops from Current Location"));

        // Accepting is expected to switch to the located shop, so the sync that runs next stores
        // delivery id 102.
        click(DialogInterface.BUTTON_POSITIVE);
        runStartedServices();
        waitFor("the start screen to finish", () -> start.isFinishing());
        assertEquals(102, db().getDeliveryId());
        assertEquals("Lake View Mart", ((TextView) start.findViewById(R.id.shopname)).getText().toString());
    }

    @Test
    @Config(shadows = LocatedGeocoder.class)
    public void aLocationLookupPastFifteenSecondsGoesOnWithTheRegisteredShop() {
        // A sixty-second lookup against the fifteen-second limit: the app must give up and sync
        // the registered shop instead.
        startLocated(60000);
        // peekNextStartedService leaves the intent queued, so it can be taken and checked below.
        waitFor("the sync to start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("Network problem, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(Installationservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After the timeout, no located pincode is kept and no shop alert is shown.
        assertEquals(0, MarketStringImageList.currentLocatedPincode);
        assertNull(latestAlert());
    }

    @Test
    public void aSuspendedAccountIsTold() throws Exception {
        // This number is listed as suspended in the server data, so get_shop_detail answers with
        // active 0.
        db().createCustomer("9999900004", "600001");
        Robolectric.buildActivity(Downloadversion.class).setup();
        runStartedServices();
        waitFor("the alert", () -> latestAlert() != null);
        assertEquals("Your account suspended temporarily", alertMessage());
    }

    @Test
    public void aNewerAppVersionOffersTheUpdateAndOkDropsTheTablesAndOpensTheLink() throws Exception {
        db().createCustomer(CUSTOMER, "600001");
        // Raising the server's appversion to 19 is expected to make the sync offer an update;
        // data() is live, so the next request sees the change.
        server.data().put("appversion", 19);
        Activity start = Robolectric.buildActivity(Downloadversion.class).setup().get();
        runStartedServices();
        waitFor("the update alert", () -> latestAlert() != null);
        assertTrue(alertMessage().startsWith("There is newer version"));

        // OK is expected to drop the tables, which removes the stored mobile, to open the app link
        // in a viewer and to close the launcher.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8642/app/latest.apk", view.getDataString());
        assertNull(db().getMobNumber());
        assertTrue(start.isFinishing());
    }

    @Test
    public void remindLaterGoesOnToTheOfferPage() throws Exception {
        db().createCustomer(CUSTOMER, "600001");
        server.data().put("appversion", 19);
        Robolectric.buildActivity(Downloadversion.class).setup();
        runStartedServices();
        waitFor("the update alert", () -> latestAlert() != null);
        // Remind later keeps the tables and goes on with the start as if no update had been
        // offered.
        click(DialogInterface.BUTTON_NEGATIVE);
        nextActivity(Offerpage.class);
        assertEquals(CUSTOMER, db().getMobNumber());
    }

    @Test
    public void aMissingCatalogueAndAnUnreachableServerAreTold() throws Exception {
        db().createCustomer(CUSTOMER, "600001");
        JSONObject shop = server.data().getJSONArray("shops").getJSONObject(0);
        // Without categories, get_shop_catalogue answers with success 0, so the sync stores no
        // table versions.
        shop.remove("categories");
        Robolectric.buildActivity(Downloadversion.class).setup();
        runStartedServices();
        waitFor("the alert", () -> latestAlert() != null);
        assertEquals("Product details not downloaded", alertTitle());
        assertEquals(0, db().getCountfromVersionTable());

        // Once stopped, the server refuses connections, and the start is expected to report no
        // network connection.
        server.stop();
        try {
            Robolectric.buildActivity(Downloadversion.class).setup();
            runStartedServices();
            waitFor("the alert", () -> "No network connection".equals(alertTitle()));
        } finally {
            // The server is restarted on the same port for later tests; stop cleared the running
            // instance, so start builds a new one.
            server = StubShopServer.start(8642);
        }
    }

    @Test
    public void pastTheShopCacheLimitTheLeastUsedShopAndItsPicturesAreDropped() {
        db().createCustomer(CUSTOMER, "600001");
        DBinterface db = db();
        // Two more shops are cached beside the one the sync adds, and shop 103 also gets a picture
        // row, so dropping it must clear that row too.
        db.createShopCache(new ShopCache("5", "102", "0"));
        db.createShopCache(new ShopCache("1", "103", "0"));
        db.createImageCache(new ImageCache("2001", "103", "http://127.0.0.1:8642/market_images/2001.png", "1"));
        // A limit of 1 forces the sync to evict shops; resetApp restores 3 for later tests.
        MarketStringImageList.max_shop_cache = 1;

        startAndSync();
        assertFalse(db.IsShopExists(103));
        assertTrue(db.getAllImageCache("103").isEmpty());
        // The shop the sync just stored must survive the eviction.
        assertTrue(db.IsShopExists(101));
    }

    @Test
    public void anOlderDatabaseGetsTheNewColumns() {
        DBinterface db = db();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Dropping these columns and storing schema version 15 makes the database look like an
        // older schema.
        sql.execSQL("ALTER TABLE offlineitem DROP COLUMN custom");
        sql.execSQL("ALTER TABLE config DROP COLUMN newversion");
        db.createDbVERSION(new com.bravalia.selanthi73.tblschema.TBLVersion(15, "dbschema", "old"));
        // Going offline keeps the start from syncing, so the checks below see only the schema
        // upgrade.
        offline();

        Robolectric.buildActivity(Downloadversion.class).setup();
        assertEquals(18, db.getDbTableVersion("dbschema").GetVersionNo());
        // The newversion column that was added back starts at 0.
        assertEquals(0, db.getNewVersionNumber());
        // The query throws if the custom column was not added back, and that is the check.
        Cursor c = sql.rawQuery("SELECT custom FROM offlineitem", null);
        c.close();
    }
}
