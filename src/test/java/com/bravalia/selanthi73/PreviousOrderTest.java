/*
 * Checks PreviousOrder, which loads one customer's past orders into a table, pages between them
 * and offers menu actions to cancel, edit, give feedback, ask for delivery status, add items or
 * copy lines into the cart. A test opens the screen, waits with settle, acts through menu items,
 * buttons or a dialog's positive button, waits again, and then compares table cells and alerts
 * with the server's JSON. Each item takes two table rows, item i on rows 2i and 2i+1, and three
 * rows follow for totals. The field p always holds the screen under test and is reassigned when a
 * test rebuilds it.
 */
package com.bravalia.selanthi73;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bravalia.selanthi73.tblschema.Cart;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The previous orders of customer 9999900001 (5001 Slot Open, 5002 Slot Closed) on the stand-in server. */
public class PreviousOrderTest extends ShopTestBase {
    PreviousOrder p;

    void open() {
        openShop();
        p = Robolectric.buildActivity(PreviousOrder.class).setup().get();
        settle();
    }

    /** Waits until no request of the screen runs and the order table is filled. */
    void settle() {
        // Every progress dialog the screen may raise is checked, skipping those never created; a
        // filled table is also required because right after setup no dialog may have been shown
        // yet.
        waitFor("the order screen", () -> {
            for (ProgressDialog d : new ProgressDialog[]{p.orderdetailProgressDialog, p.getProgressDialog,
                    p.putProgressDialog, p.cancelProgressDialog, p.selcancelProgressDialog, p.selEditProgressDialog,
                    p.dlvstatusProgressDialog})
                if (d != null && d.isShowing())
                    return false;
            return table().getChildCount() > 0;
        });
    }

    TableLayout table() {
        return (TableLayout) p.findViewById(R.id.Trancountry_table);
    }

    /**
     * Row is a table row index and col a child index within it; the child must be a TextView.
     */
    TextView cell(int row, int col) {
        return (TextView) ((TableRow) table().getChildAt(row)).getChildAt(col);
    }

    String text(int row, int col) {
        return cell(row, col).getText().toString();
    }

    String shown(int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Looked up by id, and the ids are item positions, so check(2) selects the third item even
     * though its rows are 4 and 5 of the table.
     */
    void check(int row, boolean on) {
        ((CheckBox) table().findViewById(row)).setChecked(on);
    }

    /**
     * Idling before lets the options menu be created; idling after lets the handler's queued work
     * finish.
     */
    void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(p).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu action shows an alert with this message. */
    void menuSays(int id, String message) {
        menu(id);
        assertEquals(message, alertMessage());
    }

    JSONObject order(int i) throws Exception {
        return server.data().getJSONArray("orders").getJSONObject(i);
    }

    /**
     * Item i of the order at that index in the server's orders array.
     */
    JSONObject line(int order, int i) throws Exception {
        return order(order).getJSONArray("items").getJSONObject(i);
    }

    @Test
    public void openedFromTheMainMenuShowsTheOrdersWithPrevAndNext() {
        openShop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(MainActivity.MENU_PREVIOUS_ORDERS);
        p = nextActivity(PreviousOrder.class);
        settle();

        assertEquals("5001", shown(R.id.Tran_id_text));
        assertEquals("2026-12-15   (Slot Open)", shown(R.id.Tran_date_text));
        assertEquals("Tomorrow 7-9 AM", shown(R.id.Dlvday_text));
        // Three items take 3 × 2 rows plus 3 total rows.
        assertEquals(3 * 2 + 3, table().getChildCount());
        assertEquals("Sunflower Oil", text(3, 1));
        // The first order hides Previous and the last hides Next.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.Tran_previous).getVisibility());

        p.findViewById(R.id.Tran_next).performClick();
        settle();
        assertEquals("5002", shown(R.id.Tran_id_text));
        assertEquals("2026-12-10   (Slot Closed)", shown(R.id.Tran_date_text));
        assertEquals(1 * 2 + 3, table().getChildCount());
        assertEquals("(2)", text(0, 2));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.Tran_next).getVisibility());

        p.findViewById(R.id.Tran_previous).performClick();
        settle();
        assertEquals("5001", shown(R.id.Tran_id_text));
        assertEquals(View.VISIBLE, p.findViewById(R.id.Tran_next).getVisibility());
    }

    @Test
    public void amountsScaleByTheRetailAndCancelledRowsAreStruckOutOfTheTotal() {
        open();
        // 120 x 1.5 / 1 per unit, quantity 2
        assertEquals("Basmati Rice 1.500kg", text(1, 1));
        assertEquals("120", text(0, 3));
        // 120 × 1.5 / 1 = 180, times quantity 2 gives 360.0.
        assertEquals("360.0", text(0, 4));
        // retail "0.0": the rate unscaled, the name without amount
        assertEquals("Sunflower Oil", text(3, 1));
        assertEquals("150.0", text(2, 4));
        // cancelled: 30 x 2 / 1 shown, struck through, left out of the total
        assertEquals("60.0", text(4, 4));
        assertTrue((cell(4, 4).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse((cell(0, 4).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Total Qty:", text(6, 1));
        // The quantity total counts the cancelled line (2 + 1 + 1 = 4), while the amount total
        // leaves its 60 out (360 + 150 = 510).
        assertEquals("(4)", text(6, 2));
        assertEquals("Total (Rs):", text(7, 1));
        assertEquals("510.0", text(7, 4));
    }

    @Test
    public void feedbackIsReadAndTheNewTextIsSentWithTheSmiley() throws Exception {
        open();
        // With the online flag off the screen refuses feedback without sending any request.
        MarketStringImageList.ispurchaseonline = false;
        menu(R.id.menufeedback);
        assertEquals("Please connect to internet to provide feedback", alertMessage());

        MarketStringImageList.ispurchaseonline = true;
        menu(R.id.menufeedback);
        settle();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView old = (TextView) popup.findViewById(R.id.pagetext);
        assertEquals("Fresh vegetables", old.getText().toString());

        popup.findViewById(R.id.feedback_smiley).performClick();
        ((TextView) popup.findViewById(R.id.editTextfeedback)).setText(", crisp");
        popup.findViewById(R.id.sendfeedback).performClick();
        settle();
        assertEquals("Feedback sent", ShadowToast.getTextOfLatestToast());
        // The new text is appended to the old one, the smiley sets custsign to 1 and the open
        // popup shows the combined text.
        assertEquals("Fresh vegetables, crisp", order(0).getString("feedback"));
        assertEquals(1, order(0).getInt("custsign"));
        assertEquals("Fresh vegetables, crisp", old.getText().toString());
    }

    @Test
    public void cancellingTheOrderReachesTheServerAndIsThenRefused() throws Exception {
        open();
        menu(R.id.cancelorder);
        assertEquals("Do you want to cancel this order?", alertMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Status 5 marks the whole order cancelled, and its total then shows "NA".
        assertEquals(5, order(0).getInt("purch_stat"));
        assertEquals("Your order cancelled successfully", alertMessage());
        assertEquals("NA", text(7, 4));

        // A freshly built screen reloads the cancelled order, and each action is refused from that
        // state.
        p = Robolectric.buildActivity(PreviousOrder.class).setup().get();
        settle();
        menuSays(R.id.cancelorder, "This order id is already cancelled");
        menuSays(R.id.cancelselected, "This order id is already cancelled");
        menuSays(R.id.Addnew, "This order id is fully cancelled, You can place new order");
    }

    @Test
    public void cancelSelectedSendsOnlyTheCheckedRows() throws Exception {
        open();
        menuSays(R.id.cancelselected, "Please select items to cancel");
        check(0, true);
        check(1, true);
        check(2, true);
        check(1, false);
        // Unchecking item 1 drops it, so only sno 1 and 3 are sent, in table order, with their
        // retail and quantity.
        assertEquals("{\"items\":[{\"sno\":\"1\",\"uretailval\":\"1.500\",\"qty\":\"2\"},"
                + "{\"sno\":\"3\",\"uretailval\":\"2.00\",\"qty\":\"1\"}]}", p.makeJsonObject().toString());

        menuSays(R.id.cancelselected, "Do you want to cancel selected items?");
        click(DialogInterface.BUTTON_POSITIVE);
        settle();
        // The sent rice line becomes status 5, the unsent oil line keeps 1, and the order itself
        // stays 1.
        assertEquals(5, line(0, 0).getInt("status"));
        assertEquals(1, line(0, 1).getInt("status"));
        assertEquals(1, order(0).getInt("purch_stat"));
        assertEquals("2 item(s) cancelled", alertMessage());
        assertTrue((cell(0, 4).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // With rice struck out only the oil's 150 remains in the total.
        assertEquals("150.0", text(7, 4));
    }

    @Test
    public void oneUncancelledItemIsEditedThroughThePopup() throws Exception {
        open();
        // Editing needs exactly one checked item, and it must not be cancelled.
        menuSays(R.id.Editselected, "Please select an item to Edit");
        check(0, true);
        check(1, true);
        menuSays(R.id.Editselected, "You can edit only one item at a time");
        check(0, false);
        check(1, false);
        check(2, true);
        menuSays(R.id.Editselected, "Cannot edit cancelled item");
        check(2, false);

        check(1, true);
        menu(R.id.Editselected);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Sunflower Oil", ((TextView) popup.findViewById(R.id.itemdetail_label)).getText().toString());
        TextView quantity = (TextView) popup.findViewById(R.id.itemdetail_Quantity);
        assertEquals("1", quantity.getText().toString());
        // avail 20: a quantity that leaves less than 1 in stock is refused
        quantity.setText("20");
        popup.findViewById(R.id.itemdetail_Addcart).performClick();
        assertEquals("Limited stock, please enter lesser value", alertMessage());
        // A refused edit sends nothing, so the server keeps quantity 1.
        assertEquals(1, line(0, 1).getInt("quantity"));

        quantity.setText("3");
        popup.findViewById(R.id.itemdetail_Addcart).performClick();
        settle();
        assertEquals(3, line(0, 1).getInt("quantity"));
        // A packed item keeps retail "0.0"; 150 × 3 gives the new amount 450.0, and the rice line
        // is left alone.
        assertEquals("0.0", line(0, 1).getString("uretail_val"));
        assertEquals(2, line(0, 0).getInt("quantity"));
        assertEquals("1 item(s) updated", alertMessage());
        assertEquals("450.0", text(2, 4));

        // a loose item's decimal amount takes the grams on top of it
        check(0, true);
        menu(R.id.Editselected);
        popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((TextView) popup.findViewById(R.id.itemdetail_Retail)).setText("1.5");
        popup.findViewById(R.id.itemdetail_Addcart).performClick();
        settle();
        assertEquals("1.50", line(0, 0).getString("uretail_val"));
    }

    @Test
    public void deliveryStatusIsShownAndAClosedSlotRefusesChanges() {
        open();
        menu(R.id.delivery);
        settle();
        assertEquals("Packed, out for delivery soon", alertMessage());

        // The second order's slot is closed; an item is checked so the selection-based actions
        // reach the slot check instead of asking for a selection.
        p.findViewById(R.id.Tran_next).performClick();
        settle();
        check(0, true);
        menuSays(R.id.cancelorder, "Purchase Edit Timeslot closed");
        menuSays(R.id.cancelselected, "Cancellation failure.Order has already taken");
        menuSays(R.id.Editselected, "Purchase Edit Timeslot closed,Order has already taken");
        menuSays(R.id.Addnew, "Cannot add new item, Timeslot closed. Order has already taken");
    }

    @Test
    public void addingNewItemsPassesTheOrderIdOn() {
        open();
        menu(R.id.Addnew);
        assertTrue(alertMessage().startsWith("Do you want to add new items to this Order ID :5001 ?"));
        // The shared purchaseid stays 0 until the dialog is confirmed, then takes the order id and
        // the screen finishes.
        assertEquals(0, MarketStringImageList.purchaseid);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5001, MarketStringImageList.purchaseid);
        assertTrue(p.isFinishing());
    }

    @Test
    public void selectedItemsAreCopiedIntoTheCartAsANewOrder() {
        open();
        View again = p.findViewById(R.id.Tran_confirm);
        again.performClick();
        // With nothing checked the button only asks for a selection.
        assertEquals("Please select items add to cart to create new order", alertMessage());

        check(0, true);
        check(1, true);
        again.performClick();
        assertEquals("Add this item to cart, as part of new order ?", alertMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        // Only the checked items 0 and 1 are copied, each as one row with its ordered quantity and
        // retail; the unchecked item 1101 gets none.
        List<Cart> rice = db().getCartQuantity("1001");
        assertEquals(1, rice.size());
        assertEquals("2", rice.get(0).GetQuantity());
        assertEquals("1.500", rice.get(0).GetRetailUserEntered());
        assertEquals(1, db().getCartQuantity("1003").size());
        assertTrue(db().getCartQuantity("1101").isEmpty());
    }
}
