/*
 * Checks the cake item screen: the flavour, egg and weight choices, the price built from them, and
 * the cart rows written by adding or updating. Each test starts from a synced shop. The tests
 * build a screen through ItemDetailTest's helpers, fill in or select fields, then call add, which
 * returns the validation message or null on success, and read back the cart through cartRow. Stock
 * checks take the item's availability of 10 and subtract what the cart already holds and what is
 * being added.
 */
package com.bravalia.selanthi73;

import static com.bravalia.selanthi73.ItemDetailTest.add;
import static com.bravalia.selanthi73.ItemDetailTest.cartId;
import static com.bravalia.selanthi73.ItemDetailTest.cartRow;
import static com.bravalia.selanthi73.ItemDetailTest.detail;
import static com.bravalia.selanthi73.ItemDetailTest.entries;
import static com.bravalia.selanthi73.ItemDetailTest.open;
import static com.bravalia.selanthi73.ItemDetailTest.select;
import static com.bravalia.selanthi73.ItemDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalia.selanthi73.tblschema.Cart;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The cake screen, its price and its cart rows. */
public class CakeItemDetailTest extends ShopTestBase {
    /**
     * The message add returns when too little stock would remain: a remainder of 1 or 1.5 is
     * accepted, while 0.5 or 0 is refused.
     */
    static final String LIMITED = "Limited entries, please enter lesser value";

    @Before
    public void sync() {
        openShop();
    }

    @Test
    public void aCakeCellOpensTheCakeWhosePricedChoiceGoesIntoTheCart() {
        // The first cell of category 2 is Chocolate Cake, so the tap opens the cake screen.
        CakeItemDetail d = open(CakeItemDetail.class, ItemDetailTest.clickGridCell(2, 0));
        assertEquals("Chocolate Cake", text(d, R.id.itemdetail_label));
        assertEquals(Arrays.asList("Chocolate", "Vanilla"), entries(d, R.id.flv_spinner));
        // Grams added to the whole kilos. Index 1 turns a retail value of 1 into 1.250 kg.
        assertEquals(Arrays.asList("00", "250", "500"), entries(d, R.id.gm_spinner));
        assertEquals(View.VISIBLE, d.findViewById(R.id.egg_spinner).getVisibility());
        assertEquals("1", text(d, R.id.itemdetail_Retail));
        // minimum weight 1 kg of chocolate at 500 with 10 % for the design
        assertEquals("` 550.0", text(d, R.id.label_price));
        ItemDetailTest.waitForPicture(d.findViewById(R.id.itemdetail_img), ItemDetailTest.BASE + "market_images/1201.png");

        // 1.250 kg of vanilla (450) without egg (+50 a kg): 625, design 10 % of it 62.5 -> 62
        select(d, R.id.flv_spinner, 1);
        select(d, R.id.egg_spinner, 1);
        select(d, R.id.gm_spinner, 1);
        // 625 plus a design share of 62.5 gives 687.0 rather than 687.5, so the share is cut down
        // to 62 before it is added.
        assertEquals("` 687.0", text(d, R.id.label_price));
        assertEquals("Design Cost 10% Rs:62", text(d, R.id.design_cost));
        ((TextView) d.findViewById(R.id.editinsrt)).setText("Happy birthday");
        assertNull(add(d, "1", "1"));

        // The first cart row of item 1201, the one just added.
        Cart row = cartRow("1201", 0);
        // Name, then flavour, then " eggless" when the egg choice is the eggless one.
        assertEquals("Chocolate Cake-Vanilla- eggless", row.GetItemDesc());
        assertEquals("1", row.GetQuantity());
        assertEquals("1.250", row.GetRetailUserEntered());
        // The per-kilo rate, 687 / 1.250, rather than the 687 shown on screen.
        assertEquals("549.6", row.GetTotalcost());
        assertEquals("1201-Happy birthday;", row.GetUserData());
        assertTrue(d.isFinishing());
    }

    /**
     * Both rows are written straight into the cart first, so the stock left is already 10 - 4.5
     * before the screen opens.
     */
    @Test
    public void addRefusesBadInputBelowTheMinimumWeightAndBeyondTheStockLeftBesideTheCart() throws Exception {
        // in the cart already: 1 x 2.5 kg and a packed row of 2
        db().createCart(new Cart(1, "1201", "Chocolate Cake-Chocolate", "1", "1", "2.500", "kg", "500", "2"));
        // A packed row has retail values "0.0". Its quantity, 2, is what counts against stock.
        db().createCart(new Cart(1, "1201", "Chocolate Cake-Chocolate", "2", "0.0", "0.0", "kg", "500", "2"));

        // packed: the quantity is the amount; stock 10 - 5 - 4.5 leaves 0.5, 10 - 4 - 4.5 leaves 1.5
        CakeItemDetail packed = open(CakeItemDetail.class, detail(CakeItemDetail.class, 1201).putExtra("PACKED", 1));
        assertEquals("1", text(packed, R.id.itemdetail_Quantity));
        // with the quantity emptied the price is 0, whatever egg or flavour is chosen
        ((TextView) packed.findViewById(R.id.itemdetail_Quantity)).setText("");
        // Choices made while the quantity is empty still give a price of 0 and do not fail.
        select(packed, R.id.egg_spinner, 1);
        select(packed, R.id.flv_spinner, 1);
        assertEquals("` 0", text(packed, R.id.label_price));
        assertEquals(LIMITED, add(packed, "5", "0.0"));
        assertEquals("Invalid input!", alertTitle());
        assertNull(add(packed, "4", "0.0"));
        // The third row is the packed one just accepted, so the cart now holds 2.5 + 2 + 4 = 8.5.
        assertEquals("4", cartRow("1201", 2).GetQuantity());
        assertEquals("0.0", cartRow("1201", 2).GetRetailUserEntered());

        // loose: now 8.5 in the cart, 10 - 1 - 8.5 leaves 0.5
        CakeItemDetail loose = open(CakeItemDetail.class, detail(CakeItemDetail.class, 1201));
        // The input checks come before the stock check. Each bad field is reported in turn, and
        // none of these attempts writes a row.
        assertEquals("quantity field is emtpy!!", add(loose, "", "1"));
        assertEquals("Retail field is emtpy!!", add(loose, "1", ""));
        assertEquals("Quantity should be > zero", add(loose, "0", "1"));
        // A retail value of 0 is below the one kilo minimum.
        assertEquals("Retail value should be > minimum weight", add(loose, "1", "0"));
        assertEquals(LIMITED, add(loose, "1", "1"));
        // Three rows still: the refused attempts left the cart as it was.
        assertEquals(3, db().getCartQuantity("1201").size());
    }

    @Test
    public void updateModeRewritesTheRowWithItsInstructionsAndLeavesTheRowOutOfTheStock() throws Exception {
        db().createCart(new Cart(1, "1201", "Chocolate Cake-Vanilla", "1", "1", "1.00", "kg", "495.0", "2"));
        // ADD_CART 0 together with INDEX, the existing row's id, puts the screen in update mode
        // for that row.
        CakeItemDetail d = open(CakeItemDetail.class, detail(CakeItemDetail.class, 1201).putExtra("ADD_CART", 0)
                .putExtra("INDEX", cartId("1201")));
        ((TextView) d.findViewById(R.id.editinsrt)).setText("No nuts");
        // stock 10 - 10 leaves 0; 10 - 9 leaves 1 (the row being edited is not counted)
        assertEquals(LIMITED, add(d, "1", "10"));
        // The edited row's own 1 kg is left out of the stock count, so 9 leaves 1 and is accepted.
        assertNull(add(d, "1", "9"));

        Cart row = cartRow("1201", 0);
        assertEquals("9.00", row.GetRetailUserEntered());
        // The flavour spinner opens on its first entry, so the stored Vanilla becomes Chocolate.
        assertEquals("Chocolate Cake-Chocolate", row.GetItemDesc());
        // 9 kg at 500 = 4500 + 450 design = 4950, 550 a kg
        assertEquals("550.0", row.GetTotalcost());
        assertEquals("1201-No nuts;", row.GetUserData());
        // The row is rewritten in place rather than added, so there is still only one row.
        assertEquals(1, db().getCartQuantity("1201").size());
        // Result code 1 tells the screen that opened the editor that the row changed.
        assertEquals(1, shadowOf(d).getResultCode());
        assertTrue(d.isFinishing());
    }

    @Test
    public void theCakeScreenShowsItsSpecificationRatesSharesAndZooms() throws Exception {
        // The server's item is changed before the screen opens, so the screen receives a product
        // detail flag and item 1001's specification.
        ItemDetailTest.item(1201).put("prd_detail", 1).put("specification", ItemDetailTest.item(1001).get("specification"));
        CakeItemDetail d = open(CakeItemDetail.class, detail(CakeItemDetail.class, 1201));
        assertEquals("About product", text(d, R.id.about_product));
        // One child view for each part of the copied specification.
        assertEquals(3, ((ViewGroup) d.findViewById(R.id.ln_dynamic_ly)).getChildCount());
        ItemDetailTest.rateGoodAndShare(d, 1201);
        d.findViewById(R.id.itemdetail_img).performClick();
        // Tapping the picture opens ZoomPicture for the same item id.
        assertEquals("1201", nextActivity(ZoomPicture.class).getIntent().getStringExtra("ITEM_ID"));
    }
}
