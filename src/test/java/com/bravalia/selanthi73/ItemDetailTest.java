/*
 * Drives the item detail screen with Robolectric and checks it against the server's JSON and the
 * local cart table. A test gets its intent either by clicking a cell on MainActivity's category
 * grid or by copying the server record into extras with detail. open then builds the screen and
 * waits until its loading dialogs close. add types quantity and retail, presses the button and
 * reports any new alert. The outcome is read back through DBinterface and the server data, so
 * every step must run after open has returned.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.Cart;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ItemDetail, ZoomPicture and PageView; the helpers serve CakeItemDetailTest too. */
public class ItemDetailTest extends ShopTestBase {
    /**
     * Root of every picture url the tests expect; waitForPicture matches the hash of the whole
     * url, so it must equal the url the screen loads character for character.
     */
    static final String BASE = "http://127.0.0.1:8642/";

    @Before
    public void sync() {
        openShop();
    }

    /** MainActivity on the category page: waits for the grid, clicks the cell, gives the intent it started. */
    static Intent clickGridCell(int page, int position) {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        // One-element array because the lambda can only capture effectively final locals; the
        // matching fragment is written into it.
        MainPageFragment[] grid = new MainPageFragment[1];
        waitFor("the grid", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof MainPageFragment && ((MainPageFragment) f).Categoryval == page)
                    grid[0] = (MainPageFragment) f;
            // Ready only when the fragment for this page exists, its HMitemprice is set and its
            // progress dialog has been created and closed; a null dialog means loading has not
            // begun yet.
            return grid[0] != null && grid[0].HMitemprice != null && grid[0].mProgressDialog != null
                    && !grid[0].mProgressDialog.isShowing();
        });
        GridView cells = grid[0].gridView;
        // A fresh cell view from the adapter is clicked, with the position passed as both position
        // and id.
        cells.performItemClick(cells.getAdapter().getView(position, null, cells), position, position);
        // Gives the intent MainActivity asked to start, not a running activity; it is null if the
        // click started nothing. The caller passes it on to open.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The server's live record of the item. */
    static JSONObject item(int itemid) throws Exception {
        // The server's live data, so a read made after an action sees that action's change, such
        // as the extra vote in rateGoodAndShare.
        JSONArray items = server.data().getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("itemid") == itemid)
                return items.getJSONObject(i);
        // No record with that id gives null, and detail would then fail on its first getString.
        return null;
    }

    /** The extras MainPageFragment puts for this item of the server's data. */
    static Intent detail(Class<?> screen, int itemid) throws Exception {
        JSONObject it = item(itemid);
        // CACHE_STATUS is 1 only for ctgid below 2 (ctgid 1 gives 1, ctgid 2 gives 0); the opt
        // reads give 0 for absent keys and CONTACT falls back to "0".
        Intent in = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ITEM_RES_ID", 0)
                .putExtra("ITEM_ID", "" + itemid).putExtra("CATEG_ID", it.getString("ctgid"))
                .putExtra("SCATEG_ID", it.getString("subctgid"))
                .putExtra("CACHE_STATUS", it.getInt("ctgid") < 2 ? 1 : 0).putExtra("PACKED", it.getInt("packed"))
                .putExtra("RETAIL_VAL", it.getString("unit_val")).putExtra("RETAIL_UNIT", it.getString("unit_str"))
                .putExtra("ITEM_NAME", it.getString("itemname")).putExtra("ADD_CART", 1)
                .putExtra("RATE", it.getString("price")).putExtra("AVAIL", it.getInt("avail"))
                .putExtra("IMG_COUNT", it.optInt("img_count")).putExtra("WEIGHT_TYPE", it.optInt("weight_type"))
                .putExtra("PRD_DETIAL", it.optInt("prd_detail")).putExtra("CONTACT", it.optString("contact", "0"))
                .putExtra("RATING", it.optInt("rating")).putExtra("VOTE_COUNT", it.optInt("vote_cnt"));
        // Only records carrying cakearray get the cake extras, and only from its first element.
        if (it.has("cakearray")) {
            JSONObject c = it.getJSONArray("cakearray").getJSONObject(0);
            in.putExtra("ISEGG", c.getInt("isegg")).putExtra("ISFLAVOUR", c.getInt("isflavour"))
                    .putExtra("MIN_WEIGHT", c.getInt("minweight")).putExtra("FLAVOURS", c.getString("flavours"))
                    .putExtra("EGGLESS_PRICE", c.getInt("egglessprice")).putExtra("DESIGN_PRICE", c.getInt("designprice"));
        }
        return in;
    }

    /** Builds the screen and waits until its loading dialog (specification) is gone. */
    static <T extends Activity> T open(Class<T> screen, Intent in) {
        T a = Robolectric.buildActivity(screen, in).setup().get();
        // Passes once no ProgressDialog among those ever shown is still showing, so dialogs that
        // were dismissed earlier don't block.
        waitFor("the screen to load", () -> {
            for (Dialog shown : ShadowDialog.getShownDialogs())
                if (shown instanceof ProgressDialog && shown.isShowing())
                    return false;
            return true;
        });
        return a;
    }

    /** Types the fields, presses Add/Update, gives the alert message or null. */
    static String add(Activity a, String quantity, String retail) {
        // Counting the dialogs first means only an alert raised by this click is reported; no new
        // dialog gives null, which the tests read as accepted.
        int before = ShadowDialog.getShownDialogs().size();
        ((TextView) a.findViewById(R.id.itemdetail_Quantity)).setText(quantity);
        ((TextView) a.findViewById(R.id.itemdetail_Retail)).setText(retail);
        a.findViewById(R.id.itemdetail_Addcart).performClick();
        // Runs the main looper's queued work so the click's effects, including finishing the
        // screen, are done before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > before ? alertMessage() : null;
    }

    static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection callback run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> entries(Activity a, int spinner) {
        Adapter ad = ((Spinner) a.findViewById(spinner)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            out.add(String.valueOf(ad.getItem(i)));
        return out;
    }

    /** The file the view's picture was decoded from (ImageLoader names its files by the url's hash). */
    static String picture(ImageView v) {
        // Null for a drawable that is not a bitmap; otherwise the file path the bitmap was decoded
        // from.
        return v.getDrawable() instanceof BitmapDrawable
                ? shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromPath() : null;
    }

    static void waitForPicture(ImageView v, String url) {
        // String.valueOf turns a null path into "null", so the check simply fails and waiting goes
        // on until the cache file for this exact url is shown.
        waitFor(url, () -> String.valueOf(picture(v)).endsWith("imagecache/" + url.hashCode()));
    }

    static Cart cartRow(String itemid, int n) {
        // The n-th row getCartQuantity returns for the item; asking past the last row throws.
        return new DBinterface(RuntimeEnvironment.getApplication()).getCartQuantity(itemid).get(n);
    }

    static int cartId(String itemid) {
        // Id of the first cart row for the item; the cursor must hold at least one row, or getInt
        // fails.
        Cursor c = new DBinterface(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT id FROM cart WHERE itemid = ?", new String[] {itemid});
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void aGridCellOpensTheItemAndAddPutsTheChosenWeightInTheCart() throws Exception {
        // Page 0, cell 0 is expected to open Basmati Rice, item 1001.
        ItemDetail d = open(ItemDetail.class, clickGridCell(0, 0));

        assertEquals("Basmati Rice", text(d, R.id.itemdetail_label));
        ImageView stars = d.findViewById(R.id.grid_item_rating);
        assertEquals(R.drawable.rating_four, shadowOf(stars.getDrawable()).getCreatedFromResId());
        assertEquals("(12)", text(d, R.id.grid_item_rating_count));
        assertEquals(Arrays.asList("00", "100", "250", "500"), entries(d, R.id.gm_spinner));
        assertEquals(View.GONE, d.findViewById(R.id.itemdetail_Quantity).getVisibility());
        assertEquals("1", text(d, R.id.itemdetail_Retail));
        assertEquals("kg", text(d, R.id.itemdetail_retail_kg));
        assertTrue(picture(d.findViewById(R.id.itemdetail_img)).endsWith(".shopimage/1001.png"));
        // the specification: a text, a table of two rows, a row of two pictures
        assertEquals("About product", text(d, R.id.about_product));
        ViewGroup spec = d.findViewById(R.id.ln_dynamic_ly);
        assertEquals(3, spec.getChildCount());
        assertEquals("Aged long grain basmati rice", ((TextView) ((ViewGroup) spec.getChildAt(0)).getChildAt(0)).getText().toString());
        TableLayout table = (TableLayout) ((ViewGroup) spec.getChildAt(1)).getChildAt(0);
        assertEquals(2, table.getChildCount());
        assertEquals("8 mm", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
        TableLayout pictures = (TableLayout) ((ViewGroup) spec.getChildAt(2)).getChildAt(0);
        assertEquals(2, ((TableRow) pictures.getChildAt(0)).getChildCount());
        // the item's own picture came from the cache file, the specification's from the server
        waitForPicture((ImageView) ((TableRow) pictures.getChildAt(0)).getChildAt(1), BASE + "market_images/1001_2.png");

        // Position 2 is "250": retail 2 plus 250 g is stored as "2.250", quantity stays 1 and the
        // total cost is the rate 120.
        select(d, R.id.gm_spinner, 2);
        assertNull(add(d, "1", "2"));
        Cart row = cartRow("1001", 0);
        assertEquals("1", row.GetQuantity());
        assertEquals("2.250", row.GetRetailUserEntered());
        assertEquals("1", row.GetRetailPurchase());
        assertEquals("120", row.GetTotalcost());
        // In add mode a successful add finishes the screen without setting a result intent.
        assertTrue(d.isFinishing());
        assertNull(shadowOf(d).getResultIntent());

        // a decimal retail value takes the grams on top of it
        ItemDetail again = open(ItemDetail.class, detail(ItemDetail.class, 1001));
        select(again, R.id.gm_spinner, 1);
        assertNull(add(again, "1", "0.5"));
        // Position 1 is "100", so 0.5 kg plus 100 g gives 0.600; it is the second row because the
        // first add is still in the cart.
        assertEquals("0.600", cartRow("1001", 1).GetRetailUserEntered());
    }

    @Test
    public void addRefusesEmptyAndNonPositiveInputAndMoreThanTheStockLeftBesideTheCart() throws Exception {
        // in the cart already: 2 x 1.5 kg and a row without retail value counted as its quantity 4
        db().createCart(new Cart(1, "1001", "Basmati Rice", "2", "1", "1.5", "kg", "120", "0"));
        db().createCart(new Cart(1, "1001", "Basmati Rice", "4", "1", "0.0", "kg", "120", "0"));
        ItemDetail d = open(ItemDetail.class, detail(ItemDetail.class, 1001));

        // The messages are compared exactly, spelling included.
        assertEquals("quantity field is emtpy!!", add(d, "", "1"));
        assertEquals("Invalid input!", alertTitle());
        assertEquals("Retail field is emtpy!!", add(d, "1", " "));
        assertEquals("Quantity should be > zero", add(d, "0", "1"));
        assertEquals("Retail value should be > zero", add(d, "1", "0"));
        // stock 50 - (2 x 21.5) - 7 in the cart leaves 0
        assertEquals("Limited entries, please enter lesser value", add(d, "2", "21.5"));
        // Refused adds write nothing, so only the two seeded rows remain.
        assertEquals(2, db().getCartQuantity("1001").size());
        // 50 - 42 - 7 leaves 1
        assertNull(add(d, "1", "42"));
        assertEquals("42.00", cartRow("1001", 2).GetRetailUserEntered());
    }

    @Test
    public void updateModeRewritesTheCartRowOfAPackedItemAndReturnsUpdated() throws Exception {
        // Two packed rows with quantities 1 and 2 and no retail value; update mode targets the
        // first through INDEX.
        db().createCart(new Cart(1, "1003", "Sunflower Oil", "1", "0.0", "0.0", "litre", "150", "0"));
        db().createCart(new Cart(1, "1003", "Sunflower Oil", "2", "0.0", "0.0", "litre", "150", "0"));
        ItemDetail d = open(ItemDetail.class, detail(ItemDetail.class, 1003).putExtra("ADD_CART", 0)
                .putExtra("INDEX", cartId("1003")));
        // A packed item hides the retail field and the gram spinner and shows only the quantity.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.itemdetail_Retail).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.gm_spinner).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.itemdetail_Quantity).getVisibility());

        // stock 20 - 18 - 3 in the cart
        assertEquals("Limited entries, please enter lesser value", add(d, "18", "0.0"));
        assertNull(add(d, "16", "0.0"));
        // Only the row named by INDEX is rewritten; the second keeps 2 and no row is added.
        assertEquals("16", cartRow("1003", 0).GetQuantity());
        assertEquals("2", cartRow("1003", 1).GetQuantity());
        assertEquals(2, db().getCartQuantity("1003").size());
        // Update mode reports result code 1 and then finishes.
        assertEquals(1, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());
    }

    /** Rates the item "good" (4) through the popup, then shares it with WhatsApp absent. */
    static void rateGoodAndShare(Activity d, int itemid) throws Exception {
        // Votes are read before rating so the server's count can be shown to rise by exactly one.
        int votes = item(itemid).getInt("vote_cnt");
        d.findViewById(R.id.grid_item_rating).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RadioButton) popup.findViewById(R.id.good)).setChecked(true);
        popup.findViewById(R.id.confirmbtn).performClick();
        // The thanks alert appears only once the rating request has answered, so the test waits
        // for it.
        waitFor("the thanks", () -> latestAlert() != null);
        assertEquals("Thanks for your feedback", alertMessage());
        assertEquals(votes + 1, item(itemid).getInt("vote_cnt"));

        // With activity checking on, starting an intent that no installed app resolves fails,
        // which is the case the share button reports.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // FileProvider keeps the folders of the first test that shared; each test has its own
        Field folders = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, hence setAccessible and a null receiver.
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        d.findViewById(R.id.item_shareit).performClick();
        assertEquals("Whatsapp have not been installed yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRatingIsPostedAndThankedAndShareWithoutWhatsappIsTold() throws Exception {
        rateGoodAndShare(open(ItemDetail.class, detail(ItemDetail.class, 1003)), 1003);
        // Choosing "good" stores the rating 4 on the server.
        assertEquals(4, item(1003).getInt("rating"));
    }

    @Test
    public void tappingThePictureZoomsIntoTheItemsPicture() throws Exception {
        ItemDetail d = open(ItemDetail.class, detail(ItemDetail.class, 1001));
        d.findViewById(R.id.itemdetail_img).performClick();
        ZoomPicture zoom = nextActivity(ZoomPicture.class);
        assertEquals("1001", zoom.getIntent().getStringExtra("ITEM_ID"));
        // The zoomed view loads the server's full picture url rather than the local cache file
        // used on the detail screen.
        waitForPicture(zoom.findViewById(R.id.zoom_image), BASE + "market_images/1001.png");
    }

    @Test
    public void theMorePicturesScreenShowsEachExtraPicture() throws Exception {
        // its button is hidden on the detail screen; its click handler still builds the intent
        ItemDetail d = open(ItemDetail.class, detail(ItemDetail.class, 1001));
        d.findViewById(R.id.moreimage).performClick();
        PageView pages = nextActivity(PageView.class);
        ViewGroup list = pages.findViewById(R.id.pageview_images);
        // Each extra picture gets its own view, in the order _1 then _2.
        assertEquals(2, list.getChildCount());
        waitForPicture((ImageView) list.getChildAt(0), BASE + "market_images/1001_1.png");
        waitForPicture((ImageView) list.getChildAt(1), BASE + "market_images/1001_2.png");
    }
}
