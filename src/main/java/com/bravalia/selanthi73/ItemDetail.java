/*
 * Shows one catalogue item described by intent extras and lets the user put it in the local cart,
 * either inserting a new cart row or updating the row at a given index. onCreate reads the extras,
 * fills the views and picks the main image source: a bundled resource, a cached file, or a remote
 * path fetched through ImageLoader. It also builds the grams spinner from weighttype and wires the
 * handlers for zoom, share, rating and the cart button. GetItemSpecification runs one network
 * request off the UI thread, chosen by rating_flag: either the rating upload or the specification
 * fetch. A fetched specification's JSON array is turned into text, table and image views under
 * ln_dynamic_ly. Before writing to the cart, the button handler checks stock against the amount
 * already in the cart.
 */
package com.bravalia.selanthi73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.Cart;
import com.bravalia.selanthi73.tblschema.Grocery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Implements OnItemSelectedListener so that the grams spinner reports each choice back into
 * gramsstr and grams.
 */
public class ItemDetail  extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Key whose value decides how a specification entry is drawn: "Text", "table" or "image",
     * matched case-sensitively.
     */
    public static final String TAG_VIEW_TYPE = "viewtype";
    /**
     * Key of the specification array in a successful response, read by GetSpecification into
     * products.
     */
    public static final String TAG_ITEM_SPEC = "items";
    public static final String TAG_DATA_SPEC = "data";
    /**
     * Both network requests treat an integer 1 under this key as success, and any other value or a
     * missing response as failure.
     */
    private static final String TAG_SUCCESS = "success";
    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    ImageView imageView;
    EditText textquantity;
    EditText textRetail;
    DBinterface db;
    Grocery groc;
    ImageButton button;
    /**
     * Drawable resource id from the extras; 0 means no bundled picture, so the image comes from
     * the external cache or the network.
     */
    int ItemImgresid;
    String Itemidstr;
    String Itemname,gramsstr;
    String Categid,Scategid;
    String itemRate;
    String RetailPurchaseUnits,RetailPurchase;
    /**
     * Stock on hand, in the same units the stock check computes: whole units for packed items and
     * quantity times retail for loose ones.
     */
    int itemavail;
    /**
     * imgcount above zero attaches the more-images handler; cachestatus 1 makes onCreate read the
     * main picture from the external cache.
     */
    int imgcount,cachestatus;
    private Button rating_button;
    Button btnClosePopup;
    ImageView img_shareit;
    ImageView img_setrating;
    float enteredRetail,actualRetail;
    float calrate;
    private PopupWindow pwindo;
    private RadioGroup radioGroup;
    private RadioButton hateit,notgood,its_ok,good,fantastic;
    /**
     * Set to 1 to 5 by the rating popup's confirm button and sent as the "rating" parameter.
     */
    int rating_value;
    /**
     * The rating (0 to 5) and vote count shown on screen, also copied unchanged into a newly
     * inserted cart row.
     */
    int old_rating_value,old_vote_count;
    /**
     * 1 marks an item counted in whole units; any other value is a loose item sold by a retail
     * amount plus a grams choice.
     */
    int packed;
    float oldDist = 1f;
    private static final float MAX_ZOOM = 1f;
    private static final float MIN_ZOOM = 1f;
    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    private static final String TAG = "Touch";
    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    ImageView zoomimage;
    boolean firsttouch=false;
    /**
     * Read once by each GetItemSpecification when it is made, to choose between the rating upload
     * and the specification fetch.
     */
    boolean rating_flag = false;
    /**
     * Numeric form of the spinner choice, so "050" gives 50; a non-zero value lets a loose item
     * pass the retail check with a retail of 0.
     */
    int grams = 0;
    /**
     * Values 0 to 5 select how many grams choices the spinner offers; any other value leaves the
     * spinner with no entries.
     */
    int weighttype = 0;
    /**
     * A value above zero starts the specification fetch at the end of onCreate.
     */
    int prd_detail = 0;
    /**
     * 1 means add mode, which inserts a new cart row; 0 means update mode, which edits the row at
     * item_index and returns UPDATED to the caller.
     */
    int is_add_to_cart = 0;
    int item_index = 0;
    /**
     * Result code set only in update mode, before finish.
     */
    int UPDATED = 1;
    /**
     * Shared by each GetItemSpecification run: created in onPreExecute and dismissed in
     * onPostExecute or onCancelled.
     */
    public ProgressDialog priceProgressDialog;
    public ImageLoader imageLoader = null;
    /**
     * Relative script paths: the specification one is joined to db.getImgPath and the rating one
     * to db.getDBPath.
     */
    String url_getitemspec = "client/get_item_specification.php";
    String url_update_rating = "client/update_rating.php";
    private Spinner spinner;
    /**
     * Written on the background thread by the specification fetch and read in onPostExecute to
     * decide whether to build the specification views.
     */
    boolean spec_available = false;
    /**
     * Filled only by a successful GetSpecification and walked by parseViews.
     */
    public JSONArray products = null;
    JSONParser jParserpost = new JSONParser();
    /**
     * The extras are read before any view is set up because packed, weighttype and is_add_to_cart
     * decide which views are shown and how the cart button behaves.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // shopLayout 2 selects the two-column layout; both layouts must hold every view id looked
        // up below, or findViewById returns null.
        if(MarketStringImageList.shopLayout == 2)
            setContentView(R.layout.itemdetail_two_column);
        else
            setContentView(R.layout.itemdetail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Intent i = getIntent();
        Itemidstr=i.getStringExtra("ITEM_ID");
        ItemImgresid=i.getIntExtra("ITEM_RES_ID",0);
        Itemname=i.getStringExtra("ITEM_NAME");
        Categid= i.getStringExtra("CATEG_ID");
        Scategid = i.getStringExtra("SCATEG_ID");
        itemRate=i.getStringExtra("RATE");
        itemavail=i.getIntExtra("AVAIL",0);
        imgcount = i.getIntExtra("IMG_COUNT",0);
        weighttype = i.getIntExtra("WEIGHT_TYPE",0);
        prd_detail = i.getIntExtra("PRD_DETIAL",0);
        cachestatus = i.getIntExtra("CACHE_STATUS",0);
        packed = i.getIntExtra("PACKED",0);
        old_rating_value= i.getIntExtra("RATING",0);
        old_vote_count = i.getIntExtra("VOTE_COUNT",0);
        is_add_to_cart = i.getIntExtra("ADD_CART",0);
        // The cart row index is read only in update mode; in add mode item_index stays 0 and is
        // not used.
        if(is_add_to_cart == 0)
            item_index = i.getIntExtra("INDEX",0);
        RetailPurchaseUnits = i.getStringExtra("RETAIL_UNIT");
        RetailPurchase = i.getStringExtra("RETAIL_VAL");
        button = findViewById(R.id.itemdetail_Addcart);
        if(is_add_to_cart == 0)
            button.setBackgroundResource(R.drawable.updatecart_selector_size1);
        textquantity = findViewById(R.id.itemdetail_Quantity);
        // The quantity starts at 1; for loose items its field is hidden, so the stored quantity
        // stays 1 unless something else changes it.
        textquantity.setText("1");
        textRetail = findViewById(R.id.itemdetail_Retail);
        TextView tv=findViewById(R.id.itemdetail_label);
        tv.setText(Itemname);
        db = new DBinterface(getApplicationContext());
        imageView = findViewById(R.id.itemdetail_img);
        // Tapping the main image opens ZoomPicture, passing only the item id.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), ZoomPicture.class);
                myIntent.putExtra("ITEM_ID",Itemidstr);
                startActivity(myIntent);
            }
        });
        ImageView moreimagebtn = findViewById(R.id.moreimage);
        TextView txt_votecount = findViewById(R.id.grid_item_rating_count);
        ImageView rating_image = findViewById(R.id.grid_item_rating);
        txt_votecount.setText("("+Integer.toString(old_vote_count)+")");
        // Values outside 0 to 5 match no branch and leave the layout's own rating image in place.
        if (old_rating_value == 0)
            rating_image.setImageResource(R.drawable.rating_zero);
        else if(old_rating_value == 1)
            rating_image.setImageResource(R.drawable.rating_one);
        else if(old_rating_value == 2)
            rating_image.setImageResource(R.drawable.rating_two);
        else if(old_rating_value == 3)
            rating_image.setImageResource(R.drawable.rating_three);
        else if(old_rating_value == 4)
            rating_image.setImageResource(R.drawable.rating_four);
        else if(old_rating_value == 5)
            rating_image.setImageResource(R.drawable.rating_five);

        // Opening the rating popup sets rating_flag, so the next task made is a rating upload.
        rating_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiatePopupWindow();
            }
        });
        img_setrating = findViewById(R.id.item_setrating);
        img_setrating.setVisibility(View.GONE);
        img_shareit = findViewById(R.id.item_shareit);
        moreimagebtn.setVisibility(View.GONE);
        img_shareit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scategid must parse as an int, or this handler throws. A positive sub-category
                // adds a link built from the shop name, the category and sub-category ids and the
                // delivery id. For example, the shop name "Fresh Store" becomes "fresh_store" in
                // that link.
                int sub_categ_id = Integer.parseInt(Scategid);
                String query_url = db.getImgPath();
                query_url += "client/showitems.php";
                String dlvidstr = Integer.toString(MarketStringImageList.deliveryid);
                String shop_name = MarketStringImageList.shopname;
                shop_name = shop_name.replaceAll(" ","_");
                shop_name = shop_name.toLowerCase();
                String sub_str = "";
                if(sub_categ_id > 0) {
                    sub_str = "\n View similar products\n ";
                    sub_str += query_url+"?shop="+shop_name+"&a="+Categid+"&b="+Scategid+"&c="+dlvidstr;
                }
                else
                    sub_str = "\n";
                // zoomimage is created only when no bundled image is used and the device is
                // online; otherwise it is null, getLocalBitmapUri returns null, and the intent
                // carries a null stream.
                Uri bmpUri = getLocalBitmapUri(zoomimage);
                // Construct sharing on Whatsapp
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // setPackage limits the share to one installed app; if that app is missing,
                // startActivity throws ActivityNotFoundException, which the catch below turns into
                // a toast.
                shareIntent.setPackage("com.whatsapp");
                String quantity = "1";
                // Loose items share their retail amount; packed items share "1", since their
                // RetailPurchase was already forced to "0.0" in onCreate.
                if(packed == 0)
                    quantity = RetailPurchase;
                // For item "Rice", retail "2", units "kg" and rate "60", the message begins
                // "Rice\n2  kg  price : 60Rs", followed by the shop line and the optional
                // similar-products link.
                String mymsg = Itemname+"\n"+quantity+"  "+RetailPurchaseUnits+"  price : "+itemRate+"Rs" + "\nOrder Now to "+MarketStringImageList.shopname+",\n from "
                        +MarketStringImageList.diamond_shop_name+" App  "+sub_str;
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, mymsg);
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(),
                            "Whatsapp have not been installed yet", Toast.LENGTH_LONG).show();
                }

            }
        });

        // The spinner reports its first entry through onItemSelected once it is laid out, which is
        // how gramsstr gets its first value without any user action.
        spinner = findViewById(R.id.gm_spinner);
        spinner.setBackgroundResource(R.drawable.myspinnerbg);
        spinner.setOnItemSelectedListener(this);
        List<String> categories = new ArrayList<String>();
        // Each level below 5 drops the smallest non-zero step: 5 gives 00, 020, 050, 100, 250,
        // 500, and 1 gives 00, 500. The leading zeros matter because the text is later placed
        // after "0." as fraction digits, so "050" becomes 0.050 and not 0.50.
        if (weighttype == 5) {
            categories.add("00");
            categories.add("020");
            categories.add("050");
            categories.add("100");
            categories.add("250");
            categories.add("500");
        } else if (weighttype == 4) {
            categories.add("00");
            categories.add("050");
            categories.add("100");
            categories.add("250");
            categories.add("500");
        } else if (weighttype == 3) {
            categories.add("00");
            categories.add("100");
            categories.add("250");
            categories.add("500");
        } else if (weighttype == 2) {
            categories.add("00");
            categories.add("250");
            categories.add("500");
        } else if (weighttype == 1) {
            categories.add("00");
            categories.add("500");
        } else if (weighttype == 0) {
            categories.add("00");
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        groc = db.getGrocerydetail(Integer.parseInt(Itemidstr) );
        TextView txt_units = findViewById(R.id.itemdetail_retail_kg);
        // Loose items show the units and the editable retail amount but hide the quantity. Packed
        // items hide every retail control and the spinner, and force both the retail text and
        // RetailPurchase to "0.0", so the cart row stores "0.0" as its retail value.
        if(packed != 1 ) {
            txt_units.setText(RetailPurchaseUnits);
            textRetail.setText(RetailPurchase);
            TextView txt_qty = findViewById(R.id.itemdetail_quantity_label);
            txt_qty.setVisibility(View.GONE);
            textquantity.setVisibility(View.GONE);
        }
        else {
            txt_units.setText(RetailPurchaseUnits);
            txt_units.setVisibility(View.GONE);
            txt_units.setText(" ");
            textRetail.setText("0.0");
            RetailPurchase = "0.0";
            textRetail.setVisibility(View.INVISIBLE);
            TextView txt_retail = findViewById(R.id.itemdetail_retail_label);
            txt_retail.setVisibility(View.GONE);
            TextView gms = findViewById(R.id.itemdetail_retail_gm);
            gms.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }
        // The handler is attached only when extra images exist, and it passes their count and the
        // item id to PageView.
        if(imgcount > 0) {
            moreimagebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent pageViewIntent = new Intent(getApplicationContext(), PageView.class);
                    pageViewIntent.putExtra("IMG_COUNT",imgcount);
                    pageViewIntent.putExtra("ITEM_ID",Itemidstr);
                    startActivity(pageViewIntent);
                }
            });
        }
        // Made on every path, since the specification images are loaded through it too.
        imageLoader = new ImageLoader(this);
        // A non-zero bundled resource id takes priority, and then neither the cache nor the
        // network is used for the main image.
        if(ItemImgresid != 0)
            imageView.setImageResource(ItemImgresid);
        else{
            // CACHE_STATUS 1 reads the picture from the external cache under .shopimage/<id>.png.
            if(cachestatus == 1 ) {
                // BitmapFactory.decodeFile returns null for a missing or unreadable file, and
                // setting a null bitmap leaves the view empty.
                String path = this.getExternalCacheDir().getAbsolutePath();
                path += "/.shopimage/";
                String image=path+Itemidstr+".png";
                Bitmap bMap = BitmapFactory.decodeFile(image);
                imageView.setImageBitmap(bMap);
            }
            else {
                // Remote pictures are named by item id under market_images/ beneath the configured
                // resource path.
                String imgpath = db.getConfigdata().GetResourcePath();
                String imgName = imgpath + "market_images/" + Itemidstr + ".png";
                if (imageLoader != null) {
                    imageLoader.DisplayImage(imgName, imageView, 500,R.drawable.stub);
                }
            }
            // The sharing copy is fetched only while connected, so offline sharing sends no
            // picture.
            if(MarketStringImageList.isConnectedTointernet(this))
            {
                // Hidden copy of the main image, used as the picture when sharing
                zoomimage = new ImageView(getApplicationContext());
                zoomimage.setVisibility(View.INVISIBLE);
                // The "_0" suffix names a different file from the one shown in imageView.
                String mainimg = db.getConfigdata().GetResourcePath() + "market_images/" + Itemidstr + "_0"+".png";
                if (imageLoader != null) {
                    // The path is added to the shared image list unless offline billing is on.
                    if(!MarketStringImageList.offlineBilling){
                        MarketStringImageList.aListImagelist.add(mainimg);
                    }
                    imageLoader.DisplayImage(mainimg, zoomimage, 500,R.drawable.stub);
                }
            }
        }
        // The checks run in this order: empty fields, then quantity below 1, then a non-positive
        // retail amount for a loose item with no grams, then the stock check. Any failure shows an
        // alert and keeps the screen open.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isEmpty(textquantity) ){
                    AlertInvalidInput("quantity field is emtpy!!");
                }
                else if(isEmpty(textRetail) ) {
                    AlertInvalidInput("Retail field is emtpy!!");
                }else{
                    String quantitystr=textquantity.getText().toString();
                    String Retailstr = textRetail.getText().toString();
                    // A non-numeric quantity or retail text makes these parse calls throw, since
                    // only emptiness has been checked so far.
                    int quantity = Integer.parseInt(quantitystr);
                    float retailval = Float.parseFloat(Retailstr);
                    float requested = 0;
                    if(quantity < 1 ) {
                        AlertInvalidInput("Quantity should be > zero");
                        return;
                    }
                    // A loose item with retail "0" passes when grams is non-zero: with "250" it is
                    // stored as "0.250". With "00" chosen, the same input is rejected.
                    if(retailval <= 0 && packed != 1 && grams == 0) {
                        AlertInvalidInput("Retail value should be > zero");
                        return;
                    }
                    // The stock check runs only when online purchasing is enabled, and the
                    // remaining stock must be at least 1 after the request.
                    if(MarketStringImageList.ispurchaseonline) {
                        float onhand =0;
                        // Packed example: stock 10, quantity 4, cart already holding 5 leaves 1
                        // and passes; quantity 5 leaves 0 and is rejected.
                        if(packed == 1) {
                            requested= quantity;
                            onhand = itemavail-requested;
                            float cartcount = GetCartitemcount(Itemidstr);
                            onhand = onhand-cartcount;
                            if(onhand < 1) {
                                AlertInvalidInput("Limited entries, please enter lesser value");
                                return;
                            }
                        }else {
                            // Loose example: stock 10, quantity 2, retail 3 requests 6; with 3
                            // already in the cart, 1 remains and the request passes.
                            requested= quantity;
                            requested = requested*retailval;
                            onhand = itemavail-requested;
                            float cartcount = GetCartitemcount(Itemidstr);
                            onhand = onhand-cartcount;
                            if(onhand < 1) {
                                AlertInvalidInput("Limited entries, please enter lesser value");
                                return;
                            }
                        }
                    }
                    if(packed != 1) {
                        // For loose items the grams choice is added to the entered retail value,
                        // keeping the spinner's digits. Retail "2" with "250" gives "2.250", with
                        // "050" gives "2.050", with "00" gives "2.00", and "2.5" with "250" gives
                        // "2.750". The stock check above used the retail number before this
                        // addition.
                        Retailstr = new BigDecimal(Retailstr).add(new BigDecimal("0."+gramsstr)).toPlainString();
                        // RetailPurchase, the retail value from the extras, goes into the row's
                        // retail field, while the combined retail and grams string goes into its
                        // user-entered field.
                        InsertCartdata(quantitystr, RetailPurchase,Retailstr,itemRate);
                    }
                    else {
                        InsertCartdata(quantitystr, RetailPurchase,Retailstr, itemRate);
                    }
                    // Only update mode reports UPDATED; add mode finishes without setting a
                    // result.
                    if(is_add_to_cart == 0) {
                        Intent data = new Intent();
                        setResult(UPDATED, data);
                    }
                    finish();
                }
            }
        });
        // rating_flag is still false here, since the popup cannot have been opened yet, so this
        // task fetches the specification.
        if(prd_detail > 0){
            new GetItemSpecification().execute(url_getitemspec);
        }
    }
    /**
     * The Up arrow just finishes the activity, without a result and without touching the cart.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Returns the URI path to the Bitmap displayed in specified ImageView
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Each call writes a new timestamped PNG into the app's external pictures folder and
        // returns a content URI for it. The URI comes from FileProvider under the given authority,
        // which must match a provider declared in the app manifest. The method returns null for a
        // null view, a drawable that is not a BitmapDrawable, or an IOException; PNG output is
        // lossless, so the quality argument 90 has no effect.
        if (imageView == null) {
            return null;
        }
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image in the app's external pictures directory
        Uri bmpUri = null;
        try {
            File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(this, "com.bravalia.selanthi73.provider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    /**
     * Called from doInBackground, so the blocking POST runs off the UI thread. It sends the item,
     * the chosen rating, the customer, session and delivery ids, and returns true only when the
     * response carries success 1. A null response or a JSON error gives false.
     */
    boolean UpdateCustomerRating() {
        String url_send = db.getDBPath()+ url_update_rating;
        String customerid = db.getCustid();
        boolean rating_status = false;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("itemid", Itemidstr));
            params.add(new BasicNameValuePair("rating", Integer.toString(rating_value)));
            params.add(new BasicNameValuePair("custid", customerid));
            params.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
            params.add(new BasicNameValuePair("dlvid", Integer.toString(MarketStringImageList.deliveryid)));
            JSONObject jobj = jParserpost.makeHttpRequest(url_send, "POST", params);
            if (jobj != null) {
                rating_status = jobj.getInt(TAG_SUCCESS) == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rating_status;
    }
    /**
     * Also called from doInBackground. On success it stores the specification array in products
     * and returns true; a null response, a success value other than 1, or a JSON error leaves
     * products unchanged and returns false.
     */
    boolean  GetSpecification(){
        String url_send = db.getImgPath()+ url_getitemspec;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("itemid", Itemidstr));
        boolean spec_available_status = false;
        try {
            JSONObject jobj = jParserpost.makeHttpRequest(url_send, "POST", params);

            if (jobj != null && jobj.getInt(TAG_SUCCESS) == 1) {
                // Getting Array of specification items
                products = jobj.getJSONArray(TAG_ITEM_SPEC);
                spec_available_status = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return spec_available_status;
    }
    /*---------------------------AlertCartMessage ------------------------------*/
    public void AlertCartMessage(String title,String msg){
        // Used for the rating result: a magenta centred custom title with a single OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        TextView tv1 = new TextView(this);
        tv1.setText(title);
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv1.setTextSize(20f);
        tv1.setTextColor(Color.MAGENTA);
        builder.setCustomTitle(tv1);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", null);

        AlertDialog dialog=builder.show();
        // The message view exists only after show(), which is why the gravity is set on the dialog
        // this call returns.
        TextView messageView = dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }
    /*--------------------------- Building views dynamically from the JSON specification ------------------------------*/
    private void parseViews() {

        // A JSON error on one entry stops the loop there, and views already added for earlier
        // entries stay. This runs on the UI thread from onPostExecute because it adds views.
        try {
            // Looping through all specification items
            for (int j = 0; j < products.length(); j++) {
                JSONObject c = products.getJSONObject(j);
                drawviewDynamically(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unknown view types fall through every branch and draw nothing. An "image" entry is drawn as
     * a grid by drawTableImageView, not as a single image.
     */
    private void drawviewDynamically(JSONObject jsonobj) {

        try {
            String viewtype = jsonobj.getString(TAG_VIEW_TYPE);
            if(viewtype.equals("Text")) {
                drawTextView(jsonobj,false);
            }
            else  if(viewtype.equals("table")){
                drawTable(jsonobj);
            }
            else  if(viewtype.equals("image")){
                drawTableImageView(jsonobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns (size - 0.5) / density. The callers multiply by density again, so the text size
     * passed on is size - 0.5; for example, size 16 at density 2 gives 7.75, and 7.75 times 2 is
     * 15.5.
     */
    public float convertFromDp(int sp)
    {
        float displayPixelDensity = this.getResources().getDisplayMetrics().density;
        return (sp - 0.5f) / displayPixelDensity;
    }


    /**
     * Used for image cells inside drawTable. "Align" must be present: if it is missing, the
     * exception comes before the image request, and an empty view is returned.
     */
    private ImageView drawImageView( JSONObject jsonobj, boolean table_data_status) {
        ImageView imgview = new ImageView(this);
        try {
                String imgName = jsonobj.getString("value");
                jsonobj.getString("Align");
                if(imageLoader != null) {
                    MarketStringImageList.aListImagelist.add(imgName);
                    imageLoader.DisplayImage(imgName, imgview, 500,R.drawable.stub);
                }


        }catch (JSONException e) {
        e.printStackTrace();
        }
        return imgview;
    }
    /**
     * The keys value, Align, color, size and uline are all read before the text is set, so one
     * missing key returns an empty TextView and, for standalone text, adds nothing. Any alignment
     * other than "right" or "center" becomes left; only "yes" underlines.
     */
    private TextView drawTextView(JSONObject jsonobj,boolean table_data_status) {

        LinearLayout layout = null;
        TextView tv = new TextView(this);
        String data = "";
        String underline = "no";
        try {
            data = jsonobj.getString("value");
            String align = jsonobj.getString("Align");
            String strcolor = jsonobj.getString("color");
            String strsize = jsonobj.getString("size");
            underline = jsonobj.getString("uline");
            tv.setTextColor(Color.parseColor(strcolor));
            tv.setText(data);
            if(underline.equals("yes"))
            {
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            float fontsize = convertFromDp(Integer .parseInt(strsize));
            tv.setTextSize(getResources().getDisplayMetrics().density*fontsize);
            if(align.equals("right"))
                tv.setGravity(Gravity.RIGHT);
            else if(align.equals("center"))
                tv.setGravity(Gravity.CENTER);
            else
                tv.setGravity(Gravity.LEFT);
            // Standalone text goes into the dynamic layout; table cells are added by the caller
            if(!table_data_status)
            {
                // Each standalone text gets its own horizontal row appended under ln_dynamic_ly,
                // in specification order.
                layout = findViewById(R.id.ln_dynamic_ly);
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(tv);
                layout.addView(ll) ;
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
      return tv;
    }

    /**
     * "rows" and "columns" arrive as strings and set the grid size; "data" is an array of rows,
     * each an array of image URLs. If a row or column index is beyond the data, the exception
     * skips the two addView calls at the end, so none of the grid is shown.
     */
    private void drawTableImageView(JSONObject obj) {
        try {
            String rows = obj.getString("rows");
            String columns = obj.getString("columns");
            JSONArray jr = obj.getJSONArray("data");
            db.getConfigdata();
            LinearLayout ll = findViewById(R.id.ln_dynamic_ly);
            HorizontalScrollView hScrollview = new HorizontalScrollView(this);
            TableLayout.LayoutParams trlp = new TableLayout.LayoutParams();
            // create tableLayout holding one row per data entry
            TableLayout tableLayout = new TableLayout(this);
            tableLayout.setBackgroundColor(Color.BLACK);
            // The row and column counts are reparsed on each pass, so a non-numeric value throws
            // NumberFormatException, which the JSONException catch does not cover.
            for (int i = 0; i < Integer.parseInt(rows); i++) {
                JSONArray jsonarr = jr.getJSONArray(i);
                TableRow tr = new TableRow(this);
                // create tableRow params
                TableRow.LayoutParams trow = new TableRow.LayoutParams();
                // All cells share weight 1 with a 2-pixel margin, and the black table background
                // shows through the margins as grid lines.
                trow.setMargins(2,2,2,2);
                trow.weight = 1;

                for (int j = 0; j < Integer.parseInt(columns); j++) {
                    ImageView imgview = new ImageView(this);
                    String imgName = jsonarr.getString(j);
                    if(imageLoader != null) {
                        MarketStringImageList.aListImagelist.add(imgName);
                        imageLoader.DisplayImage(imgName, imgview, 500,R.drawable.stub);
                    }
                    tr.addView(imgview,trow);
                }
                // Adding TableRow to tableLayout
                tableLayout.addView(tr,trlp);
            }
            hScrollview.addView(tableLayout);
            ll.addView(hScrollview);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same grid shape as drawTableImageView, but each cell is centred text on white, sized from
     * the single "size" value for the whole table.
     */
    private void drawTableTextView(JSONObject dataobj) {
        try {
            String rows = dataobj.getString("rows");
            String cols = dataobj.getString("columns");
            String fontsize = dataobj.getString("size");
            JSONArray jr = dataobj.getJSONArray("data");

            LinearLayout ll = findViewById(R.id.ln_dynamic_ly);
            HorizontalScrollView hScrollview = new HorizontalScrollView(this);
            // create tableLayout holding one row per data entry
            TableLayout tableLayout = new TableLayout(this);
            tableLayout.setBackgroundColor(Color.BLACK);
            /*---------------row setup-------------*/
            TableLayout.LayoutParams trlp = new TableLayout.LayoutParams();

            for (int i = 0; i < Integer.parseInt(rows); i++) {
                JSONArray jsonarr = jr.getJSONArray(i);
                TableRow tr = new TableRow(this);
                // create tableRow params
                TableRow.LayoutParams trow = new TableRow.LayoutParams();
                trow.setMargins(2,2,2,2);
                trow.weight = 1;
                for (int j = 0; j < Integer.parseInt(cols); j++) {
                    TextView tv = new TextView(this);
                    String item = jsonarr.getString(j);
                    tv.setText(item);
                    tv.setGravity(Gravity.CENTER);
                    float adjuster = convertFromDp(Integer.parseInt(fontsize));
                    tv.setTextSize(getResources().getDisplayMetrics().density * adjuster);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setPadding(5, 2, 5, 2);
                    tr.addView(tv, trow);
                }
                // Adding TableRow to tableLayout
                tableLayout.addView(tr,trlp);
            }
            hScrollview.addView(tableLayout);
            ll.addView(hScrollview);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * "data" holds row objects, and each row's "items" array holds cell objects with their own
     * view type. Rows may differ in length, and cells that are neither "Text" nor "image" are
     * skipped. If any error occurs, the scroll view is never attached, so the table is shown
     * either complete or not at all.
     */
    private void drawTable(JSONObject obj) {
        TextView tv = null;
        try {
            JSONArray jarr = obj.getJSONArray("data");
            /*---Creating Table Layout ---------*/
            LinearLayout ll = findViewById(R.id.ln_dynamic_ly);
            HorizontalScrollView hscrollview = new HorizontalScrollView(this);
            // 1) create a tableLayout object and its params
            TableLayout.LayoutParams tableparams = new TableLayout.LayoutParams();

            // 2) create tableLayout
            TableLayout tableLayout = new TableLayout(this);
            tableLayout.setBackgroundColor(Color.BLACK);
            /*---------------row setup-------------*/
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jobj = jarr.getJSONObject(i);
                JSONArray jsonarr = jobj.getJSONArray("items");
                TableRow tr = new TableRow(this);
                // 3) create tableRow params
                TableRow.LayoutParams trow = new TableRow.LayoutParams();
                trow.setMargins(2,2,2,2);
                trow.weight = 1;
                for(int j=0; j< jsonarr.length(); j++ ){
                    JSONObject rowObj = jsonarr.getJSONObject(j);
                    String viewtype = rowObj.getString(TAG_VIEW_TYPE);
                    if(viewtype.equals("Text")) {
                        // Passing true keeps drawTextView from adding the cell to ln_dynamic_ly,
                        // so it is added only to this row.
                        tv = drawTextView(rowObj,true);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setPadding(5, 2, 5, 2);
                    tr.addView(tv, trow);
                    }
                    else if(viewtype.equals("image")){
                        ImageView iview = drawImageView(rowObj,true);
                        iview.setBackgroundColor(Color.WHITE);
                        iview.setPadding(5, 2, 5, 2);
                        tr.addView(iview, trow);
                    }
                }
                // Adding TableRow to tableLayout
                tableLayout.addView(tr,tableparams);
            }
            hscrollview.addView(tableLayout);
            ll.addView(hscrollview);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * gramsstr keeps the chosen text with its leading zeros for the fraction built in the cart
     * handler, and grams keeps its number: "020" gives grams 20.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        gramsstr = parent.getItemAtPosition(position).toString();
        grams = Integer.parseInt(gramsstr);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Sums the item's existing cart rows in the same units as the stock check: quantity times
     * retail when retail is above 0, else the quantity alone. For example, rows (2, "1.5") and (3,
     * "0.0") give 3 + 3 = 6; non-numeric fields throw NumberFormatException.
     */
    public float GetCartitemcount(String itemid) {
        List<Cart> cartres = db.getCartQuantity(itemid);
        float summ_qty = 0;
        for (Cart cobj : cartres) {
            int qty = Integer.parseInt(cobj.GetQuantity() );
            float ret =Float.parseFloat(cobj.GetRetailUserEntered());

                if(ret > 0)
                    summ_qty +=qty*ret;
                else
                    summ_qty += qty;
        }
        return summ_qty;
    }
    // Cancels the given task when the timer fires
    class TaskKiller extends TimerTask {
        /**
         * Scheduled from doInBackground on a Timer thread; cancel(true) interrupts the task's
         * thread and makes onCancelled run instead of onPostExecute.
         */
        private AsyncTask<?,?,?> mTask;
        public TaskKiller (AsyncTask<?,?,?> task) {
            mTask = task;
        }
        @Override
        public void run() {
            mTask.cancel(true);
        }
    }
    /**
     * Background Async Task that loads the item specification or sends the rating by HTTP request
     * */
    private class GetItemSpecification extends AsyncTask<String, Void, Bitmap> {
        // Whether this run uploads the rating, fixed when the run is made, so a popup opened
        // while the specification loads does not turn that load into a rating upload.
        final boolean rating = rating_flag;
        /**
         * Written on the background thread and read only in onPostExecute after a rating upload.
         */
        boolean rating_saved = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */

        @Override
        protected void onPreExecute() {
            // Only the title and message depend on the mode. Because the dialog is cancelable,
            // Back closes it but does not stop the task.
            super.onPreExecute();
            priceProgressDialog = new ProgressDialog(ItemDetail.this);
            if(rating)
            {
                priceProgressDialog.setTitle("Product or service rating");
                priceProgressDialog.setMessage("updating...");
            }
            else{
                priceProgressDialog.setTitle("product details");
                priceProgressDialog.setMessage("Loading...");
            }
            priceProgressDialog.setIndeterminate(false);
            priceProgressDialog.setCancelable(true);
            priceProgressDialog.show();

        }
        /**
         * The url argument is not read here; the request helpers build their own URLs.
         */
        @Override
        protected Bitmap doInBackground(String... args) {

            // A new Timer is made for each run, so its 15-second limit covers only this request.
            Timer timer = new Timer();
            timer.schedule(new TaskKiller(this), 15 * 1000); // this will close async process in 15 seconds

            try {
                // One task class serves both requests. rating, taken from rating_flag when the
                // run is made, picks the rating upload over the specification load.
                if(rating) {
                    rating_saved = UpdateCustomerRating() ;
                }
                else{
                    if(GetSpecification())
                    spec_available = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                spec_available  = false;
            }
            // Cancelling the timer once the request returns keeps the killer from cancelling a
            // task that has already finished.
            timer.cancel();
            return null;
        }

        @Override
        protected void onCancelled() {
            Toast.makeText(getApplicationContext(),"Network problem, please try again",Toast.LENGTH_LONG).show();
            priceProgressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            priceProgressDialog.dismiss();
            ItemDetail.this.runOnUiThread(new Runnable() {
                public void run() {
                    if(rating) {
                        rating_flag = false;
                        AlertCartMessage("Product/Service rating",rating_saved ? "Thanks for your feedback" : "Failed to send rating, please try again");
                    }else if(spec_available){
                        TextView tv = findViewById(R.id.about_product);
                        tv.setText("About product");
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        parseViews();
                    }
                }
            });

        }
    }
    /**
     * Shared by every validation failure in the cart handler: a fixed green "Invalid input!" title
     * with the given message centred.
     */
    public void AlertInvalidInput(String mesg){
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        TextView tv1 = new TextView(this);
        tv1.setText("Invalid input!");
        tv1.setGravity(Gravity.CENTER_HORIZONTAL);
        tv1.setTextSize(20f);
        tv1.setTextColor(Color.GREEN);
        builder.setCustomTitle(tv1);
        builder.setMessage(mesg);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog=builder.show();
        TextView messageView = dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }
    /**
     * Whitespace-only text counts as empty, so "  " is rejected before any number is parsed.
     */
    private boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() == 0;
    }

    /**
     * Add mode (ADD_CART 1) inserts a full cart row. Otherwise only the quantity and user-entered
     * retail value of the row at item_index are updated. For loose items RetailUserEntered is the
     * retail string with the grams part appended.
     */
    public void InsertCartdata(String quantitystr ,String Retailstr,String RetailUserEntered, String rate) {
        if(is_add_to_cart ==1)
        {
            // Add mode copies the item's stock, weight type, product-detail flag, packed flag,
            // rating and vote count into the new row as strings.
            Cart citemDtl = new Cart(1, Itemidstr, Itemname, quantitystr,Retailstr,RetailUserEntered, RetailPurchaseUnits, rate, Categid);
            citemDtl.SetAvailability(Integer.toString(itemavail));
            citemDtl.SetWeight_type(Integer.toString(weighttype));
            citemDtl.SetPrdDetail(Integer.toString(prd_detail));
            citemDtl.SetPacked(Integer.toString(packed));

            citemDtl.SetRatingValue(Integer.toString(old_rating_value));
            citemDtl.SetVotingCount(Integer.toString(old_vote_count));
            // Inserting citemDtl into db
            db.createCart(citemDtl);
        }
        else
        {
            // Update mode fills only quantity and user-entered retail on a fresh Cart and lets
            // db.updateCart apply them to the row at item_index.
            Cart citemDtl = new Cart();
            citemDtl.SetQuantity(quantitystr);
            citemDtl.SetRetailUserEntered(RetailUserEntered);
            db.updateCart(citemDtl, item_index);
        }
    }
    /**
     * The popup is focusable, so it takes touches until dismissed. Closing it with cancel still
     * leaves rating_flag set.
     */
    private void initiatePopupWindow()  {
        try  {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.rating_popup, null);
            pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pwindo.showAtLocation(layout, Gravity.CENTER, 0, 0);
            radioGroup = layout.findViewById(R.id.ratingGroup);
            hateit = layout.findViewById(R.id.hateit);
            notgood = layout.findViewById(R.id.notgood);
            its_ok = layout.findViewById(R.id.its_ok);
            good = layout.findViewById(R.id.good);
            fantastic = layout.findViewById(R.id.fantastic);
            // From here on each task made next uploads a rating instead of loading the
            // specification. The flag is cleared only after a rating upload reaches onPostExecute.
            rating_flag = true;
            btnClosePopup = layout.findViewById(R.id.btn_cancel);
            btnClosePopup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pwindo.dismiss();
                }
            });

            rating_button = layout.findViewById(R.id.confirmbtn);
            rating_button.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v)  {
                    // With no button checked, getCheckedRadioButtonId returns -1, which matches
                    // none of the first four ids and falls to the last branch, giving rating 5.
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    if (selectedId == hateit.getId())  {
                        Toast.makeText(getApplicationContext(),"choice: hateit",
                                Toast.LENGTH_SHORT).show();
                        rating_value = 1;
                    } else if (selectedId == notgood.getId())  {
                        Toast.makeText(getApplicationContext(),"choice: notgood",
                                Toast.LENGTH_SHORT).show();
                        rating_value = 2;
                    } else if (selectedId == its_ok.getId())  {
                        Toast.makeText(getApplicationContext(),"choice: its_ok",
                                Toast.LENGTH_SHORT).show();
                        rating_value = 3;
                    } else if (selectedId == good.getId())  {
                        Toast.makeText(getApplicationContext(),"choice: good",
                                Toast.LENGTH_SHORT).show();
                        rating_value = 4;
                    } else{
                        Toast.makeText(getApplicationContext(),"choice: best",
                                Toast.LENGTH_SHORT).show();
                        rating_value = 5;
                    }
                    pwindo.dismiss();
                    // The new task reads rating_flag as true, so it uploads rating_value instead
                    // of fetching the specification.
                    new GetItemSpecification().execute(url_getitemspec);
                }
            });


        }catch(Exception e)  {
            // A failure while inflating or showing the popup is only printed, and no rating is
            // sent.
            e.printStackTrace();
        }
    }
}
