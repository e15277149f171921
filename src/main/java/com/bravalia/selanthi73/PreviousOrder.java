/*
 * Shows a customer's past orders one at a time as a table. From there the customer can cancel the
 * whole order or the checked items, edit one checked item, add new items to the order, send
 * feedback, ask for delivery status, or copy checked items into the local cart. All network work
 * goes through the ConnectToNet task. It reads the shared cur_state field in onPreExecute,
 * doInBackground and onPostExecute to choose a progress dialog, a request and a result handler, so
 * cur_state must be set before each execute. The first load fetches the order list and then the
 * first order's items. Row selection lives in checkedflag, which is indexed in step with the
 * parallel item lists that GetOrderDetail fills and fillOrderTable draws.
 */
package com.bravalia.selanthi73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.Cart;
import com.bravalia.selanthi73.tblschema.Purchaseorder;
import com.bravalia.selanthi73.tblschema.ShopConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the checkbox listener for every item row it draws, and onCheckedChanged
 * treats each checkbox's id as the row index into checkedflag.
 */
public class PreviousOrder extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    TableLayout order_table;
    TableLayout table_header;
    /**
     * Column widths in pixels, set by Getwidth as shares of the display width. The header and
     * every item row use the same values so their columns line up.
     */
    int sno_width,itemname_width,qnty_width,rate_width,Amt_width,delete_width;
    TextView text_date,text_purchid,text_Dlvday,itemcount,totalprice,itemcountlabel,totalpricelabel;
    String Transactiondate=null;
    Button buttonPrev,buttonNext,buttonShop;
    String deliverycode=null,deliverystatusstr=null,msgstatusstr=null;
    String Itemidstr,Itemname,Categid,itemRate;
    String RetailPurchase, RetailPurchaseUnits,quantitystr,Strfeedback,Stroldfeedback,OrderdateStr,SlotStatusStr,DlvdayStr;
    /**
     * index selects the order on screen from intlist and its sibling per-order lists. smilyindex
     * is the feedback face, 0 or 1, toggled in the feedback popup and sent as custsign.
     */
    int ItemImgresid, index=0,smilyindex=0;
    int purchaseid;
    int itemavail,imgcount,cachestatus;
    int packed, grams=0,weighttype=0;
    String gramsstr,messagestr,purchStatusStr;
    private PopupWindow pwindo;
    private Spinner spinner;
    List<String> categories;
    ArrayAdapter<String> dataAdapter;
    private PopupWindow updatepwindo;
    EditText textquantity,textRetail,editfeedback;
    float enteredRetail;
    float calrate;
    ImageView imageView,moreimageView;
    ImageButton exit_button, add2cart_button,smileybutton, buttonfeedbackimage;
    Button btnClosePopup,btnsend;
    TextView retailunittxt,retaillabel,retaillgm,quantity_labeltext,textViewitemname,oldfeedback;
    DBinterface db;
    public ProgressDialog getProgressDialog,putProgressDialog,cancelProgressDialog,selcancelProgressDialog,selEditProgressDialog,dlvstatusProgressDialog,orderdetailProgressDialog;
    /**
     * Selects the progress dialog, the background request and the result handling in ConnectToNet.
     * NONE is the value until onCreate switches to GET_ORDER_DETAIL for the first load.
     */
    enum TRANSACTION_STATE {
        GET_FEEDBACK,
        PUT_FEEDBACK,
        CANCEL_ALL,
        CANCEL_SELECTED,
        EDIT_SELECTED,
        ADD_NEW,
        DELIVERY_STATUS,
        GET_ORDER_DETAIL,
        NONE}
    /**
     * Shared by every ConnectToNet instance and read again in onPostExecute, so it must stay
     * unchanged while a task runs. Result handlers set it back to GET_ORDER_DETAIL themselves
     * before starting a reload.
     */
    TRANSACTION_STATE cur_state=TRANSACTION_STATE.NONE;
    JSONParser jParserpost = new JSONParser();
    /**
     * Entry i of each item list describes item i of the order on screen, in the order the server
     * returned them. Edits write into arrquantity and arrUserenteredRetailval before the checked
     * rows are sent. arrslotstatus, arrdlvday, arrorderdate and arrpurchstatus are per-order lists
     * instead, kept in step with intlist.
     */
    ArrayList<String> arrlist,arrquantity,arrItemid,arrcategid,arrweighttype,arravail,arrpacked,arrRetailval,arrUserenteredRetailval,arrLocalcode,
            arrRetailunit,arrRate,arrStatus,arrslotstatus,arrdlvday,arrorderdate,arrpurchstatus,arrSno;
    /**
     * Purchase ids of the customer's orders, taken from the order list response. Its size gates
     * most menu actions and decides whether the Prev and Next buttons are shown.
     */
    ArrayList<Integer>intlist;
    /**
     * Relative endpoint paths. Reads append them to db.getImgPath(); feedback, cancel and edit
     * writes append them to db.getDBPath().
     */
    String url_sendfeedback="client/create_feedback.php";
    String url_getfeedback="client/get_feedback.php";
    String url_cancelorder="client/cancel_order.php";
    String url_cancelselecteditems="client/cancel_selected.php";
    String url_editselecteditems="client/update_selected.php";
    String url_deliverystatus="client/delivery_status.php";
    String url_orderdetail="client/get_customer_order.php";
    String url_ordertotalcount="client/get_customer_ordercount.php";
    /**
     * JSON keys used in responses and request fields. TAG_STATUS and TAG_SLOT_STATUS are the same
     * key. In the order list response it holds slot text such as "Slot Open"; in the item detail
     * response it holds the item status number.
     */
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    public static final String TAG_STATUS = "status";
    private static final String TAG_PURCH_ID = "purchid";
    private static final String TAG_DATE = "date";
    private static final String TAG_SLOT_STATUS = "status";
    public static final String TAG_DLV_DAY = "timing";
    private static final String TAG_CUST_NAME = "cust_name";
    private static final String TAG_MOBILE_NO = "cust_mobno";
    private static final String TAG_ADDRESS = "cust_address";
    private static final String TAG_DELIVERY_STATUS = "dlv_status";
    public static final String TAG_QUANTITY = "quantity";
    public static final String TAG_ITEMS_ARRAY = "itemsarray";
    public static final String TAG_PRICE = "price";
    public static final String TAG_ITEM_NAME = "itemname";
    public static final String TAG_ITEM_ID = "itemid";
    public static final String TAG_CATEG_ID = "ctgid";
    public static final String TAG_WEIGHT_TYPE = "weight_type";
    public static final String TAG_AVAILABLE = "avail";
    public static final String TAG_PACKED = "packed";
    public static final String TAG_FEEDBACK = "feedback";
    public static final String TAG_SNO = "sno";
    public static final String TAG_PURCH_STATUS="purch_stat";
    private static final String TAG_RETAIL_VAL ="retail_val" ;
    private static final String TAG_USER_RETAIL_VAL ="uretail_val" ;
    private static final String TAG_UNIT_STR ="units" ;
    public static final String TAG_CUSTOMER_SIGN="custsign";
    /**
     * querystatus holds the success value of the last order request, with 0 meaning failure;
     * feedbackstatus does the same for feedback requests. itotqty and ftotcost are the table
     * totals, and Itemaddedcount is the number of checked rows. fillOrderTable resets all three.
     */
    int querystatus=0,feedbackstatus=0,itotqty=0,Itemaddedcount=0;
    float ftotcost=0.0f;
    float actualRetail;
    int updateselectrow;
    public ImageLoader imageLoader=null;
    /**
     * Stays true until the first GET_ORDER_DETAIL result is handled. While it is true, the
     * background step also fetches the order list, and the result handler then wires the
     * navigation buttons once.
     */
    boolean onscreenload=true;
    /**
     * One entry per item row: 1 when its checkbox is checked, otherwise 0. fillOrderTable
     * recreates it filled with zeros on every draw, so any reload drops the current selection.
     */
    int[] checkedflag;
    /**
     * Creates the empty item lists, builds the fixed header and starts the first load. The shared
     * MarketStringImageList.purchaseid is reset to 0 here, and only AlertAddNewItems sets it
     * again. cur_state is set before execute because ConnectToNet reads it in onPreExecute. With
     * onscreenload still true, that first task fetches the order list and then the items of the
     * first order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previous_order);
        order_table = findViewById(R.id.Trancountry_table);
        table_header = findViewById(R.id.Trancountry_header);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        arrlist=new ArrayList<String>();
        arrquantity=new ArrayList<String>();
        arrItemid=new ArrayList<String>();
        arrSno=new ArrayList<String>();
        arrcategid=new ArrayList<String>();
        arrweighttype=new ArrayList<String>();
        arravail=new ArrayList<String>();
        arrpacked=new ArrayList<String>();
        arrRetailval=new ArrayList<String>();
        arrUserenteredRetailval=new ArrayList<String>();
        arrLocalcode=new ArrayList<String>();
        arrRetailunit=new ArrayList<String>();
        arrRate=new ArrayList<String>();
        arrStatus=new ArrayList<String>();
        MarketStringImageList.purchaseid=0;
        db =new DBinterface(getApplicationContext());
        text_date =findViewById(R.id.Tran_date_text);
        text_purchid =findViewById(R.id.Tran_id_text);
        text_Dlvday =findViewById(R.id.Dlvday_text);
        buttonPrev =findViewById(R.id.Tran_previous);
        buttonNext =findViewById(R.id.Tran_next);
        // Navigation stays hidden until the first result shows how many orders there are.
        buttonPrev.setVisibility(View.INVISIBLE);
        buttonNext.setVisibility(View.INVISIBLE);
        Drawtableheader();
        cur_state=TRANSACTION_STATE.GET_ORDER_DETAIL;
        imageLoader=new ImageLoader(PreviousOrder.this);
        // doInBackground never reads the string argument; the request it runs comes from cur_state
        // alone.
        new ConnectToNet().execute(url_ordertotalcount);
    }
    /*------------on option create-------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_last_trans,menu);
        return true;
    }
    /**
     * Routes the menu actions. Add, edit and both cancel actions first need a non-empty order
     * list. They then refuse when purchStatusStr is 5, which the alerts call a fully cancelled
     * order, and they need the slot text "Slot Open". Network actions set cur_state and start
     * ConnectToNet, either directly or from a confirmation dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id)
        {
            case R.id.menufeedback:
            {
                // Feedback needs the online flag. The popup is shown before the fetch so that the
                // GET_FEEDBACK handler has its views ready when it writes the old feedback and the
                // face.
                if(!MarketStringImageList.ispurchaseonline)
                    AlertConnectOnline();
                else {
                    initiatePopupWindow();
                    feedbackstatus = 0;
                    cur_state = TRANSACTION_STATE.GET_FEEDBACK;
                    new ConnectToNet().execute(url_getfeedback);
                }
                break;
            }
            case R.id.Addnew:
            {
                if(intlist.size()>0)
                {
                    if(Integer.parseInt(purchStatusStr)==5)
                        AlertCartMessage("This order id is fully cancelled, You can place new order","order cancelled");
                    else {
                        // New items can only be added while the slot is open. A login hint is
                        // added to the question when MarketStringImageList.isloginDone is 0.
                        if (SlotStatusStr.equals("Slot Open"))
                            if (MarketStringImageList.isloginDone == 0)
                                AlertAddNewItems("Do you want to add new items to this Order ID :" + Integer.toString(purchaseid) + " ?" + "   Please login");
                            else
                                AlertAddNewItems("Do you want to add new items to this Order ID :" + Integer.toString(purchaseid) + " ?");
                        else
                            AlertCartMessage("Cannot add new item, Timeslot closed. Order has already taken","Slot Closed");
                    }
                }
                break;
            }
            case R.id.Editselected:
            {
                if(intlist.size()>0)
                {
                    if(Integer.parseInt(purchStatusStr)==5)
                        AlertCartMessage("This order id is fully cancelled, You can try to place new orer","order cancelled");
                    else {
                        if (SlotStatusStr.equals("Slot Open")) {
                            // Editing works on exactly one checked row. Itemaddedcount counts
                            // checked boxes, and the loop stops at the first row whose flag is 1,
                            // which is the only such row when the count is 1.
                            if (Itemaddedcount == 1) {
                                for (int index = 0; index < arrlist.size(); index++) {
                                    if (checkedflag[index] == 1) {
                                        int status = Integer.parseInt(arrStatus.get(index));
                                        // Item status 5 or 10 is a cancelled item, the same rows
                                        // fillOrderTable strikes through.
                                        if (status == 5 || status == 10)
                                            AlertCartMessage("Cannot edit cancelled item", "Edit!");
                                        else
                                            initiateUpdatePopupWindow();
                                        break;
                                    }
                                }
                            } else if (Itemaddedcount > 1) {
                                AlertCartMessage("You can edit only one item at a time", "Edit!");
                            } else {
                                AlertCartMessage("Please select an item to Edit", "Empty selection!");
                            }
                        } else
                            AlertCartMessage("Purchase Edit Timeslot closed,Order has already taken","Slot Closed");
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),"No purchased items",Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.cancelorder:
            {
                if(intlist.size()>0)
                {
                    if(Integer.parseInt(purchStatusStr)==5)
                        AlertCartMessage("This order id is already cancelled","order cancelled");
                    else {
                        // Cancelling the whole order goes through a YES/NO dialog, which sets
                        // CANCEL_ALL only on YES.
                        if (SlotStatusStr.equals("Slot Open"))
                            AlertCancelOrEditOrder("Order cancellation", "Do you want to cancel this order?", TRANSACTION_STATE.CANCEL_ALL);
                        else
                            AlertCartMessage("Purchase Edit Timeslot closed", "Slot Closed");
                    }
                }
                break;
            }
            case R.id.cancelselected:
            {
                if(intlist.size()>0)
                {
                    if(Integer.parseInt(purchStatusStr)==5)
                        AlertCartMessage("This order id is already cancelled","order cancelled");
                    else {
                        if (SlotStatusStr.equals("Slot Open")) {
                            // Needs at least one checked row. Every checked row is sent to the
                            // server through makeJsonObject.
                            if (Itemaddedcount > 0)
                                AlertCancelOrEditOrder("Order cancellation", "Do you want to cancel selected items?", TRANSACTION_STATE.CANCEL_SELECTED);
                            else
                                AlertCartMessage("Please select items to cancel", "Empty selection!");
                        } else
                            AlertCartMessage("Cancellation failure.Order has already taken","Slot Closed");
                    }
                }
                else
                    Toast.makeText(getApplicationContext(),"No purchased items",Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.delivery:
            {
                // Delivery status is not gated on the order list, slot or order status.
                // doInBackground calls GetDeliveryStatus because of cur_state, whatever URL string
                // is passed.
                cur_state = TRANSACTION_STATE.DELIVERY_STATUS;
                new ConnectToNet().execute(url_sendfeedback);
                break;
            }
            case android.R.id.home:
            {
                // Returning true here consumes the up button, so the superclass handler is not
                // reached for it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Shows the edit popup for the first checked row, copies that row's values into the shared
     * item fields and remembers the row in updateselectrow. On confirm it validates the input,
     * checks stock when online, writes the new quantity and retail value back into the parallel
     * lists at that row, and starts EDIT_SELECTED. That request sends all checked rows through
     * makeJsonObject.
     */
    private void initiateUpdatePopupWindow() {
        try {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.updateitem_popup, null);
            updatepwindo = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            updatepwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            for(int i=0;i<arrlist.size();i++)
            {
                if(checkedflag[i]!=1)
                    continue;
                Itemidstr = arrItemid.get(i);
                // Because ItemImgresid, imgcount and cachestatus are set to zero here, the image
                // code below always takes the server branch and the more-images view is hidden.
                ItemImgresid = 0;
                Itemname = arrlist.get(i);
                Categid = arrcategid.get(i);
                itemRate = arrRate.get(i);
                itemavail = Integer.parseInt(arravail.get(i));
                imgcount=0;
                weighttype = Integer.parseInt(arrweighttype.get(i));
                cachestatus=0;
                packed = Integer.parseInt(arrpacked.get(i));
                RetailPurchaseUnits = arrRetailunit.get(i);
                RetailPurchase=arrRetailval.get(i);
                quantitystr=arrquantity.get(i);
                updateselectrow=i;
                break;
            }
            add2cart_button = layout.findViewById(R.id.itemdetail_Addcart);
            exit_button = layout.findViewById(R.id.itemdetail_exit);
            textquantity = layout.findViewById(R.id.itemdetail_Quantity);
            // For loose items this field is hidden further down but still holds the stored
            // quantity, so the confirm handler parses a valid quantity from it.
            textquantity.setText(quantitystr);
            textRetail = layout.findViewById(R.id.itemdetail_Retail);
            textViewitemname = layout.findViewById(R.id.itemdetail_label);
            textViewitemname.setText(Itemname);
            imageView = layout.findViewById(R.id.itemdetail_img);
            moreimageView = layout.findViewById(R.id.moreimage);
            spinner = layout.findViewById(R.id.gm_spinner_popup);
            categories = new ArrayList<String>();
            // The gram choices depend on weighttype 0 to 4, and each list starts with "00", which
            // adds nothing to the retail value. Any other weighttype leaves the list empty.
            if (weighttype == 0)
            {
                categories.add("00");
                categories.add("100");
                categories.add("250");
                categories.add("500");
            } else if (weighttype == 1) {
                categories.add("00");
                categories.add("020");
                categories.add("050");
                categories.add("100");
                categories.add("250");
                categories.add("500");
            } else if (weighttype == 2) {
                categories.add("00");
                categories.add("050");
                categories.add("100");
                categories.add("250");
                categories.add("500");
            } else if (weighttype == 3) {
                categories.add("00");
                categories.add("250");
                categories.add("500");
            } else if (weighttype == 4) {
                categories.add("00");
                categories.add("500");
            }
            dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setBackgroundResource(R.drawable.myspinnerbg);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new CustomWeightSpinnerOnItemSelectedListener());
            if(imgcount<1)
                moreimageView.setVisibility(View.INVISIBLE);
            retailunittxt = layout.findViewById(R.id.itemdetail_retail_kg);
            // Packed items are edited by quantity only. The retail controls and the spinner are
            // hidden, and the retail field is forced to "0.0", so the confirm handler stores "0.0"
            // as the user retail value.
            if(packed==1) {
                retailunittxt.setText(RetailPurchaseUnits);
                retailunittxt.setVisibility(View.GONE);
                retailunittxt.setText(" ");
                textRetail.setText("0.0");
                RetailPurchase="0.0";
                textRetail.setVisibility(View.INVISIBLE);
                retaillabel = layout.findViewById(R.id.itemdetail_retail_label);
                retaillabel.setVisibility(View.GONE);
                retaillgm = layout.findViewById(R.id.itemdetail_retail_gm);
                retaillgm.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
            else
            {
                // Loose items are edited by retail amount. The quantity controls are hidden, and
                // the typed value plus the selected gram entry make up the new amount.
                retailunittxt.setText(RetailPurchaseUnits);
                textRetail.setText(RetailPurchase);
                quantity_labeltext = layout.findViewById(R.id.itemdetail_quantity_label);
                quantity_labeltext.setVisibility(View.GONE);
                textquantity.setVisibility(View.GONE);
            }
            if(ItemImgresid!=0)//image from Drawable
                imageView.setImageResource(ItemImgresid);
            else if(cachestatus==1)//image from cache
            {
                Bitmap bmp = BitmapFactory.decodeFile(getExternalCacheDir().getAbsolutePath()+"/.shopimage/"+Itemidstr+".png");
                imageView.setImageBitmap(bmp);
            }
            else //image from server
            {
                // The image URL is built from the shop configuration's resource path and the item
                // id, the same form fillOrderTable uses for its row images.
                String imageServerPath=db.getConfigdata().GetResourcePath()+
                        "market_images/"+Itemidstr+ ".png";
                if(imageLoader!=null)
                    imageLoader.DisplayImage(imageServerPath, imageView, 200,R.drawable.stub);
            }
            exit_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatepwindo.dismiss();
                }
            });
            // Validation runs in this order: both fields non-empty, quantity at least 1, then, for
            // loose items, a positive retail value unless a gram entry other than "00" is chosen.
            // So "0" with "250" passes and is stored as 0.250.
            add2cart_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isEmpty(textquantity)) {
                        AlertInvalidInput("quantity field is emtpy!!");
                    } else if (isEmpty(textRetail)) {
                        AlertInvalidInput("Retail field is emtpy!!");
                    } else {
                        String quantity = textquantity.getText().toString();
                        String retail=textRetail.getText().toString();
                        int qty=Integer.parseInt(quantity);
                        float retailval=Float.parseFloat(retail);
                        if (qty < 1) {
                            AlertInvalidInput("Quantity should be > zero");
                        }
                        else if (((retailval <= 0.0f)&&(packed!=1))&&(grams==0)) {
                            AlertInvalidInput("Retail value should be > zero");
                        } else {
                            // When online, the new amount plus what the local cart already holds
                            // for this item must leave at least 1 unit of itemavail. For a packed
                            // item with itemavail 10, qty 4 and a cart total of 6, 10 - 4 - 6 = 0
                            // is below 1, so the edit is refused. For a loose item the amount is
                            // qty times the typed retail value.
                            if(MarketStringImageList.ispurchaseonline) {
                                if (packed == 1) {
                                    float remaining=itemavail-qty;
                                    if ((remaining - GetCartitemcount(Itemidstr)) < 1) {
                                        AlertInvalidInput("Limited stock, please enter lesser value");
                                        return;
                                    }
                                }
                            }
                            if(MarketStringImageList.ispurchaseonline) {
                                if(packed!=1) {
                                    float remaining=itemavail-qty*retailval;
                                    if ((remaining - GetCartitemcount(Itemidstr)) < 1) {
                                        AlertInvalidInput("Limited stock, please enter lesser value");
                                        return;
                                    }
                                }
                            }
                            // For loose items the stored amount is the typed value plus the
                            // selected gram entry, e.g. "2" and "250" give "2.250", "1.5" and
                            // "00" give "1.50".
                            if (packed != 1) {
                                arrUserenteredRetailval.set(updateselectrow,new BigDecimal(retail).add(new BigDecimal("0."+gramsstr)).toPlainString());
                            }
                            else
                                arrUserenteredRetailval.set(updateselectrow,retail);
                            // Only the local lists change here. The server is updated by
                            // EDIT_SELECTED, and its result handler reloads the order, which
                            // replaces these values with the server's.
                            arrquantity.set(updateselectrow,quantity);
                            cur_state = TRANSACTION_STATE.EDIT_SELECTED;
                            new ConnectToNet().execute(url_sendfeedback);
                            updatepwindo.dismiss();
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sums the amount of one item already in the local cart. Each cart row counts its quantity
     * times its user-entered retail value, or just its quantity when that value is 0 or less. For
     * example, rows (2, "0.5") and (3, "0") give 1.0 + 3.0 = 4.0.
     */
    public float GetCartitemcount(String itemid)
    {
        float retvalue;
        float totcartval=0;
        List<Cart> Cartdetailitemlist = db.getCartQuantity(itemid);
        for (Cart cart : Cartdetailitemlist)
        {
            int quantity = Integer.parseInt(cart.GetQuantity());
            float ret_user = Float.parseFloat(cart.GetRetailUserEntered());
            if(ret_user >0)
                retvalue = quantity * ret_user;
            else
                retvalue = quantity * 1.0f;
            totcartval=totcartval+retvalue;
        }
        return totcartval;
    }
    /**
     * Shows msg under a fixed "Invalid input!" title, with the message text centred. The only
     * button is OK, which closes the dialog.
     */
    public void AlertInvalidInput(String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviousOrder.this);
        TextView title = new TextView(PreviousOrder.this);
        title.setText("Invalid input!");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(20);
        title.setTextColor(Color.GREEN);
        alertDialogBuilder.setCustomTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", null);
        // create and show dialog box
        AlertDialog alert = alertDialogBuilder.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    }
    /**
     * Text made only of whitespace counts as empty, because the length is taken after trim.
     */
    private boolean isEmpty(EditText etText) {
        if (etText.getText().toString().trim().length() > 0)
            return false;
        return true;
    }
    /**
     * General message dialog titled with the shop name. The result handlers pass server text
     * through it, such as messagestr from the last order request.
     */
    public void NotifyMessagePopup(String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviousOrder.this);
        TextView title = new TextView(PreviousOrder.this);
        title.setText(MarketStringImageList.diamond_shop_name);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        alertDialogBuilder.setCustomTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", null);
        // create and show dialog box
        AlertDialog alert = alertDialogBuilder.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    }
    /**
     * Asks for confirmation. Only YES stores transstate in cur_state and starts ConnectToNet; NO
     * leaves cur_state unchanged and sends nothing.
     */
    public void AlertCancelOrEditOrder(String title,String msg,final TRANSACTION_STATE transstate)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviousOrder.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cur_state = transstate;
                new ConnectToNet().execute(url_sendfeedback);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Builds the full-screen feedback popup. Its views are kept in fields because the GET_FEEDBACK
     * and PUT_FEEDBACK handlers in ConnectToNet later fill oldfeedback, set the face image and
     * reset editfeedback.
     */
    private void initiatePopupWindow() {
        try {
            LayoutInflater inflater = (LayoutInflater) PreviousOrder.this.getSystemService(PreviousOrder.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.feedback,findViewById(R.id.popup_element));
            pwindo = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            btnClosePopup = layout.findViewById(R.id.cancelfeedback);
            btnClosePopup.setOnClickListener(cancel_button_click_listener);
            btnsend = layout.findViewById(R.id.sendfeedback);
            btnsend.setOnClickListener(send_button_click_listener);
            buttonfeedbackimage  = layout.findViewById(R.id.feedback_smiley);
            buttonfeedbackimage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // smilyindex cycles 0, 1, 0, and so on, and the image follows it: 0 shows the
                    // good face and 1 shows the angry face.
                    smilyindex++;
                    if (smilyindex > 1)
                        smilyindex = 0;
                    if (smilyindex == 0)
                        buttonfeedbackimage.setImageResource(R.drawable.feedback_good);
                    if (smilyindex == 1)
                        buttonfeedbackimage.setImageResource(R.drawable.feedback_anger);
                }
            });
            editfeedback=layout.findViewById(R.id.editTextfeedback);
            oldfeedback=layout.findViewById(R.id.pagetext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            pwindo.dismiss();
        }
    };
    /**
     * The placeholder text counts as no feedback and is replaced by a single space. The old
     * feedback shown in the popup is kept in Stroldfeedback because InsertCustomerFeedback sends
     * old and new together as one string.
     */
    private View.OnClickListener send_button_click_listener = new View.OnClickListener() {
        public void onClick(View v) {
            Strfeedback=editfeedback.getText().toString();
            if(Strfeedback.equals(" Enter your feedback"))
                Strfeedback=" ";
            Stroldfeedback=(String) oldfeedback.getText();
            cur_state = TRANSACTION_STATE.PUT_FEEDBACK;
            new ConnectToNet().execute(url_sendfeedback);
        }
    };
    /**
     * Runs on the background thread. Asks the server for the customer's orders and fills intlist
     * with their purchase ids, plus four parallel lists for slot text, delivery day, order date
     * and order status. It then copies the entry at index into the current-order fields. The lists
     * are recreated on every call, so on failure they are empty and messagestr holds the server
     * message.
     */
    public void GetPurchaseTotalCount()
    {
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String custid = db.getCustid();
        String imgPath=db.getImgPath();
        String totcount_url = imgPath + url_ordertotalcount;
        paramspost.add(new BasicNameValuePair("custid", custid));
        paramspost.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
        intlist =new ArrayList<Integer>();
        arrorderdate=new ArrayList<String>();
        arrslotstatus=new ArrayList<String>();
        arrdlvday=new ArrayList<String>();
        arrpurchstatus=new ArrayList<String>();
        try
        {
            JSONObject jsonObject = jParserpost.makeHttpRequest(totcount_url, "GET", paramspost);
            int success =jsonObject.getInt(TAG_SUCCESS);
            // GetOrderDetail runs right after this in the same task and sets querystatus again, so
            // its result decides whether the table is drawn.
            querystatus =success;
            if (success == 1)
            {
                // data received
                products = jsonObject.getJSONArray(TAG_ITEMS_ARRAY);
                for (int i = 0; i < products.length(); i++) {
                    JSONObject c = products.getJSONObject(i);
                    intlist.add(c.getInt(TAG_PURCH_ID));
                    arrslotstatus.add(c.getString(TAG_SLOT_STATUS));
                    arrdlvday.add(c.getString(TAG_DLV_DAY));
                    arrorderdate.add(c.getString(TAG_DATE));
                    arrpurchstatus.add(c.getString(TAG_PURCH_STATUS));
                }
                // index is still 0 on the first load, so the first order in the server's list is
                // shown first.
                purchaseid=intlist.get(index);
                OrderdateStr=arrorderdate.get(index);
                purchStatusStr=arrpurchstatus.get(index);
                SlotStatusStr=arrslotstatus.get(index);
                DlvdayStr=arrdlvday.get(index);
            }
            else
            {
                // no data received
                messagestr = jsonObject.getString(TAG_MESSAGE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Holds the items array of the most recent successful order list or order detail response.
     */
    public JSONArray products = null;
    /**
     * Fetches the items of purchaseid into fourteen parallel lists, one entry per item in server
     * order. All lists keep the same length, which fillOrderTable, makeJsonObject and the cart
     * copy rely on.
     */
    public void GetOrderDetail()
    {
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String imgPath=db.getImgPath();
        String custid = db.getCustid();
        String url = imgPath + url_orderdetail;
        paramspost.add(new BasicNameValuePair("custid", custid));
        // The order is chosen by purchaseid, which the first load or the Prev/Next handlers set
        // from intlist before starting the task.
        paramspost.add(new BasicNameValuePair("batcho", Integer.toString(purchaseid)));
        paramspost.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
        paramspost.add(new BasicNameValuePair("dlvid", Integer.toString(MarketStringImageList.deliveryid)));
        // All item lists are cleared before the request, so after a failure they stay empty and
        // the lists never mix items from two orders.
        arrlist.clear();
        arrquantity.clear();
        arrItemid.clear();
        arrSno.clear();
        arrcategid.clear();
        arrweighttype.clear();
        arravail.clear();
        arrpacked.clear();
        arrRetailval.clear();
        arrUserenteredRetailval.clear();
        arrLocalcode.clear();
        arrRetailunit.clear();
        arrRate.clear();
        arrStatus.clear();
        try {
            JSONObject jsonObject = jParserpost.makeHttpRequest(url, "GET", paramspost);
            int success = jsonObject.getInt(TAG_SUCCESS);
            querystatus = success;
            if (success == 1) {
                // data received
                products = jsonObject.getJSONArray(TAG_ITEMS_ARRAY);
                for (int i = 0; i < products.length(); i++) {
                    JSONObject c = products.getJSONObject(i);
                    String itemname = c.getString(TAG_ITEM_NAME);
                    String qty = c.getString(TAG_QUANTITY);
                    String itemid = c.getString(TAG_ITEM_ID);
                    String sno=c.getString(TAG_SNO);
                    String categid = c.getString(TAG_CATEG_ID);
                    String weighttype = c.getString(TAG_WEIGHT_TYPE);
                    String available = c.getString(TAG_AVAILABLE);
                    String packed = c.getString(TAG_PACKED);
                    String retailvalpurch=c.getString(TAG_RETAIL_VAL);
                    String uretailvalpurch=c.getString(TAG_USER_RETAIL_VAL);
                    // Every item gets the local code "1". fillOrderTable copies it, but the number
                    // shown on each row is its position i + 1.
                    String localcode=Integer.toString(1);
                    String retailunit=c.getString(TAG_UNIT_STR);
                    String rate = c.getString(TAG_PRICE);
                    String status=c.getString(TAG_STATUS);
                    arrlist.add(itemname);
                    arrquantity.add(qty);
                    arrItemid.add(itemid);
                    arrSno.add(sno);
                    arrcategid.add(categid);
                    arrweighttype.add(weighttype);
                    arravail.add(available);
                    arrpacked.add(packed);
                    arrRetailval.add(retailvalpurch);
                    arrUserenteredRetailval.add(uretailvalpurch);
                    arrLocalcode.add(localcode);
                    arrRetailunit.add(retailunit);
                    arrRate.add(rate);
                    arrStatus.add(status);
                }
                Transactiondate="today";
                deliverycode="007";
            }
            else
            {
                messagestr = jsonObject.getString(TAG_MESSAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fetches the stored feedback text and face index for purchaseid. feedbackstatus ends as 1
     * only when the server reports success; any other value or an exception leaves it 0, and the
     * GET_FEEDBACK handler then leaves the popup unchanged.
     */
    public void retrieveFeedback()
    {
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String imgPath=db.getImgPath();
        String url = imgPath + url_getfeedback;
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        try {
            JSONObject jsonObject = jParserpost.makeHttpRequest(url, "POST", paramspost);
            int success =jsonObject.getInt(TAG_SUCCESS);
            feedbackstatus=success;
            if(feedbackstatus==1)
            {
                Strfeedback = jsonObject.getString("feedback");
                smilyindex = jsonObject.getInt(TAG_CUSTOMER_SIGN);
            }
            else
                feedbackstatus=0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            feedbackstatus=0;
        }
    }
    /**
     * Posts the old feedback followed by the new text as one feedback value, together with the
     * purchase id and smilyindex as custsign. For example, old "Good. " and new "Late." are sent
     * as "Good. Late.". feedbackstatus takes the response's success value and falls to 0 when the
     * response is not valid JSON.
     */
    public void InsertCustomerFeedback()
    {
        // Building Parameters
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String Aggfeedback=Stroldfeedback+Strfeedback;
        String url_create_feedback = db.getDBPath()+url_sendfeedback;
        paramspost.add(new BasicNameValuePair(TAG_FEEDBACK, Aggfeedback));
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        paramspost.add(new BasicNameValuePair(TAG_CUSTOMER_SIGN, Integer.toString(smilyindex)));
        try
        {
            String jsondata =new ServiceHandler().makeServiceCall(url_create_feedback, 2, this, 2, paramspost);
            JSONObject json = new JSONObject(jsondata);
            feedbackstatus=json.getInt(TAG_SUCCESS);
        }
        catch(JSONException e) {
            e.printStackTrace();
            feedbackstatus=0;
        }
    }
    /**
     * Asks the server to cancel the whole order purchaseid. querystatus keeps the 0 set in
     * doInBackground unless a response carrying success is parsed.
     */
    public void CancelPurchaseOrder()
    {
        // Building Parameters
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String url_create_cancelorder = db.getDBPath()+url_cancelorder;
        String custid=db.getCustid();
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        paramspost.add(new BasicNameValuePair("custid", custid));
        paramspost.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
        try
        {
            String jsondata =new ServiceHandler().makeServiceCall(url_create_cancelorder, 2, this, 2, paramspost);
            JSONObject json = new JSONObject(jsondata);
            querystatus=json.getInt(TAG_SUCCESS);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the checked rows, with the quantity and user retail value now in the lists, to the
     * update endpoint. The response's success and message go to querystatus and messagestr for the
     * EDIT_SELECTED handler.
     */
    public void EditSelectedPurchasedItems()
    {
        // Building Parameters
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String url_edit_selecteditems = db.getDBPath()+url_editselecteditems;
        String custid=db.getCustid();
        JSONObject json=null;
        try {
            json = makeJsonObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        paramspost.add(new BasicNameValuePair("json", json.toString()));
        paramspost.add(new BasicNameValuePair("custid", custid));
        paramspost.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
        try
        {
            String jsondata =new ServiceHandler().makeServiceCall(url_edit_selecteditems, 2, this, 2, paramspost);
            json = new JSONObject(jsondata);
            querystatus=json.getInt(TAG_SUCCESS);
            messagestr = json.getString("message");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the checked rows to the cancel-selected endpoint in the same shape as the edit
     * request. The response's success and message feed the CANCEL_SELECTED handler.
     */
    public void CancelSelectedPurchasedItems()
    {
        // Building Parameters
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String url_cancel_selecteditems = db.getDBPath()+url_cancelselecteditems;
        String custid=db.getCustid();
        JSONObject json=null;
        try {
            json = makeJsonObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        paramspost.add(new BasicNameValuePair("json", json.toString()));
        paramspost.add(new BasicNameValuePair("custid", custid));
        paramspost.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
        try
        {
            String jsondata =new ServiceHandler().makeServiceCall(url_cancel_selecteditems, 2, this, 2, paramspost);
            json = new JSONObject(jsondata);
            querystatus=json.getInt(TAG_SUCCESS);
            messagestr = json.getString("message");
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds {"items":[{"sno":...}]} from the local database rows of purchaseid, using each row's
     * local code as sno when its checkedflag entry is 1. The n-th database row is matched to
     * checkedflag[n], so the database rows must come in the same order as the table rows.
     */
    public JSONObject makeJsonObjectFromDb() throws JSONException
    {
        JSONObject obj;
        List<Purchaseorder> poItems = db.getPurchasedetail(purchaseid);
        JSONArray jsonArray = new JSONArray();
        int index=0;
        for (Purchaseorder po : poItems) {
            if(checkedflag[index]==1) {
                obj = new JSONObject();                 //Create Json objects;
                String sno=Integer.toString(po.GetLocalCode());
                try {
                    obj.put("sno", sno);                //putting items
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(obj);                     // adding json objects into an aray
            }
            index++;
        }
        JSONObject finalobj = new JSONObject();          //for Final json object
        finalobj.put("items", jsonArray);                //putting that Array into json object
        return finalobj;
    }
    /**
     * Builds the request body for the selected-item calls: one object with sno, uretailval and qty
     * for each checked row, in table order, wrapped as {"items":[...]}. With three rows and only
     * the second checked, items holds one object read from index 1 of arrSno,
     * arrUserenteredRetailval and arrquantity. po always equals i, so checkedflag and the lists
     * are read at the same row.
     */
    public JSONObject makeJsonObject() throws JSONException
    {
        JSONObject obj;
        JSONArray jsonArray = new JSONArray();
        int po=0;
        for(int i=0;i<arrlist.size();i++) {
            String sno = arrSno.get(i);
            String retUser = arrUserenteredRetailval.get(i);
            String quantity=arrquantity.get(i);
            if (checkedflag[po] == 1) {
                obj = new JSONObject();                 //Create Json objects;
                try {
                    obj.put("sno", sno);                //putting items
                    obj.put("uretailval", retUser);                //putting items
                    obj.put("qty", quantity);                //putting items
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(obj);                     // adding json objects into an aray
            }
            po++;
        }
        JSONObject finalobj = new JSONObject();          //for Final json object
        finalobj.put("items", jsonArray);                //putting that Array into json object
        return finalobj;
    }
    /**
     * Posts the purchase id and, on success, keeps the dlv_status text for the DELIVERY_STATUS
     * handler to show. A null response leaves querystatus at the 0 set before the call.
     */
    public void GetDeliveryStatus()
    {
        List<NameValuePair> paramspost = new ArrayList<NameValuePair>();
        String imgPath=db.getImgPath();
        String url = imgPath + url_deliverystatus;
        paramspost.add(new BasicNameValuePair("purch_id", Integer.toString(purchaseid)));
        try {
            JSONObject jsonObject = jParserpost.makeHttpRequest(url, "POST", paramspost);
            if(jsonObject!=null)
            {
                int success =jsonObject.getInt(TAG_SUCCESS);
                querystatus =success;
                if (success == 1)
                {
                    deliverystatusstr = jsonObject.getString(TAG_DELIVERY_STATUS);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns the marker " [X]" when the local database reports delivery status 5 for resid,
     * otherwise a single space.
     */
    public String GetDlvStatusFromDb(int resid)
    {
        String delstatus=" ";
        if(db.getDeliveryStatus(resid)==5)
            delstatus=" [X]";
        return delstatus;
    }
    /**
     * Splits the display width into column shares of 9, 31, 10, 20, 20 and 10 percent, which add
     * up to 100. On a 1080 px display, integer division gives 97, 334, 108, 216, 216 and 108 px.
     */
    public void Getwidth()
    {
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        sno_width=(displayWidth*9/100);
        itemname_width=(displayWidth*31/100);
        qnty_width=(displayWidth*10/100);
        rate_width=(displayWidth*20/100);
        Amt_width=rate_width;
        delete_width=qnty_width;
    }
    /**
     * Builds the column header once, in its own table, from onCreate. Reloads clear only
     * order_table, so the header is never rebuilt.
     */
    public void Drawtableheader() {

        Getwidth();
        TableRow row = new TableRow(this);
        TextView t1 = new TextView(this);
        TextView t2 = new TextView(this);
        TextView t3 = new TextView(this);
        TextView t4 = new TextView(this);
        TextView t5 = new TextView(this);
        TextView t6 = new TextView(this);
        t1.setText("No.");
        t2.setText("Item Desc");
        t3.setText("Qty");
        t4.setText("Rate");
        t5.setText("Amt");
        t6.setText("  ");
        t1.setTextColor(Color.WHITE);
        t2.setTextColor(Color.WHITE);
        t3.setTextColor(Color.WHITE);
        t4.setTextColor(Color.WHITE);
        t5.setTextColor(Color.WHITE);
        t1.setTypeface(null, Typeface.BOLD);
        t2.setTypeface(null, Typeface.BOLD);
        t3.setTypeface(null, Typeface.BOLD);
        t4.setTypeface(null, Typeface.BOLD);
        t5.setTypeface(null, Typeface.BOLD);
        int textsize=15;
        // convertFromDp divides by density and this line multiplies by it again, so the size
        // passed is 15 - 0.5 = 14.5, which setTextSize takes in sp.
        t1.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
        t2.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
        t3.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
        t4.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
        t5.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
        t1.setWidth(sno_width);
        t2.setWidth(itemname_width);
        t3.setWidth(qnty_width);
        t4.setWidth(rate_width);
        t5.setWidth(Amt_width);
        t6.setWidth(delete_width);
        t1.setGravity(Gravity.CENTER);
        t2.setGravity(Gravity.LEFT);
        t3.setGravity(Gravity.RIGHT);
        t4.setGravity(Gravity.CENTER);
        t5.setGravity(Gravity.CENTER);
        row.addView(t1);
        row.addView(t2);
        row.addView(t3);
        row.addView(t4);
        row.addView(t5);
        row.addView(t6);
        table_header.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
    }
    /**
     * Appends the current order's rows to order_table. Each item gets a row with number, image,
     * quantity, rate, amount and a checkbox, then a second row with its name. A total quantity
     * row, a total price row and a blank row follow. It resets the totals, the checked count and
     * checkedflag, so callers must clear order_table first or the old rows stay above the new
     * ones.
     */
    void fillOrderTable()
    {
        String[] itemname,quantity,retail,userentered_retail,retail_unit,Rate,Status,sno;
        itemname = new String[arrlist.size()];
        quantity = new String[arrlist.size()];
        sno = new String[arrlist.size()];
        retail = new String[arrlist.size()];
        userentered_retail = new String[arrlist.size()];
        retail_unit = new String[arrlist.size()];
        Rate = new String[arrlist.size()];
        Status = new String[arrlist.size()];
        ShopConfig shopconfig=db.getConfigdata();
        itotqty=0;ftotcost=0;Itemaddedcount=0;
        checkedflag=new int[arrlist.size()];
        // The header fields come from the current-order fields set by GetPurchaseTotalCount or by
        // navigation, not from the item lists.
        text_date.setText(OrderdateStr+"   ("+SlotStatusStr+")");
        text_Dlvday.setText(DlvdayStr);
        text_purchid.setText(Integer.toString(purchaseid));
        for (int i = 0; i < arrlist.size(); i++) {
            itemname[i] = arrlist.get(i);
            quantity[i] = arrquantity.get(i);
            retail[i] = arrRetailval.get(i);
            userentered_retail[i] = arrUserenteredRetailval.get(i);
            retail_unit[i] = arrRetailunit.get(i);
            Rate[i] = arrRate.get(i);
            Status[i]=arrStatus.get(i);
            sno[i] = arrLocalcode.get(i);
        }
        int dp_pixels=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        for ( int i = 0; i < itemname.length; i++) {
            TableRow row = new TableRow(this);//for foregound details
            TableRow row1 = new TableRow(this);//for item name
            TextView t1 = new TextView(this);
            TextView t2 = new TextView(this);
            TextView t3 = new TextView(this);
            TextView t4 = new TextView(this);
            TextView t5 = new TextView(this);
            TextView t6 = new TextView(this);
            CheckBox chkBox= new CheckBox(this);
            ImageView imageView = new ImageView(this);
            // The checkbox id is the row index, which onCheckedChanged uses to set checkedflag.
            // The row itself gets i + 1000, which differs from every checkbox id while there are
            // fewer than 1000 items.
            chkBox.setId(i);
            chkBox.setOnCheckedChangeListener(this);
            checkedflag[i]=0;
            TableRow.LayoutParams pl=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            int itemid=Integer.parseInt(arrItemid.get(i));
            String imgPath=shopconfig.GetResourcePath();
            String imageServerPath=imgPath+
                    "market_images/"+Integer.toString(itemid) + ".png";
            pl.setMargins(10,2,10,2);
            row.setLayoutParams(pl);
            row1.setLayoutParams(pl);
            // The item image is a square 20 percent of the display width, so 216 x 216 px on a
            // 1080 px display.
            int imgwidth=(getWindowManager().getDefaultDisplay().getWidth()*20)/100;
            imageView.requestLayout();
            imageView.setLayoutParams(new TableRow.LayoutParams(imgwidth,imgwidth));
            if(imageLoader!=null)
                imageLoader.DisplayImage(imageServerPath, imageView, 200,R.drawable.stub);
            row.setId(i + 1000);
            int status1=Integer.parseInt(Status[i]);
            if ((status1 == 5)||(status1 == 10)) //item cancelled
            {
                t1.setTextColor(Color.RED);
                t1.setPaintFlags(t1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//strikeoff
                t2.setTextColor(Color.RED);
                t2.setPaintFlags(t2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//strikeoff
                t3.setTextColor(Color.RED);
                t3.setPaintFlags(t3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//strikeoff
                t4.setTextColor(Color.RED);
                t4.setPaintFlags(t4.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//strikeoff
                t5.setTextColor(Color.RED);
                t5.setPaintFlags(t5.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//strikeoff
            }
            t1.setText(Integer.toString(i+1) +".");
            float actualretail=Float.parseFloat(Rate[i]);
            // A stored retail value of "0.0" marks a packed item: only the name is shown and the
            // rate is charged per unit as it stands.
            if(retail[i].equals("0.0")) {
                t2.setText(itemname[i]);
            }
            else {

                // For a loose item the rate belongs to the stored retail amount and is scaled to
                // the amount the user entered. A rate of 40 for retail 1 with a user value of
                // 2.250 gives 40 x 2.250 / 1 = 90 per unit.
                float actretail=Float.parseFloat(retail[i]);
                t2.setText(itemname[i]+" "+userentered_retail[i]+retail_unit[i]);
                float userretail=Float.parseFloat(userentered_retail[i]);
                // scale the rate to the quantity entered by the user
                actualretail=(userretail*actualretail)/actretail;
            }
            t3.setText("(" + quantity[i] + ")");
            int currentitemqty=Integer.parseInt(quantity[i]);
            // Cancelled rows still add their quantity to Total Qty, while their cost is left out
            // of the price total below.
            itotqty=itotqty+currentitemqty;
            // A rate of "0" shows NA in both price columns and adds nothing to ftotcost. Otherwise
            // the amount is the per-unit value times the quantity, so the example above with
            // quantity 2 shows 180.0.
            if(Rate[i].equals("0")) {
                t4.setText("NA");
                t5.setText("NA");
            }
            else {
                float currentcost = actualretail * currentitemqty;
                if ((status1 != 5)&&(status1 != 10))
                    ftotcost=ftotcost+currentcost;
                t4.setText(Rate[i]);
                t5.setText(Float.toString(currentcost));
            }
            t1.setTypeface(null, Typeface.BOLD);
            t2.setTypeface(null, Typeface.BOLD);
            t3.setTypeface(null, Typeface.BOLD);
            t4.setTypeface(null, Typeface.BOLD);
            t5.setTypeface(null, Typeface.BOLD);
            int textsize=12;
            t1.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
            t2.setTextSize(convertFromDp(13) * getResources().getDisplayMetrics().density);
            t3.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
            t4.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
            t5.setTextSize(convertFromDp(textsize) * getResources().getDisplayMetrics().density);
            // dp_pixels is the pixel size of 1 dp, so the name row is 70 dp high.
            t2.setHeight(dp_pixels*70);
            t1.setWidth(sno_width);
            t2.setWidth(itemname_width);
            t3.setWidth(qnty_width);
            t4.setWidth(rate_width);
            t5.setWidth(Amt_width);
            t1.setGravity(Gravity.CENTER);
            t2.setGravity(Gravity.LEFT);
            t3.setGravity(Gravity.RIGHT);
            t4.setGravity(Gravity.CENTER);
            t5.setGravity(Gravity.CENTER);
            // The image takes the name column in the first row. The name goes into the second row
            // after a blank spacer cell, with the 70 dp height set above.
            row.addView(t1);
            row.addView(imageView);
            row.addView(t3);
            row.addView(t4);
            row.addView(t5);
            row.addView(chkBox);
            order_table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            t6.setText(" ");
            row1.addView(t6);
            row1.addView(t2);
            order_table.addView(row1, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        itemcount = new TextView(this);
        totalprice = new TextView(this);
        itemcountlabel = new TextView(this);
        totalpricelabel = new TextView(this);
        TextView t2bk = new TextView(this);
        TextView t3bk = new TextView(this);
        TextView t4bk = new TextView(this);
        TextView t5bk = new TextView(this);
        itemcount.setTypeface(null, Typeface.BOLD);
        totalprice.setTypeface(null, Typeface.BOLD);
        itemcountlabel.setTypeface(null, Typeface.BOLD);
        totalpricelabel.setTypeface(null, Typeface.BOLD);
        t2bk.setTypeface(null, Typeface.BOLD);
        t3bk.setTypeface(null, Typeface.BOLD);
        t4bk.setTypeface(null, Typeface.BOLD);
        t5bk.setTypeface(null, Typeface.BOLD);
        itemcount.setTextSize(convertFromDp(15) * getResources().getDisplayMetrics().density);
        totalprice.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        itemcountlabel.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        totalpricelabel.setTextSize(convertFromDp(20) * getResources().getDisplayMetrics().density);
        t2bk.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        t3bk.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        t4bk.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        t5bk.setTextSize(convertFromDp(12) * getResources().getDisplayMetrics().density);
        t2bk.setWidth(sno_width);
        itemcountlabel.setWidth(itemname_width);
        itemcount.setWidth(qnty_width);
        t3bk.setWidth(sno_width);
        totalpricelabel.setWidth(itemname_width);
        t4bk.setWidth(qnty_width);
        t5bk.setWidth(rate_width);
        totalprice.setWidth(Amt_width);
        itemcount.setGravity(Gravity.RIGHT);
        totalpricelabel.setGravity(Gravity.LEFT);
        totalprice.setGravity(Gravity.CENTER);
        // Must come after the item loop, because it reads the itotqty and ftotcost just
        // accumulated and writes into the views created above.
        setTotalprice();
        itemcountlabel.setText("Total Qty:");
        totalpricelabel.setText("Total (Rs):");
        t2bk.setText(" ");
        t3bk.setText(" ");
        t4bk.setText(" ");
        t5bk.setText(" ");
        TableRow row2 = new TableRow(this);
        // The blank cells shift the labels and values into the name, quantity and amount columns
        // so they line up with the item rows.
        row2.addView(t2bk);//t2bk dummy
        row2.addView(itemcountlabel);
        row2.addView(itemcount);
        order_table.addView(row2, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TableRow row3 = new TableRow(this);
        row3.addView(t3bk);//t3bk dummy
        row3.addView(totalpricelabel);
        row3.addView(t4bk);//t4bk dummy
        row3.addView(t5bk);//t5bk dummy
        row3.addView(totalprice);
        order_table.addView(row3, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView t8 = new TextView(this);
        TableRow row5 = new TableRow(this);
        t8.setText(" ");//dummy
        row5.addView(t8);
        order_table.addView(row5, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    /**
     * Keeps checkedflag and Itemaddedcount in step: checking a row sets its flag and adds one,
     * unchecking clears the flag and subtracts one. Checking rows 0 and 2 of three gives flags
     * [1,0,1] and a count of 2.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (isChecked) {
            checkedflag[id]=1;//1 means checked
            Itemaddedcount++;//count increases by unity for check
        }
        else {
            checkedflag[id]=0;//0 means un-checked
            Itemaddedcount--;//count decreases by unity for uncheck
        }
    }
    /**
     * Shows the quantity in brackets and the price total, or "NA" when the total is 0 or less, for
     * example when every row is cancelled or every rate is 0.
     */
    public void setTotalprice()
    {
        String totcost;
        itemcount.setText("("+Integer.toString(itotqty)+")");
        if(ftotcost>0)
            totcost=Float.toString(ftotcost);
        else
            totcost="NA";
        totalprice.setText(totcost);
    }
    /**
     * Returns (dp - 0.5) / density. Callers multiply by density again, so the text size ends up as
     * dp - 0.5 on any screen; for example, 12 becomes 11.5.
     */
    public float convertFromDp(int dp) {
        return (dp - 0.5f) / getResources().getDisplayMetrics().density;
    }
    /**
     * Message dialog with a caller-chosen title. The menu checks and the cart button use it to
     * explain why an action is refused.
     */
    public void AlertCartMessage(String msg,String title)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviousOrder.this);
        TextView titleview = new TextView(this);
        titleview.setText(title);
        titleview.setGravity(Gravity.CENTER_HORIZONTAL);
        titleview.setTextSize(20);
        titleview.setTextColor(Color.BLACK);
        alertDialogBuilder.setCustomTitle(titleview);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", null);
        // create and show dialog box
        AlertDialog alertDialog = alertDialogBuilder.show();
        TextView textView = alertDialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    }
    /**
     * On YES, copies the checked rows into the local cart from the on-screen lists and closes the
     * activity. On NO, nothing is stored.
     */
    public void Alertaddtocart()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviousOrder.this);
        builder.setTitle("Create New order");
        builder.setMessage("Add this item to cart, as part of new order ?");
        builder.setIcon(R.drawable.cart_item);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SelectedItemInserttoCart();
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * On YES, stores this order's id in the shared MarketStringImageList.purchaseid, which
     * onCreate had reset to 0, and closes the activity.
     */
    public void AlertAddNewItems(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviousOrder.this);
        builder.setTitle(MarketStringImageList.diamond_shop_name);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.cart_item);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MarketStringImageList.purchaseid=purchaseid;
                dialog.cancel();
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Wires the cart and navigation buttons. The first GET_ORDER_DETAIL handler calls it once,
     * when at least one order exists. Prev and Next move index within intlist, clear the table,
     * copy the order's fields from the per-order lists and load its items.
     */
    public void addListenerOnButton()
    {
        buttonShop= findViewById(R.id.Tran_confirm);
        buttonShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The cart button acts only when orders exist and asks for at least one checked
                // row.
                if(intlist.size()>0)
                    if(Itemaddedcount >0)
                        Alertaddtocart();
                    else
                        AlertCartMessage("Please select items add to cart to create new order","Create New Order!");
            }
        });
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Going back from index 1 reaches 0, which clamps there and hides Prev. Next is
                // shown again whenever there is more than one order.
                index--;
                if(index<=0)
                {
                    index=0;
                    buttonPrev.setVisibility(View.INVISIBLE);
                }
                if(intlist.size()>1)
                    buttonNext.setVisibility(View.VISIBLE);

                order_table.removeAllViews();
                purchaseid = intlist.get(index);
                OrderdateStr=arrorderdate.get(index);
                purchStatusStr=arrpurchstatus.get(index);
                SlotStatusStr=arrslotstatus.get(index);
                DlvdayStr=arrdlvday.get(index);
                cur_state=TRANSACTION_STATE.GET_ORDER_DETAIL;
                new ConnectToNet().execute(url_orderdetail);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With three orders, going from index 1 to 2 passes size - 2 = 1, so index is
                // clamped to 2, the last order, and Next is hidden.
                index++;
                if(index>intlist.size()-2)
                {
                    index=intlist.size()-1;
                    buttonNext.setVisibility(View.INVISIBLE);
                }
                if(intlist.size()>1)
                    buttonPrev.setVisibility(View.VISIBLE);

                order_table.removeAllViews();
                purchaseid = intlist.get(index);
                OrderdateStr=arrorderdate.get(index);
                purchStatusStr=arrpurchstatus.get(index);
                SlotStatusStr=arrslotstatus.get(index);
                DlvdayStr=arrdlvday.get(index);
                cur_state=TRANSACTION_STATE.GET_ORDER_DETAIL;
                new ConnectToNet().execute(url_orderdetail);
            }
        });
    }
    public void AlertConnectOnline()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviousOrder.this);
        TextView title = new TextView(PreviousOrder.this);
        title.setText("No network connection");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        alertDialogBuilder.setCustomTitle(title);
        alertDialogBuilder.setMessage("Please connect to internet to provide feedback");
        alertDialogBuilder.setPositiveButton("OK", null);
        // create and show dialog box
        AlertDialog alert = alertDialogBuilder.show();
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
    }
    /**
     * Replaces intlist with the purchase ids stored in the local database, in the order
     * db.getAllPurchaseID returns them.
     */
    public void GetallPurchaseID()
    {
        intlist =new ArrayList<Integer>();
        List<Purchaseorder> poItems = db.getAllPurchaseID();
        for (Purchaseorder po : poItems) {
        intlist.add(po.GetPurchaseid());
        }
    }
    /**
     * Clears the item lists it uses and refills them from the local database rows of purch_id.
     * Transactiondate and deliverycode end up holding the values of the last row read.
     */
    public void ReadPurchaseorder(int purch_id)
    {
        arrlist.clear();
        arrquantity.clear();
        arrItemid.clear();
        arrRetailval.clear();
        arrUserenteredRetailval.clear();
        arrLocalcode.clear();
        arrRetailunit.clear();
        arrRate.clear();
        arrStatus.clear();
        List<Purchaseorder> poItems = db.getPurchasedetail(purch_id);
        for (Purchaseorder po : poItems) {
            arrlist.add(po.GetItemDesc());
            arrquantity.add(po.GetQuantity());
            arrItemid.add(po.GetItemid());
            arrRetailval.add(po.GetRetailPurchase());
            arrUserenteredRetailval.add(po.GetRetailUserEntered());
            arrLocalcode.add(Integer.toString(po.GetLocalCode()));
            arrRetailunit.add(po.GetRetailPurchaseUnits());
            arrRate.add(po.GetTotalcost());
            Transactiondate=po.GetDate();
            deliverycode="Code :"+Integer.toString(po.GetLocalCode());
        }
    }
    /**
     * Copies the checked rows of purch_id from the local database into the cart, matching the n-th
     * database row to checkedflag[n]. Each cart row gets total cost "0" and add status 1.
     */
    private void InsertintoCart(int purch_id)
    {
        String itemid,itemdesc,quantity,retailpurchase,retailuserentered,purchasedunit,totalcost,category;
        Cart cart;
        int itemaddstatus=1;
        List<Purchaseorder> poItems = db.getPurchasedetail(purch_id);
        int index=0;
        for (Purchaseorder po : poItems) {
            if(checkedflag[index]==1) {
                itemid = po.GetItemid();
                itemdesc = po.GetItemDesc();
                quantity = po.GetQuantity();
                retailpurchase = po.GetRetailPurchase();
                retailuserentered = po.GetRetailUserEntered();
                purchasedunit = po.GetRetailPurchaseUnits();
                totalcost = "0";
                category = po.GetCategid();
                cart = new Cart(itemaddstatus, itemid, itemdesc, quantity, retailpurchase, retailuserentered, purchasedunit, totalcost, category);
                db.createCart(cart);
            }
            index++;
        }
    }
    /**
     * Same copy as InsertintoCart, but read from the on-screen lists, so rows match checkedflag by
     * index without a database read.
     */
    private void SelectedItemInserttoCart()
    {
        String itemid,itemdesc,quantity,retailpurchase,retailuserentered,purchasedunit,totalcost,category;
        Cart cart;
        int itemaddstatus=1;
        for(int index=0;index<arrlist.size();index++) {
            if(checkedflag[index]==1) {
                itemid = arrItemid.get(index);
                itemdesc = arrlist.get(index);
                quantity = arrquantity.get(index);
                retailpurchase = arrRetailval.get(index);
                retailuserentered = arrUserenteredRetailval.get(index);
                purchasedunit = arrRetailunit.get(index);
                totalcost = "0";
                category = arrcategid.get(index);
                cart = new Cart(itemaddstatus, itemid, itemdesc, quantity, retailpurchase, retailuserentered, purchasedunit, totalcost, category);
                db.createCart(cart);
            }
        }
    }
    public void InsertCartdata(String item_id,String itemname ,String quant,String cost){
    }
    /**
     * Stores the chosen gram entry both as text, used to build the decimal "0." + gramsstr, and as
     * an int, used by the zero-retail check. For example, "050" gives grams 50 and adds 0.050.
     */
    private class CustomWeightSpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            gramsstr=parent.getItemAtPosition(pos).toString();
            grams=Integer.parseInt(gramsstr);
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
    /**
     * Timer task that cancels the given AsyncTask with interruption allowed. It runs on the
     * Timer's own thread once the scheduled delay passes.
     */
    class TaskKiller extends TimerTask {
        private AsyncTask<?, ?, ?> mTask;

        public TaskKiller(AsyncTask<?, ?, ?> task) {
            mTask = task;
        }

        @Override
        public void run() {
            mTask.cancel(true);
        }

    }
    /**
     * Runs one background request per instance, chosen by cur_state. onPreExecute shows the
     * matching progress dialog and doInBackground performs the request. Then onPostExecute, or
     * onCancelled after the timeout, closes that dialog and applies the result. Only the order
     * detail dialog is made non-cancelable.
     */
    private class ConnectToNet extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(cur_state==TRANSACTION_STATE.GET_ORDER_DETAIL)
            {
                orderdetailProgressDialog = new ProgressDialog(PreviousOrder.this);
                orderdetailProgressDialog.setTitle("Order detail");
                orderdetailProgressDialog.setMessage("Retrieving in progress...");
                orderdetailProgressDialog.setIndeterminate(false);
                orderdetailProgressDialog.setCancelable(false);
                orderdetailProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.GET_FEEDBACK)
            {
                getProgressDialog = new ProgressDialog(PreviousOrder.this);
                getProgressDialog.setTitle("Retreiving feedback");
                getProgressDialog.setMessage("in progress...");
                getProgressDialog.setIndeterminate(false);
                getProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.PUT_FEEDBACK)
            {
                putProgressDialog = new ProgressDialog(PreviousOrder.this);
                putProgressDialog.setTitle("Sending feedback");
                putProgressDialog.setMessage("in progress...");
                putProgressDialog.setIndeterminate(false);
                putProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_ALL)
            {
                cancelProgressDialog = new ProgressDialog(PreviousOrder.this);
                cancelProgressDialog.setTitle("Order cancellation");
                cancelProgressDialog.setMessage("in progress...");
                cancelProgressDialog.setIndeterminate(false);
                cancelProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_SELECTED)
            {
                selcancelProgressDialog = new ProgressDialog(PreviousOrder.this);
                selcancelProgressDialog.setTitle("Selected items cancellation");
                selcancelProgressDialog.setMessage("in progress...");
                selcancelProgressDialog.setIndeterminate(false);
                selcancelProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.EDIT_SELECTED)
            {
                selEditProgressDialog = new ProgressDialog(PreviousOrder.this);
                selEditProgressDialog.setTitle("Selected items Updation");
                selEditProgressDialog.setMessage("in progress...");
                selEditProgressDialog.setIndeterminate(false);
                selEditProgressDialog.show();
            }
            else if(cur_state==TRANSACTION_STATE.DELIVERY_STATUS)
            {
                dlvstatusProgressDialog = new ProgressDialog(PreviousOrder.this);
                dlvstatusProgressDialog.setTitle("Delivery status");
                dlvstatusProgressDialog.setMessage("Retrieving in progress...");
                dlvstatusProgressDialog.setIndeterminate(false);
                dlvstatusProgressDialog.show();
            }
        }
        @Override
        protected Bitmap doInBackground(String... args) {
            Timer timer = new Timer();
            // cancel the task if the request takes longer than 15 seconds
            timer.schedule(new TaskKiller(this), 15000);
            // querystatus is cleared before each order request, so a success value from an earlier
            // request is never read as this one's result. The feedback requests use feedbackstatus
            // instead.
            if(cur_state==TRANSACTION_STATE.GET_ORDER_DETAIL) {
                querystatus=0;
                // Only the first load also fetches the order list. Later loads reuse intlist and
                // the current-order fields set by navigation or by a result handler.
                if(onscreenload)
                    GetPurchaseTotalCount();
                GetOrderDetail();
            }
            else if(cur_state==TRANSACTION_STATE.GET_FEEDBACK) {
                retrieveFeedback();
            }
            else if(cur_state==TRANSACTION_STATE.PUT_FEEDBACK) {
                InsertCustomerFeedback();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_ALL) {
                querystatus=0;
                CancelPurchaseOrder();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_SELECTED) {
                querystatus=0;
                CancelSelectedPurchasedItems();
            }
            else if(cur_state==TRANSACTION_STATE.EDIT_SELECTED) {
                querystatus=0;
                EditSelectedPurchasedItems();
            }
            else if(cur_state==TRANSACTION_STATE.DELIVERY_STATUS) {
                querystatus=0;
                GetDeliveryStatus();
            }
            // Cancelling the timer once the request returns keeps TaskKiller from cancelling a
            // task that has already finished.
            timer.cancel();
            return null;
        }

        /**
         * Runs instead of onPostExecute when TaskKiller cancels the task, so it must close the
         * same dialog onPreExecute opened. No result is applied, and a table cleared before a
         * reload stays empty.
         */
        @Override
        protected void onCancelled() {
            Toast.makeText(getApplicationContext(),"Network problem, please try again",Toast.LENGTH_LONG).show();
            if(cur_state==TRANSACTION_STATE.GET_ORDER_DETAIL)
            {
                orderdetailProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.GET_FEEDBACK)
            {
                getProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.PUT_FEEDBACK)
            {
                putProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_ALL)
            {
                cancelProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.CANCEL_SELECTED)
            {
                selcancelProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.EDIT_SELECTED)
            {
                selEditProgressDialog.dismiss();
            }
            else if(cur_state==TRANSACTION_STATE.DELIVERY_STATUS)
            {
                dlvstatusProgressDialog.dismiss();
            }
        }
        @Override
        protected void onPostExecute(final Bitmap result)
        {
            // onPostExecute already runs on the UI thread, where runOnUiThread runs the Runnable
            // at once.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(cur_state==TRANSACTION_STATE.GET_ORDER_DETAIL)
                    {
                        orderdetailProgressDialog.dismiss();
                        // The navigation buttons are wired only once, after the first result, and
                        // only when the order list is non-empty. Next is shown only for two or
                        // more orders.
                        if(onscreenload) {
                            onscreenload=false;
                            if (intlist.size() > 0) {
                                if (intlist.size() > 1)
                                    buttonNext.setVisibility(View.VISIBLE);
                                addListenerOnButton();
                            }
                        }
                        // querystatus 0 means the detail request failed or returned no data, so
                        // the server message is shown instead of the table.
                        if (querystatus == 0)
                            NotifyMessagePopup(messagestr);
                        else
                            fillOrderTable();
                    }
                    else if(cur_state==TRANSACTION_STATE.GET_FEEDBACK)
                    {
                        getProgressDialog.dismiss();
                        // Only a successful fetch fills the popup. The old feedback goes into
                        // oldfeedback, which the send listener reads back, and the face follows
                        // smilyindex.
                        if(feedbackstatus==1)
                        {
                            oldfeedback.setText(Strfeedback);
                            if (smilyindex == 0)
                                buttonfeedbackimage.setImageResource(R.drawable.feedback_good);
                            if (smilyindex == 1)
                                buttonfeedbackimage.setImageResource(R.drawable.feedback_anger);
                        }
                    }
                    else if(cur_state==TRANSACTION_STATE.PUT_FEEDBACK)
                    {
                        putProgressDialog.dismiss();
                        // On success the new text is appended to the shown old feedback, so the
                        // next send again includes everything shown so far.
                        if(feedbackstatus==1) {
                            Toast.makeText(getApplicationContext(),"Feedback sent",Toast.LENGTH_LONG).show();
                            String editexstr=(String) oldfeedback.getText();
                            oldfeedback.setText(editexstr+Strfeedback);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(),"Failed to send Feedback",Toast.LENGTH_LONG).show();
                        }
                        // The input is reset to the placeholder on success and on failure; the
                        // send listener treats that text as empty.
                        editfeedback.setText(" Enter your feedback");
                    }
                    else if(cur_state==TRANSACTION_STATE.CANCEL_ALL)
                    {
                        cancelProgressDialog.dismiss();
                        if(querystatus==0)
                        {
                            Toast.makeText(getApplicationContext(),"Order not cancelled, please try again",Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // fillOrderTable only appends rows, so the table is cleared before
                            // every reload. The Prev/Next handlers do the same. cur_state is
                            // switched before execute so the new task loads order details.
                            order_table.removeAllViews();
                            // The order is fully cancelled now (status 5), as the menu checks read.
                            purchStatusStr="5";
                            // The per-order list is updated as well, so moving away with Prev or
                            // Next and coming back keeps the cancelled status.
                            arrpurchstatus.set(index,purchStatusStr);
                            cur_state=TRANSACTION_STATE.GET_ORDER_DETAIL;
                            new ConnectToNet().execute(url_orderdetail);
                            NotifyMessagePopup("Your order cancelled successfully");
                        }
                    }
                    else if(cur_state==TRANSACTION_STATE.CANCEL_SELECTED) {
                        selcancelProgressDialog.dismiss();
                        // The order is reloaded whether or not the call succeeded, and the
                        // server's message tells the user the outcome.
                        order_table.removeAllViews();
                        cur_state = TRANSACTION_STATE.GET_ORDER_DETAIL;
                        new ConnectToNet().execute(url_orderdetail);
                        NotifyMessagePopup(messagestr);
                    }
                    else if(cur_state==TRANSACTION_STATE.EDIT_SELECTED) {
                        selEditProgressDialog.dismiss();
                        // As with cancel-selected, the reload replaces the locally edited list
                        // values with the server's copy of the order.
                        order_table.removeAllViews();
                        cur_state = TRANSACTION_STATE.GET_ORDER_DETAIL;
                        new ConnectToNet().execute(url_orderdetail);
                        NotifyMessagePopup(messagestr);
                    }
                    else if(cur_state==TRANSACTION_STATE.DELIVERY_STATUS) {
                        dlvstatusProgressDialog.dismiss();
                        // querystatus 0 covers both a failed request and a missing response, and
                        // either way the user is asked to try again.
                        if(querystatus==0)
                            NotifyMessagePopup("oops network busy!! please try again");
                        else
                            NotifyMessagePopup(deliverystatusstr);
                    }
                }
            });
        }
    }
}
