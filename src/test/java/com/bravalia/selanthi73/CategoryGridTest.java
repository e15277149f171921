/*
 * Checks the category pages of MainActivity: their subcategory spinner, their grid cells with
 * names and rates, and what a tapped cell opens. It also checks where rates and stock come from in
 * each mode: online from the server, and offline, in offline billing or without a connection from
 * the local item table. Most tests sync the shop with the login flag set, reach MainActivity, then
 * use page to wait until a category's grid is loaded. Several tests change the server's item data
 * through serverItem, so later screens see the new values.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.CakeConfig;
import com.bravalia.selanthi73.tblschema.OfflineItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The category grid of MainActivity (MainPageFragment), and MakeCall. */
public class CategoryGridTest extends ShopTestBase {

    /** Syncs the shop; with the login done the start opens MainActivity. */
    MainActivity syncAndOpen() {
        // The customer row and the login flag must be in place before the start runs, since the
        // start screen reads them to choose MainActivity over registration.
        db().createCustomer(CUSTOMER, "600001");
        MarketStringImageList.isloginDone = 1;
        startAndSync();
        return nextActivity(MainActivity.class);
    }

    /** The page of the category, shown, once its availability has arrived and the grid is redrawn. */
    static MainPageFragment page(MainActivity main, int category) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(category);
        // A one-element array, so the lambda below can hand back the fragment it finds.
        MainPageFragment[] found = new MainPageFragment[1];
        // The pager can hold several pages at once. The wait picks the page of this category whose
        // progress dialog exists and has closed, which means its items have arrived.
        waitFor("the grid of category " + category, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // The cast assumes that every fragment the manager holds is a MainPageFragment.
                MainPageFragment p = (MainPageFragment) f;
                if (p.mProgressDialog != null && p.Categoryval == category)
                    found[0] = p;
            }
            return found[0] != null && !found[0].mProgressDialog.isShowing();
        });
        return found[0];
    }

    static View cell(MainPageFragment p, int pos) {
        // Builds a fresh view from the adapter with no view to reuse, so it shows the adapter's
        // current data even for cells that are off screen.
        return p.gridView.getAdapter().getView(pos, null, p.gridView);
    }

    /** "label | Rate:x" of every cell. */
    static String cells(MainPageFragment p) {
        // Cells come out in adapter order, joined by ", ". An empty grid gives "".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.gridView.getAdapter().getCount(); i++) {
            View v = cell(p, i);
            s.append(i > 0 ? ", " : "").append(text(v, R.id.grid_item_label)).append(" | ").append(text(v, R.id.grid_item_price));
        }
        return s.toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String spinner(MainPageFragment p) {
        SpinnerAdapter a = ((Spinner) p.getView().findViewById(R.id.spinner)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++)
            s.append(i > 0 ? "," : "").append(a.getItem(i));
        return s.toString();
    }

    /** Taps the cell; the screen it opened, or null. */
    Intent tap(MainPageFragment p, int pos) {
        // The click goes through the grid's own item listener. The main looper is then idled so
        // any posted work runs before the started intent is read.
        p.gridView.performItemClick(cell(p, pos), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is taken off the queue, so a second call returns null unless another screen
        // was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aCachedCategoryShowsItsGroceryRowsWithTheServersRatesAndOpensTheItem() {
        // Category 0 is cached, so its rows come from the grocery table and only the rates come
        // from the server.
        MainPageFragment grocery = page(syncAndOpen(), 0);

        assertEquals("Rice,Oils", spinner(grocery));
        assertEquals("Basmati Rice 1kg | Rate:120, Sona Masoori Rice 5kg | Rate:300", cells(grocery));
        assertEquals(3, grocery.gridView.getNumColumns());

        // Item 1002 has no stock, so the tap starts nothing and shows a toast instead.
        assertNull(tap(grocery, 1));
        assertEquals("No stock", ShadowToast.getTextOfLatestToast());

        Intent in = tap(grocery, 0);
        assertEquals(ItemDetail.class.getName(), in.getComponent().getClassName());
        assertEquals("1001", in.getStringExtra("ITEM_ID"));
        assertEquals("Basmati Rice", in.getStringExtra("ITEM_NAME"));
        assertEquals("0", in.getStringExtra("CATEG_ID"));
        assertEquals("1", in.getStringExtra("SCATEG_ID"));
        // CACHE_STATUS 1 marks a cached category. The bakery test below gets 0.
        assertEquals(1, in.getIntExtra("CACHE_STATUS", -1));
        assertEquals(0, in.getIntExtra("PACKED", -1));
        assertEquals("1", in.getStringExtra("RETAIL_VAL"));
        assertEquals("kg", in.getStringExtra("RETAIL_UNIT"));
        assertEquals("120", in.getStringExtra("RATE"));
        assertEquals(50, in.getIntExtra("AVAIL", -1));
        assertEquals(2, in.getIntExtra("IMG_COUNT", -1));
        assertEquals(3, in.getIntExtra("WEIGHT_TYPE", -1));
        assertEquals(1, in.getIntExtra("PRD_DETIAL", -1));
        assertEquals(4, in.getIntExtra("RATING", -1));
        assertEquals(12, in.getIntExtra("VOTE_COUNT", -1));
        assertEquals("0", in.getStringExtra("CONTACT"));
        assertEquals(1, in.getIntExtra("ADD_CART", -1));
    }

    @Test
    public void aCategoryNotCachedComesFromTheServerIsStoredAndOpensTheCakeScreen() {
        // Category 2 is not cached, so its items are fetched from the server and written into the
        // offline item table under subcategory 5.
        MainPageFragment bakery = page(syncAndOpen(), 2);

        assertEquals("Cakes,Breads", spinner(bakery));
        assertEquals("Chocolate Cake 1kg | Rate:500", cells(bakery));
        DBinterface db = db();
        List<OfflineItem> stored = db.getOfflineItem("2", "5");
        assertEquals(1, stored.size());
        assertEquals("Chocolate Cake", stored.get(0).GetItemName());
        assertEquals(500, stored.get(0).GetPrice());
        assertEquals(10, stored.get(0).Getavailability());
        // The custom kind "cake" is what sends a tap to CakeItemDetail instead of ItemDetail.
        assertEquals("cake", stored.get(0).GetCustom());
        CakeConfig cake = db.getCakeConfig(1201);
        assertEquals("Chocolate$500$Vanilla$450", cake.GetFlavourids());
        assertEquals("50", cake.GetEgglessprice());

        Intent in = tap(bakery, 0);
        assertEquals(CakeItemDetail.class.getName(), in.getComponent().getClassName());
        assertEquals("1201", in.getStringExtra("ITEM_ID"));
        assertEquals("5", in.getStringExtra("SCATEG_ID"));
        assertEquals(0, in.getIntExtra("CACHE_STATUS", -1));
        assertEquals(1, in.getIntExtra("ISEGG", -1));
        assertEquals(1, in.getIntExtra("ISFLAVOUR", -1));
        assertEquals(1, in.getIntExtra("MIN_WEIGHT", -1));
        assertEquals("Chocolate$500$Vanilla$450", in.getStringExtra("FLAVOURS"));
        assertEquals(50, in.getIntExtra("EGGLESS_PRICE", -1));
        assertEquals(10, in.getIntExtra("DESIGN_PRICE", -1));
        assertEquals("500", in.getStringExtra("RATE"));
        assertEquals(2, in.getIntExtra("WEIGHT_TYPE", -1));

        // Breads has no items
        ((Spinner) bakery.getView().findViewById(R.id.spinner)).setSelection(1);
        // Selecting Breads, the second spinner entry, asks again. An empty answer brings this
        // alert and an empty grid.
        waitFor("the empty result alert", () -> latestAlert() != null);
        assertEquals("items sold!", alertTitle());
        assertEquals("Please try from another menu", alertMessage());
        assertEquals(0, bakery.gridView.getAdapter().getCount());
        // The shared selection now holds 6, the value recorded for the Breads entry.
        assertEquals(6, MarketStringImageList.subctg_select);
    }

    @Test
    public void aServiceWithAContactIsCalled() {
        MainPageFragment services = page(syncAndOpen(), 3);
        assertEquals("All Services", spinner(services));
        assertEquals("Plumber 1visit | Rate:200", cells(services));

        // The plumber row carries a contact number, so the tap opens MakeCall instead of an item
        // screen.
        Intent in = tap(services, 0);
        assertEquals(MakeCall.class.getName(), in.getComponent().getClassName());
        assertEquals("9876543210", in.getStringExtra("CONTACT"));
        // MakeCall places the call at once with ACTION_CALL and a tel: URI, then finishes without
        // showing anything.
        MakeCall call = Robolectric.buildActivity(MakeCall.class, in).setup().get();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:9876543210", dial.getDataString());
        assertTrue(call.isFinishing());
    }

    /** The server's row of the item. */
    static JSONObject serverItem(int itemid) throws Exception {
        // No upper bound: an id not in the list ends in a JSONException once getJSONObject goes
        // past the end. The object returned is the one the server holds, so a put on it changes
        // later answers.
        for (int i = 0;; i++)
            if (server.data().getJSONArray("items").getJSONObject(i).getInt("itemid") == itemid)
                return server.data().getJSONArray("items").getJSONObject(i);
    }

    @Test
    public void availabilityComesFromTheServerTheLocalItemTableOrNowhere() throws Exception {
        // The same start as syncAndOpen, written out so the mode flags can be set before
        // MainActivity is built.
        db().createCustomer(CUSTOMER, "600001");
        MarketStringImageList.isloginDone = 1;
        startAndSync();
        // purchase offline: names only, the server is not asked
        MarketStringImageList.ispurchaseonline = false;
        MainPageFragment grocery = page(nextActivity(MainActivity.class), 0);
        // Rates show "NA" and the vote count is left blank. Nothing is written to the local table,
        // as the next line confirms.
        assertEquals("Basmati Rice 1kg | Rate:NA, Sona Masoori Rice 5kg | Rate:NA", cells(grocery));
        assertEquals("", text(cell(grocery, 0), R.id.grid_item_rating_count));
        assertTrue(db().getOfflineItem("0", "1").isEmpty());
        // a cell still opens its item, with no rate and no stock
        Intent in = tap(grocery, 0);
        // A cell still opens its item, carrying rate "0" and stock 0.
        assertEquals(ItemDetail.class.getName(), in.getComponent().getClassName());
        assertEquals("0", in.getStringExtra("RATE"));
        assertEquals(0, in.getIntExtra("AVAIL", -1));

        // online: the server's availability, kept in the local table
        MarketStringImageList.ispurchaseonline = true;
        // A new MainActivity is built so the grid is loaded again under the online flag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("(12)", text(cell(page(main, 0), 0), R.id.grid_item_rating_count));
        page(main, 2);
        // After the online loads, both grocery items of subcategory 1 are in the local table.
        assertEquals(2, db().getOfflineItem("0", "1").size());
        // The server's prices are raised to 125 and 550. Later grids that still show 120, 300 and
        // 500 must therefore have read the local table, not the server.
        serverItem(1001).put("price", 125);
        serverItem(1201).put("price", 550);

        // offline billing: the start opens the two-column grid with the local table's rates
        MarketStringImageList.offlineBilling = true;
        // With login set to 0 the start screen still goes to MainActivity, because offline billing
        // is on.
        MarketStringImageList.isloginDone = 0;
        Robolectric.buildActivity(Downloadversion.class).setup();
        main = nextActivity(MainActivity.class);
        grocery = page(main, 0);
        // Offline billing lays the grid out in two columns instead of three.
        assertEquals(2, grocery.gridView.getNumColumns());
        assertEquals("Basmati Rice 1kg | Rate:120, Sona Masoori Rice 5kg | Rate:300", cells(grocery));
        assertEquals("Chocolate Cake 1kg | Rate:500", cells(page(main, 2)));

        // no connection: the local table too
        MarketStringImageList.offlineBilling = false;
        offline();
        // With no connection the grid again falls back to the local table's stored prices.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Basmati Rice 1kg | Rate:120, Sona Masoori Rice 5kg | Rate:300", cells(page(main, 0)));
    }

    @Test
    public void aChangedImageVersionDropsTheCachedPicturesAndVersionZeroKeepsThem() throws Exception {
        syncAndOpen();
        DBinterface db = db();
        // The image path built from the server's base address and the item id.
        String picture = "http://127.0.0.1:8642/market_images/1001.png";
        assertEquals(picture, db.getImageCacheDetail("1001").GetImagePath());
        assertEquals("1", db.getImageCacheDetail("1001").GetVersionNo());
        // the picture as ImageLoader keeps it in its file cache
        File cached = new File(app.getCacheDir(), "imagecache/" + picture.hashCode());
        // The file is named after the path's hashCode. Its presence or absence shows whether the
        // picture was dropped.
        new FileOutputStream(cached).close();

        // Version 0 means no change: the stored version stays 1 and the file is kept.
        serverItem(1001).put("versno", 0);
        page(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        assertEquals("1", db.getImageCacheDetail("1001").GetVersionNo());
        assertTrue(cached.exists());

        // A different version replaces the row, with the new number and shop 101, and deletes the
        // cached file.
        serverItem(1001).put("versno", 2);
        page(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        assertEquals("2", db.getImageCacheDetail("1001").GetVersionNo());
        assertEquals("101", db.getImageCacheDetail("1001").GetShopId());
        assertFalse(cached.exists());
    }
}
