/*
 * Shows one cake item, prices it live, and adds it to the cart or updates an existing cart row.
 * onCreate reads the item from Intent extras and sets up three spinners (weight, egg, flavour) and
 * two text watchers. Each of these re-reads the inputs and calls CalculatePrice, which writes the
 * total to the price label, the per-unit rate to itemRate and the description to order_detail. The
 * cart button checks the input and the stock, then passes those fields to InsertCartdata, which
 * saves through DBinterface. GetItemSpecification runs in the background and either posts a
 * rating, when the rating popup has set rating_flag, or fetches a JSON specification that
 * parseViews draws into ln_dynamic_ly.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself listens only to the weight spinner. The egg and flavour spinners have their
 * own inner listener classes, and every price path ends in CalculatePrice with the current
 * flavour_price, gramsstr and egg_preferred.
 */
public class CakeItemDetail extends AppCompatActivity implements OnItemSelectedListener {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	private static final float MAX_ZOOM = 1.0F;
	private static final float MIN_ZOOM = 1.0F;
	private static final String TAG = "Touch";
	private static final String TAG_SUCCESS = "success";
	DBinterface db;
	String Itemidstr;
	int ItemImgresid;
	ImageView imageView;
	ImageView img_setrating;
	ImageView img_shareit;
	String Categid;
	String Scategid;
	String itemRate;
	TextView designcost;
	EditText textRetail;
	Button btnClosePopup;
	private Button rating_button;
	EditText textquantity;
	String Itemname;
	public static final String TAG_ITEM_SPEC = "items";
	public static final String TAG_DATA_SPEC = "data";
	public static final String TAG_VIEW_TYPE= "viewtype";
	String RetailPurchase;
	String RetailPurchaseUnits;
	boolean rating_flag;
	int iitemrate;
	public ProgressDialog priceProgressDialog;
	int itemavail;
	int imgcount;
	int grams;
	int weighttype;
	int prd_detail;
	int cachestatus;
	int packed;
	Typeface face;
	int design_percent;
	int design_price;
	int egglessprice;
	int old_rating_value;
	int old_vote_count;
	int min_weight;
	ImageButton button;
	String strflavours;
    private RadioButton hateit,notgood,its_ok,good,fantastic;
	int rating_value;
    private RadioGroup radioGroup;
	private PopupWindow pwindo;
	int UPDATED=1;
	int is_add_to_cart;
    EditText editinstruction;
	public ImageLoader imageLoader=null;
	ImageView zoomimage;
	/**
	 * These are relative paths. GetSpecification prefixes this one with db.getImgPath(), while the
	 * rating upload uses its own base path.
	 */
	String url_getitemspec = "client/get_item_specification.php";
	String url_update_rating = "client/update_rating.php";
    List<String> egglist;
	List<String> Flavourlist;
	List<String> Flavourprice;
	float calrate;
	/**
	 * Stays null until the flavour spinner fires, and while it is null CalculatePrice leaves the
	 * "-flavour" part out of order_detail.
	 */
	String flavour_selected;
	int item_index;
	/**
	 * flavour_price starts as the RATE extra and is replaced by the chosen flavour's price, so a
	 * flavour price replaces the base rate rather than adding to it.
	 */
	String user_data,flavour_price;
	int isegg;
	int isflavoured;
	boolean spec_available=false;
	Button Price_button;
	Grocery groc;
	/**
	 * Holds the weight spinner text as shown, for example "020" or "250", and is appended after a
	 * decimal point to make the weight in kilograms.
	 */
	String gramsstr;
	/**
	 * True charges the base rate only; false adds egglessprice for each unit of weight in
	 * CalculatePrice.
	 */
	boolean egg_preferred=true;
	public JSONArray products = null;
	float actualRetail,enteredRetail;
	JSONParser jParserpost = new JSONParser();
	int total_price;
	double ditemRate = 0.0;
	/**
	 * Holds the rounded total last computed by CalculatePrice and shown on Price_button.
	 */
	double customerprice = 0.0;
	boolean firsttouch = false;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1.0F;
    private Spinner spinner,egg_spinner,flavour_spinner;
    String order_detail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rating_flag=false;
		grams=0;
		weighttype=0;
		prd_detail=0;
		ditemRate=0;
		customerprice=0;
		is_add_to_cart=0;
		item_index=0;
		// This must run before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(MarketStringImageList.shopLayout == 2)
	        setContentView(R.layout.cakedetail_two_column);
	    else
			setContentView(R.layout.cakedetail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		Intent i = getIntent();
		face = Typeface.createFromAsset(getAssets(), "Rupee.ttf");
		Itemidstr = i.getStringExtra("ITEM_ID");
		ItemImgresid = i.getIntExtra("ITEM_RES_ID", 0);
		Itemname = i.getStringExtra("ITEM_NAME");
		Categid = i.getStringExtra("CATEG_ID");
		Scategid = i.getStringExtra("SCATEG_ID");
		itemRate = i.getStringExtra("RATE");
		itemavail = i.getIntExtra("AVAIL", 0);
		imgcount = i.getIntExtra("IMG_COUNT", 0);
		weighttype= i.getIntExtra("WEIGHT_TYPE", 0);
		prd_detail= i.getIntExtra("PRD_DETIAL", 0);
		cachestatus= i.getIntExtra("CACHE_STATUS", 0);
		packed= i.getIntExtra("PACKED", 0);
		old_rating_value= i.getIntExtra("RATING", 0);
		old_vote_count= i.getIntExtra("VOTE_COUNT", 0);
		is_add_to_cart=i.getIntExtra("ADD_CART", 0);
		isegg=i.getIntExtra("ISEGG", 0);
		isflavoured=i.getIntExtra("ISFLAVOUR", 0);
		min_weight=i.getIntExtra("MIN_WEIGHT", 0);
		strflavours=i.getStringExtra("FLAVOURS");
		egglessprice=i.getIntExtra("EGGLESS_PRICE", 0);
		// The DESIGN_PRICE extra is used as a percentage surcharge in CalculatePrice, not as an
		// amount.
		design_percent=i.getIntExtra("DESIGN_PRICE", 0);

		editinstruction = findViewById(R.id.editinsrt);

        // In update mode (ADD_CART 0), INDEX picks the cart row that InsertCartdata will update,
        // and USER_DATA fills in the earlier instructions.
        if(is_add_to_cart==0){
			item_index=i.getIntExtra("INDEX",0);
			user_data=i.getStringExtra("USER_DATA");
			if((user_data != null) && (user_data.length() > 0)){
				editinstruction.setText(user_data);
			}

        }

		RetailPurchaseUnits = i.getStringExtra("RETAIL_UNIT");
		RetailPurchase = i.getStringExtra("RETAIL_VAL");
		// RATE must be a numeric string, because it is parsed here with no guard. It also becomes
		// the first flavour_price.
		ditemRate=Double.parseDouble(itemRate);
		flavour_price =itemRate;

		 // designcost and Price_button must be found before this first CalculatePrice call,
		 // because it writes to both. For example, rate 500 and min_weight 1 show 500.
		 designcost = findViewById(R.id.design_cost);
         Price_button=findViewById(R.id.label_price);
		 Price_button.setTypeface(face);
		 Price_button.setTextSize(21);
	    CalculatePrice(min_weight,ditemRate,egg_preferred);


		button = findViewById(R.id.itemdetail_Addcart);
        // Update mode swaps the button image, and the same click handler then takes the update
        // branch in InsertCartdata.
        if(is_add_to_cart == 0){
			button.setBackgroundResource(R.drawable.updatecart_selector_size1);
        }
		textquantity = findViewById(R.id.itemdetail_Quantity);
		textquantity.setText("1");
		textRetail = findViewById(R.id.itemdetail_Retail);
		TextView lbl_ItemName = findViewById(R.id.itemdetail_label);
		lbl_ItemName.setText(Itemname);
		db = new DBinterface(getApplicationContext());
		imageView = findViewById(R.id.itemdetail_img);
		imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent myIntent = new Intent(getApplicationContext(), ZoomPicture.class);
				myIntent.putExtra("ITEM_ID",Itemidstr);
				startActivity(myIntent);
			}
		});
		ImageView moreimg  = findViewById(R.id.moreimage);
		TextView grid_item_ratingcount = findViewById(R.id.grid_item_rating_count);
		ImageView grid_item_rating = findViewById(R.id.grid_item_rating);
		// Shows the vote count in brackets, for example "(12)". A rating outside 0 to 5 keeps the
		// layout's default image.
		grid_item_ratingcount.setText("(" + Integer.toString(old_vote_count)+ ")");
		if (old_rating_value == 0) {
			grid_item_rating.setImageResource(R.drawable.rating_zero);
		} else if (old_rating_value == 1) {
			grid_item_rating.setImageResource(R.drawable.rating_one);
		} else if (old_rating_value == 2) {
			grid_item_rating.setImageResource(R.drawable.rating_two);
		} else if (old_rating_value == 3) {
			grid_item_rating.setImageResource(R.drawable.rating_three);
		} else if (old_rating_value == 4) {
			grid_item_rating.setImageResource(R.drawable.rating_four);
		} else if (old_rating_value == 5) {
			grid_item_rating.setImageResource(R.drawable.rating_five);
		}

		grid_item_rating.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				initiatePopupWindow();
			}
		});
		img_setrating = findViewById(R.id.item_setrating);
		img_setrating.setVisibility(View.GONE);
		img_shareit = findViewById(R.id.item_shareit);
		moreimg.setVisibility(View.GONE);
		
		img_shareit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				// Scategid must parse as an int. Only a positive sub-category adds the "View
				// similar products" link, carrying the category, sub-category and delivery ids as
				// a, b and c.
				int sub_categ_id = Integer.parseInt(Scategid);
				String query_url = db.getImgPath()
						+ "client/showitems.php";
				String delivery_id_str = Integer
						.toString(MarketStringImageList.deliveryid);
				String categlistview_url = "\n";
				if (sub_categ_id > 0) {
					categlistview_url = "\n View similar products\n "
							+ query_url + "?a=" + Categid + "&b="
							+ Scategid + "&c=" + delivery_id_str;
				}
				// Returns null when the image is not a BitmapDrawable or the file write fails. The
				// intent is still sent, just without a usable stream.
				Uri bmpUri = getLocalBitmapUri(imageView);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// setPackage limits the share to one messaging app, and if that app is missing,
				// startActivity throws the ActivityNotFoundException handled below.
				sendIntent.setPackage("com.whatsapp");

				// Packed items share a quantity of "1"; loose items share the RETAIL_VAL amount
				// with its units.
				String quantity=RetailPurchase;
				if(packed != 0)
					quantity="1";

				// itemRate here is the per-unit rate last written by CalculatePrice, which may
				// differ from the RATE extra after a flavour, egg or design change.
				String shareit_msg =Itemname + "\n"+quantity +"  "+RetailPurchaseUnits+"  price : "+itemRate + "Rs\n"
						  +"Order Now to "
							+ MarketStringImageList.shopname + ",\n from "
							+ MarketStringImageList.diamond_shop_name
							+ " App  " + categlistview_url;

				sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareit_msg);
				try {
					startActivity(sendIntent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getApplicationContext(),
							"Whatsapp have not been installed yet", Toast.LENGTH_LONG)
							.show();
				}
			}
		});

        spinner = findViewById(R.id.gm_spinner);
        spinner.setBackgroundResource(R.drawable.myspinnerbg);
        spinner.setOnItemSelectedListener(this);
        
        egg_spinner = findViewById(R.id.egg_spinner);
        flavour_spinner = findViewById(R.id.flv_spinner);
        egg_spinner.setBackgroundResource(R.drawable.myspinnerbg);
        flavour_spinner.setBackgroundResource(R.drawable.myspinnerbg);
		// Position 0 ("With Egg") sets egg_preferred true in CustomOnEggSelectedListener, and
		// position 1 sets it false.
		egglist = new ArrayList<String>();
		egglist.add("With Egg");
		egglist.add("Without Egg");

		// flavours come as "name$price$name$price..."
		Flavourlist= new ArrayList<String>();
		Flavourprice= new ArrayList<String>();
		// Each loop takes two tokens, a name then a price, so both lists share indexes. For
		// example "Vanilla$500$Choco$600" gives names [Vanilla, Choco] and prices [500, 600].
		StringTokenizer tokens = new StringTokenizer(strflavours, "$");
        String flv;
        String flv_price;
        while(tokens.hasMoreTokens()){
			flv=tokens.nextToken();
			flv_price=tokens.nextToken();
			Flavourlist.add(flv);
			Flavourprice.add(flv_price);
        }
        
		List<String> list = new ArrayList<String>();

		// A higher weighttype offers finer gram steps. For example, weighttype 2 offers 00, 250
		// and 500, which read after a decimal point as .00, .250 and .500 kg. A value outside 0 to
		// 5 leaves the list empty.
		if (weighttype == 5) {
			list.add("00");
			list.add("020");
			list.add("050");
			list.add("100");
			list.add("250");
			list.add("500");
		} else if (weighttype == 4) {
			list.add("00");
			list.add("050");
			list.add("100");
			list.add("250");
			list.add("500");
		} else if (weighttype == 3) {
			list.add("00");
			list.add("100");
			list.add("250");
			list.add("500");
		} else if (weighttype == 2) {
			list.add("00");
			list.add("250");
			list.add("500");
		} else if (weighttype == 1) {
			list.add("00");
			list.add("500");
		} else if (weighttype == 0) {
			list.add("00");
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting the adapter makes the spinner report its first entry, which calls onItemSelected
		// and sets gramsstr to "00". Until then, gramsstr is null and price parsing fails into the
		// "0" label.
		spinner.setAdapter(dataAdapter);
       //set egg spinner
		ArrayAdapter<String> eggtypes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, egglist);
		eggtypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		egg_spinner.setAdapter(eggtypes);
		egg_spinner.setOnItemSelectedListener(new CustomOnEggSelectedListener());

		ArrayAdapter<String> flv_types = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, Flavourlist);
		flv_types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		flavour_spinner.setAdapter(flv_types);
		flavour_spinner.setOnItemSelectedListener(new CustomOnFlavourSelectedListener());
		// When the egg spinner is hidden, egg_preferred keeps its default of true, so no eggless
		// surcharge is ever added.
		if(isegg ==0){
			//hide egg spinner
			egg_spinner.setVisibility(View.GONE);
		}
		groc = db.getGrocerydetail(Integer.parseInt(Itemidstr));

		TextView itemdetail_retail_kg = findViewById(R.id.itemdetail_retail_kg);
		// Loose items take the weight in textRetail, starting at min_weight, and leave the hidden
		// quantity field at "1". Packed items take a count in textquantity, starting at
		// min_weight, and fix the retail value at "0.0".
		if(packed != 1){
			itemdetail_retail_kg.setText(RetailPurchaseUnits);

			TextView itemdetail_quantity_label = findViewById(R.id.itemdetail_quantity_label);
			itemdetail_quantity_label.setVisibility(View.GONE);
			textRetail.setText(Integer.toString(min_weight));
			textquantity.setVisibility(View.GONE);
		}else{
			textquantity.setText(Integer.toString(min_weight));
			itemdetail_retail_kg.setText(RetailPurchaseUnits);
			itemdetail_retail_kg.setVisibility(View.GONE);
			itemdetail_retail_kg.setText(" ");
			textRetail.setText("0.0");
			RetailPurchase="0.0";
			textRetail.setVisibility(View.INVISIBLE);
			TextView itemdetail_retail_label=findViewById(R.id.itemdetail_retail_label);
			itemdetail_retail_label.setVisibility(View.GONE);
			TextView itemdetail_retail_gm = findViewById(R.id.itemdetail_retail_gm);
			itemdetail_retail_gm.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
		}
		if (imgcount > 0) {
			moreimg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
					Intent myIntent = new Intent(getApplicationContext(), PageView.class);
					myIntent.putExtra("IMG_COUNT",imgcount);
					myIntent.putExtra("ITEM_ID",Itemidstr);
					startActivity(myIntent);
				}
			});
		}

		// Made on every path, since the specification images are loaded through it too.
		imageLoader = new ImageLoader(this);
        // A bundled resource id wins, then the cached PNG under the external cache's .shopimage
        // folder when CACHE_STATUS is 1, and otherwise the remote market_images URL.
        if(ItemImgresid != 0){
            imageView.setImageResource(ItemImgresid);
		}else{
			if(cachestatus == 1) {
                Bitmap bitmap = BitmapFactory.decodeFile(this.getExternalCacheDir().getAbsolutePath() + "/.shopimage/"+Itemidstr + ".png");
                imageView.setImageBitmap(bitmap);
            } else{
                String image_url = db.getConfigdata().GetResourcePath() + "market_images/" + Itemidstr + ".png";
                if(imageLoader != null)
                    imageLoader.DisplayImage(image_url, imageView, 500, R.drawable.stub);
            }

			// When online, the "_0" image is loaded into an ImageView that is never added to the
			// layout. Its URL is recorded in aListImagelist unless offlineBilling is set.
			if(MarketStringImageList.isConnectedTointernet(this)){
            zoomimage=new ImageView(getApplicationContext());
			zoomimage.setVisibility(View.INVISIBLE);
            String image_url_0 = db.getConfigdata().GetResourcePath() + "market_images/" + Itemidstr+"_0.png";
                if(imageLoader != null) {
					if (!MarketStringImageList.offlineBilling)
						MarketStringImageList.aListImagelist.add(image_url_0);
					imageLoader.DisplayImage(image_url_0, zoomimage, 500, R.drawable.stub);
				}
			}
		}

		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				// The empty checks run before any parsing, and whitespace-only text counts as
				// empty.
				if (isEmpty(textquantity)) {
					AlertInvalidInput("quantity field is emtpy!!");
				} else if (isEmpty(textRetail)) {
					AlertInvalidInput("Retail field is emtpy!!");
				} else {
					String input_quantity_value = textquantity.getText()
							.toString();
					String input_value_retail = textRetail.getText()
							.toString();
                    int iquantity = Integer.parseInt(input_quantity_value);
					float fvalueretail = Float.parseFloat(input_value_retail);
					if (iquantity < 1) {
						AlertInvalidInput("Quantity should be > zero");
                    } else if(fvalueretail < min_weight && packed != 1 && grams == 0) {
						AlertInvalidInput("Retail value should be > minimum weight");
					} else {

						// The stock checks run only when ispurchaseonline is set, and each must
						// leave at least one unit. Adding a packed item with itemavail 10,
						// quantity 3 and 6 already in the cart leaves 1 and passes; with 7 in the
						// cart it leaves 0 and is refused.
						if(MarketStringImageList.ispurchaseonline && packed == 1 && is_add_to_cart == 1) {
							float avail = (itemavail - iquantity) - GetCartitemcount(Itemidstr);
							if (avail < 1) {
								AlertInvalidInput("Limited entries, please enter lesser value");
								return;
							}
						}
					// Update mode does not subtract the cart's existing contents, only the edited
					// quantity.
					if(MarketStringImageList.ispurchaseonline && packed == 1 &&
							is_add_to_cart == 0 ){
                        float avail = (itemavail - iquantity);
                        if (avail < 1) {
							AlertInvalidInput("Limited entries, please enter lesser value");
							return;
                        }
                    }

						// Loose stock is counted as quantity times weight. For example, itemavail
						// 10 minus 2 × 4.5 minus 0 in the cart leaves 1, which passes.
						if(MarketStringImageList.ispurchaseonline && packed != 1 && is_add_to_cart == 1){
							float avail = (itemavail - (iquantity*fvalueretail)) - GetCartitemcount(Itemidstr);
							if (avail < 1) {
								AlertInvalidInput("Limited entries, please enter lesser value");
								return;
							}
						}
					    if(MarketStringImageList.ispurchaseonline && packed != 1 && is_add_to_cart == 0){
							float avail = (itemavail - (iquantity*fvalueretail));
							if (avail < 1) {
								AlertInvalidInput("Limited entries, please enter lesser value");
								return;
							}
						}

					if (packed != 1) {
						// Loose items store the weight as units plus grams, for example "2" and
						// "250" give "2.250", with "1" as the retail value. Packed items pass
						// RetailPurchase, which is set to "0.0" in onCreate.
						input_value_retail=new BigDecimal(input_value_retail).add(new BigDecimal("0." + gramsstr)).toPlainString();
						InsertCartdata(input_quantity_value, "1",
								input_value_retail,itemRate);

					} else {
						InsertCartdata(input_quantity_value, RetailPurchase,
								input_value_retail,itemRate);

                    }

					// Only in update mode does the caller get result code UPDATED (1). In add mode
					// no result is set before finish.
					if(is_add_to_cart == 0){
						Intent returnIntent = new Intent();
						setResult(UPDATED,returnIntent);
					}

					finish();

					}
				}
			}
		});

		// At this point rating_flag is still false, so this run loads the product details.
		if (prd_detail > 0) {
			new GetItemSpecification()
					.execute(url_getitemspec);
		}

		// Each edit reprices from scratch. Loose items use the weight text plus gramsstr, for
		// example "2" and "250" give 2.250. Packed items use the quantity, and the quantity is
		// still parsed so that an empty field ends in the catch and shows 0.
		textRetail.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){
                try{
					ditemRate=Double.parseDouble(flavour_price);
				String input_quantity_value = textquantity.getText().toString();
				String input_value_retail = textRetail.getText().toString();
				double quantity_val=Double.parseDouble(input_quantity_value);
				double retail_val;
				 if(packed != 1){
					retail_val=Double.parseDouble(input_value_retail + "." + gramsstr);
				 }else{
					 retail_val=quantity_val;
				 }
		   CalculatePrice(retail_val,ditemRate,egg_preferred);
			}catch(NumberFormatException exception){
				Price_button.setText("\u0060 0");

				}

			}

            public void afterTextChanged(Editable s){ }
        });


		// This mirrors the weight watcher, so editing either field reprices with the same flavour,
		// gram and egg state.
		textquantity.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
            public void onTextChanged(CharSequence s, int start, int before, int count){
				try {
					ditemRate = Double.parseDouble(flavour_price);
					String input_quantity_value = textquantity.getText().toString();
					String input_value_retail = textRetail.getText().toString();
					double quantity_val=Double.parseDouble(input_quantity_value);
					double retail_val;
					if(packed != 1){
						retail_val=Double.parseDouble(input_value_retail + "." + gramsstr);
					}else{
						retail_val=quantity_val;
					}

					CalculatePrice(retail_val,ditemRate,egg_preferred);
				}catch(NumberFormatException exception){
					Price_button.setText("\u0060 0");
				}
        }
            public void afterTextChanged(Editable s){ }
        });

	}

	/**
	 * Handles the action bar's up arrow, enabled in onCreate, by closing the activity.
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

	/**
	 * Callers multiply this result by density again, so the net text size is the JSON size minus
	 * 0.5. For example, size 14 at density 2 gives 6.75, then 13.5.
	 */
	public float convertFromDp(int pixel) {
		 	return ((pixel - 0.5f) / getResources().getDisplayMetrics().density);
	}

	/**
	 * Writes a timestamped PNG into the app's external pictures folder and returns a FileProvider
	 * URI under this app's provider authority. PNG ignores the quality argument of 90.
	 */
	public Uri getLocalBitmapUri(ImageView imageView) {
		Uri bmpUri = null;
		// Extract Bitmap from ImageView drawable
		Drawable drawable = imageView.getDrawable();
		Bitmap bmp = null;
		if (drawable instanceof BitmapDrawable) {
			bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		} else {
			return null;
		}
		// Store image in the app's external pictures directory
		try {
			File file = new File(
					getExternalFilesDir(Environment.DIRECTORY_PICTURES),
					"share_image_" + System.currentTimeMillis() + ".png");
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
	 * Posts rating_value (1 to 5) for this item with the customer, session and delivery ids. The
	 * base path comes from getDBPath, not getImgPath. True when the server reports success.
	 */
	boolean UpdateCustomerRating() {
		String url_send = db.getDBPath() + url_update_rating;
		String mob_no = db.getCustid();
		boolean rating_status = false;

		try {
			// Building parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("itemid", Itemidstr));
			params.add(new BasicNameValuePair("rating", Integer.toString(rating_value)));
			params.add(new BasicNameValuePair("custid", mob_no));
			params.add(new BasicNameValuePair("sessionid",Integer.toString(MarketStringImageList.sessionid)));
			params.add(new BasicNameValuePair("dlvid",Integer.toString(MarketStringImageList.deliveryid)));
			// Making HTTP request
			JSONObject json = jParserpost.makeHttpRequest(url_send,
						"POST", params);

			// A null reply, or a success value other than 1, leaves the result false, and a
			// missing key throws JSONException, which also returns false.
			if (json != null) {
				rating_status = json.getInt(TAG_SUCCESS) == 1;
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return rating_status;
	}

	/**
	 * Posts the item id and, on success 1, stores the "items" array in products for parseViews to
	 * draw later on the UI thread. Any other reply returns false and leaves products unchanged.
	 */
	boolean GetSpecification() {
		boolean result = false;
		String url_send = db.getImgPath() + url_getitemspec;

		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("itemid", Itemidstr));
			JSONObject json = jParserpost.makeHttpRequest(url_send, "POST",
					params);
			if (json != null) {
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					products = json.getJSONArray(TAG_ITEM_SPEC);
					result = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Shows a one-button dialog with a magenta, centred custom title.
	 */
	public void AlertCartMessage(String message_title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView title = new TextView(this);
		title.setText(message_title);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(20);
		title.setTextColor(Color.MAGENTA);
		alert.setCustomTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton("OK", null);
		AlertDialog alertDialog = alert.show();
		// The message view is looked up after show(), once the dialog's content exists, so that it
		// can be centred.
		TextView messageText = alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Draws the specification entries in array order. A JSONException ends the loop, so entries
	 * after a bad one are not drawn.
	 */
	private void parseViews(){

		try {
	      for(int i=0; i < products.length(); i++){
	              JSONObject c = products.getJSONObject(i);
	              drawviewDynamically(c);
	      }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The type match is exact and case-sensitive: "Text", "table" or "image". Any other type is
	 * skipped. "image" draws a grid of images.
	 */
	private void drawviewDynamically(JSONObject c){
		String viewtype = null;
		try {
			viewtype = c.getString(TAG_VIEW_TYPE);
			if (viewtype.equals("Text")) {
				drawTextView(c,false);
			} else if (viewtype.equals("table")) {
				drawTable(c);
			} else if (viewtype.equals("image")) {
				drawTableImageView(c);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an unattached view for the caller to place. A missing "Align" key throws before
	 * loading starts, so the caller gets an empty ImageView.
	 */
	private ImageView drawImageView(JSONObject images, boolean table) {
		String Image_url;
		ImageView imageView = new ImageView(this);

		try {
			Image_url = images.getString("value");
			images.getString("Align");

			if(imageLoader != null) {
				MarketStringImageList.aListImagelist.add(Image_url);
				imageLoader.DisplayImage(Image_url, imageView,500,R.drawable.stub);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return imageView;

	}
	
	/**
	 * All five keys are required. If one is missing, the JSONException is caught and a blank
	 * TextView is returned, which is not added to the page in the non-table case.
	 */
	private TextView drawTextView(JSONObject viewvalue,boolean table){
		String Text_value,Align,color,size,underline;
		TextView textview;
		 
		 textview=new TextView(this);
		  
	        try {
				Text_value = viewvalue.getString("value");
				Align = viewvalue.getString("Align");
				color = viewvalue.getString("color");
				size = viewvalue.getString("size");
				underline=viewvalue.getString("uline");
				
				textview.setTextColor(Color.parseColor(color));
				textview.setText(Text_value);
				
		  		// Only the exact value "yes" turns on underlining.
		  		if(underline.equals("yes"))
				{
					textview.setPaintFlags(textview.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
				}
		  		float dp_size=convertFromDp(Integer.parseInt(size)); 	
				textview.setTextSize(dp_size*getResources().getDisplayMetrics().density);

				if (Align.equals("right")) {
					textview.setGravity(Gravity.RIGHT);
				} else if (Align.equals("center")) {
					textview.setGravity(Gravity.CENTER);
				} else {
					textview.setGravity(Gravity.LEFT);
				}
				// Standalone text is wrapped in its own horizontal row inside ln_dynamic_ly. Table
				// cells are returned unattached for drawTable to place.
				if(table==false){
					LinearLayout ln_dynamic = findViewById(R.id.ln_dynamic_ly);
					LinearLayout shared_ln= new LinearLayout(this);
					shared_ln.setOrientation(LinearLayout.HORIZONTAL);
					shared_ln.addView(textview);
				    ln_dynamic.addView(shared_ln);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		return textview;
	}

    /**
     * Expects "rows" and "columns" as numeric strings and "data" as an array of URL arrays. For
     * example, rows 2 and columns 3 make six images. Each row must hold at least that many URLs.
     */
    private void drawTableImageView(JSONObject c){
		String Image_url,noofrows,noofcolumns;


        try {
			noofrows =  c.getString("rows");
			noofcolumns = c.getString("columns");
			JSONArray jobjarray = c.getJSONArray("data");
			db.getConfigdata();

			// The table is attached only after every row is built, so a JSONException part way
			// through adds nothing to the page.
			LinearLayout ln_dynamic = findViewById(R.id.ln_dynamic_ly);

			HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
			TableLayout.LayoutParams tableparams  = new TableLayout.LayoutParams();
			TableLayout table = new TableLayout(this);
			table.setBackgroundColor(Color.BLACK);
			int rows=Integer.parseInt(noofrows);
			for(int i=0; i< rows; i++){
				JSONArray newitem = jobjarray.getJSONArray(i);
				TableRow tablerow = new TableRow(this);
				// Weight 1 shares each row's width evenly between cells, and the 2-pixel margins
				// let the black table background show between cells.
				TableRow.LayoutParams tblrowparams = new TableRow.LayoutParams();
				tblrowparams.setMargins(2, 2, 2, 2);
				tblrowparams.weight=1;
				for(int j=0; j< Integer.parseInt(noofcolumns); j++) {
                    ImageView imgview = new ImageView(this);
                    Image_url = newitem.getString(j);
					if(imageLoader != null) {
						MarketStringImageList.aListImagelist.add(Image_url);
						imageLoader.DisplayImage(Image_url, imgview, 500, R.drawable.stub);
					}
                    tablerow.addView(imgview,tblrowparams);
                }
				table.addView(tablerow,tableparams);
			}
			horizontalScrollView.addView(table);

			ln_dynamic.addView(horizontalScrollView);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Works like the image grid, but each cell is centred white text sized through convertFromDp
     * from the shared "size" string.
     */
    private void drawTableTextView(JSONObject c){
        String Text_value,noofrows,noofcolumns,size;


        try {
            noofrows =  c.getString("rows");
            noofcolumns = c.getString("columns");
            size = c.getString("size");
            JSONArray jobjarray = c.getJSONArray("data");

            LinearLayout ln_dynamic = findViewById(R.id.ln_dynamic_ly);

            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
            TableLayout.LayoutParams tableparams  = new TableLayout.LayoutParams();
            TableLayout table = new TableLayout(this);
            table.setBackgroundColor(Color.BLACK);
            int rows=Integer.parseInt(noofrows);
            for(int i=0; i< rows; i++){
                JSONArray newitem = jobjarray.getJSONArray(i);
                TableRow tablerow = new TableRow(this);
                TableRow.LayoutParams tblrowparams = new TableRow.LayoutParams();
                tblrowparams.setMargins(2, 2, 2, 2);
                tblrowparams.weight=1;
                for(int j=0; j< Integer.parseInt(noofcolumns); j++) {

                    Text_value = newitem.getString(j);
                    TextView tv = new TextView(this);
                    tv.setText(Text_value);
                    tv.setGravity(Gravity.CENTER);
                    float dp_size=convertFromDp(Integer.parseInt(size));
                    tv.setTextSize(dp_size * getResources().getDisplayMetrics().density);
                    tv.setBackgroundColor(Color.WHITE);
                    tv.setPadding(5, 2, 5, 2);

                    tablerow.addView(tv,tblrowparams);
                }
                table.addView(tablerow,tableparams);
            }
            horizontalScrollView.addView(table);

            ln_dynamic.addView(horizontalScrollView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Expects "data" as an array of row objects, each with an "items" array of cells. Only "Text"
	 * and "image" cells are added, so a row with other types comes out shorter.
	 */
	private void drawTable(JSONObject c){
		try {
			JSONArray jobjarray = c.getJSONArray(TAG_DATA_SPEC);
			LinearLayout ln_dynamic = findViewById(R.id.ln_dynamic_ly);
			HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
			TableLayout.LayoutParams tableparams  = new TableLayout.LayoutParams();
			TableLayout table = new TableLayout(this);
			table.setBackgroundColor(Color.BLACK);

			for (int i = 0; i < jobjarray.length(); i++) {
				JSONObject newc = jobjarray.getJSONObject(i);
				JSONArray newitem = newc.getJSONArray(TAG_ITEM_SPEC);
				TableRow tablerow = new TableRow(this);
				TableRow.LayoutParams tblrowparams = new TableRow.LayoutParams();

				tblrowparams.setMargins(2, 2, 2, 2);
				tblrowparams.weight=1;

				for(int j=0;j<newitem.length();j++){
					 JSONObject view_item=newitem.getJSONObject(j);
					 String viewtype=view_item.getString(TAG_VIEW_TYPE);
					 if (viewtype.equals("Text")) {
						 TextView tv=drawTextView(view_item,true);
							tv.setBackgroundColor(Color.WHITE);
							tv.setPadding(5, 2, 5, 2);
							tablerow.addView(tv,tblrowparams);
					 }else if (viewtype.equals("image")) {
						 ImageView iv=drawImageView(view_item,true);
						 iv.setBackgroundColor(Color.WHITE);
						 iv.setPadding(5, 2, 5, 2);
						 tablerow.addView(iv,tblrowparams);
					 }
				}
				table.addView(tablerow, tableparams);
			}

			horizontalScrollView.addView(table);
			ln_dynamic.addView(horizontalScrollView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Fires for the weight spinner only. For example, "250" sets grams to 250, and a loose weight
     * of "2" is priced as 2.250. Packed items are priced by the quantity field.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
		// On selecting a spinner item
		String input_quantity_value,input_value_retail;
		gramsstr = parent.getItemAtPosition(position).toString();
		grams = Integer.parseInt(gramsstr);
		ditemRate=Double.parseDouble(flavour_price);
		input_quantity_value = textquantity.getText().toString();
		input_value_retail = textRetail.getText().toString();
		double quantity_val=Double.parseDouble(input_quantity_value);
		CalculatePrice(packed != 1 ? Double.parseDouble(input_value_retail + "." + gramsstr) : quantity_val, ditemRate, egg_preferred);
	}

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
	}

    /**
     * For example, rate 500, weight 1.5, eggless with egglessprice 50 gives 750 + 75 = 825. A 10%
     * design charge adds (int) 82.5 = 82, for 907, and the unit rate becomes 907 / 1.5 ≈ 604.67.
     */
    public void CalculatePrice(double input_quantity_value,double ditemRate,boolean egg){
         if(egg){
             customerprice=(ditemRate * input_quantity_value);
         }else{
             customerprice=((ditemRate * input_quantity_value)
                     +(egglessprice * input_quantity_value));
         }
		if(design_percent > 0){
			design_price = (int) ((customerprice * design_percent) / 100);
			customerprice += design_price;
			designcost.setText("Design Cost "
					+ Integer.toString(design_percent) + "% Rs:"
					+ Integer.toString(design_price));

		}else{
			// design_percent is fixed for the activity, so once hidden, the label stays hidden for
			// every later call.
			designcost.setVisibility(View.GONE);
		}
		// Only the total is rounded. The per-unit rate is derived from it afterwards, so the saved
		// rate times the weight gives the shown total.
		customerprice=Math.round(customerprice);
		double final_unit_price = customerprice / input_quantity_value;
		Price_button.setText("\u0060 " + String.valueOf(customerprice));
		itemRate=String.valueOf(final_unit_price);
		// The description is the item name, an optional "-flavour" and, when eggless, a "-
		// eggless" suffix, for example "Cake-Choco- eggless".
		if(egg){
			order_detail=Itemname+(flavour_selected != null ? "-"+flavour_selected : "");
		}else{
			order_detail=Itemname+(flavour_selected != null ? "-"+flavour_selected : "")+"- eggless";
		}
    }

	/**
	 * Sums this item's cart rows. A row with a retail value above 0 counts quantity times weight,
	 * and any other row counts its quantity. For example, rows (2 × 1.5) and (4, 0) give 7.
	 */
	public float GetCartitemcount(String itemid) {
		float total_count = 0;
		List<Cart> selected_row = db.getCartQuantity(itemid);
		for (Cart cb : selected_row) {
			int qty_cart=Integer.parseInt(cb.GetQuantity());
			float retail_user=Float.parseFloat(cb.GetRetailUserEntered());

			if(retail_user > 0){
				total_count += (qty_cart * retail_user);
			}else{
				total_count +=qty_cart;
			}
		}
		return total_count;
	}

	public void AlertInvalidInput(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView title = new TextView(this);
		title.setText("Invalid input!");
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setTextSize(20);
		title.setTextColor(Color.GREEN);
		alert.setCustomTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton("OK", null);
		AlertDialog alertDialog = alert.show();
		TextView messageText = alertDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	private boolean isEmpty(EditText etText) {
		if (etText.getText().toString().trim().length() > 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Add mode builds a full Cart and creates a row. Update mode sends only quantity, weight,
	 * description and unit rate for the row at item_index. The instructions are read from the
	 * field at call time.
	 */
	public void InsertCartdata(String quantitystr,
			String Retailstr, String RetailUserEntered,String rate){
		user_data=editinstruction.getText().toString();
		if(is_add_to_cart == 1){
			Cart cdata = new Cart(1,Itemidstr, order_detail,
				quantitystr,Retailstr,RetailUserEntered,
				RetailPurchaseUnits,rate,Categid);
		cdata.SetAvailability(Integer.toString(itemavail));
		cdata.SetWeight_type(Integer.toString(weighttype));
		cdata.SetPrdDetail(Integer.toString(prd_detail));
		cdata.SetPacked(Integer.toString(packed));
		cdata.SetRatingValue(Integer.toString(old_rating_value));
		cdata.SetVotingCount(Integer.toString(old_vote_count));

			if((user_data != null) && (user_data.length() > 0)){
				// Stored as "itemid-text;", for example "42-less sugar;". Empty instructions leave
				// the user data unset.
				cdata.SetUserData(Itemidstr+"-"+user_data + ";");
			}

		db.createCart(cdata);
		}else{
			Cart cdata = new Cart();
			cdata.SetQuantity(quantitystr);
			cdata.SetRetailUserEntered(RetailUserEntered);
            cdata.SetItemDesc(order_detail);
            cdata.SetTotalcost(rate);

			if((user_data != null) && (user_data.length() > 0)){
				cdata.SetUserData(Itemidstr+"-"+user_data +";");
			}
			db.updateCartExtended(cdata,item_index);
		}
	}

    /**
     * Opens a focusable popup centred on the screen. Confirming maps the checked button to a
     * rating from 1 to 5 and starts a GetItemSpecification, which posts the rating because
     * rating_flag is set.
     */
    private void initiatePopupWindow() {

        try {

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.rating_popup, null);
            pwindo = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pwindo.showAtLocation(layout, Gravity.CENTER,0,0);
			radioGroup = layout.findViewById(R.id.ratingGroup);
			hateit=layout.findViewById(R.id.hateit);
			notgood=layout.findViewById(R.id.notgood);
			its_ok=layout.findViewById(R.id.its_ok);
			good=layout.findViewById(R.id.good);
			fantastic=layout.findViewById(R.id.fantastic);

			// The flag is set as soon as the popup opens, even if it is later dismissed. It stays
			// true until onPostExecute clears it, so any GetItemSpecification made in the meantime
			// posts a rating instead of fetching details. onCancelled leaves it set.
			rating_flag=true;
            btnClosePopup = layout.findViewById(R.id.btn_cancel);
            btnClosePopup.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					pwindo.dismiss();
				}
			});
			
			rating_button = layout.findViewById(R.id.confirmbtn);
            rating_button.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					int selected = radioGroup.getCheckedRadioButtonId();
					if(selected == hateit.getId()){
						Toast.makeText(getApplicationContext(), "choice: hateit",Toast.LENGTH_SHORT).show();
						rating_value=1;
					}else if(selected == notgood.getId()){
						Toast.makeText(getApplicationContext(), "choice: notgood",Toast.LENGTH_SHORT).show();
						rating_value=2;
				   }else if(selected == its_ok.getId()){
						Toast.makeText(getApplicationContext(), "choice: its_ok",Toast.LENGTH_SHORT).show();
						rating_value=3;
					}else if(selected == good.getId()){
						Toast.makeText(getApplicationContext(), "choice: good",Toast.LENGTH_SHORT).show();
						rating_value=4;
					}else{
						Toast.makeText(getApplicationContext(), "choice: best",Toast.LENGTH_SHORT).show();
						rating_value=5;
					}
					pwindo.dismiss();
					new GetItemSpecification().execute(url_getitemspec);

				}
			});


        } catch (Exception e) {
			e.printStackTrace();
        }

	}

	/**
	 * Position 0 means with egg. The handler then reprices with the current flavour and weight.
	 */
	public class CustomOnEggSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
                if(pos == 0){
					egg_preferred =true;
				}else{
					egg_preferred =false;
				}
			try{
			ditemRate=Double.parseDouble(flavour_price);
			String input_quantity_value = textquantity.getText().toString();
			String input_value_retail = textRetail.getText().toString();
			double quantity_val=Double.parseDouble(input_quantity_value);
			double retail_val;
			if(packed != 1){
				retail_val=Double.parseDouble(input_value_retail + "." + gramsstr);
			}else{
				retail_val=quantity_val;
			}
			CalculatePrice(retail_val,ditemRate,egg_preferred);
			}catch(NumberFormatException exception){
				// As in the text watchers: an empty field, or no weight chosen yet, shows 0.
				Price_button.setText("\u0060 0");
			}

		}


		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	/**
	 * pos indexes the parallel name and price lists built in onCreate, so the chosen price
	 * replaces flavour_price for all later repricing.
	 */
	public class CustomOnFlavourSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
								   long id) {
			flavour_selected =Flavourlist.get(pos);
			flavour_price =Flavourprice.get(pos);
			try{
			ditemRate=Double.parseDouble(flavour_price);
			String input_quantity_value = textquantity.getText().toString();
			String input_value_retail = textRetail.getText().toString();
			double quantity_val=Double.parseDouble(input_quantity_value);
			double retail_val;
			if(packed != 1){
				retail_val=Double.parseDouble(input_value_retail + "." + gramsstr);
			}else{
				retail_val=quantity_val;
			}
			CalculatePrice(retail_val,ditemRate,egg_preferred);
			}catch(NumberFormatException exception){
				Price_button.setText("\u0060 0");
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}


	/**
	 * Cancels the given task with interruption when the timer fires. doInBackground schedules it
	 * and cancels the timer once its work ends.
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
	 * The Bitmap result is always null. The outcome travels in rating_saved, spec_available and
	 * the products field instead.
	 */
	private class GetItemSpecification extends AsyncTask<String, Void, Bitmap> {
		// Taken from rating_flag when the run is made, so a popup opened while the details load
		// does not turn that load into a rating upload.
		final boolean rating = rating_flag;
		/**
		 * Written on the background thread and read in onPostExecute to choose the thanks or
		 * failure message.
		 */
		boolean rating_saved = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			priceProgressDialog = new ProgressDialog(CakeItemDetail.this);
			if(rating){
				priceProgressDialog.setTitle("Product or service rating");
				priceProgressDialog.setMessage("updating...");
			}else{
				priceProgressDialog.setTitle("product details");
				priceProgressDialog.setMessage("Loading...");
			}
			priceProgressDialog.setIndeterminate(false);
			priceProgressDialog.setCancelable(true);
			priceProgressDialog.show();
		}

		protected Bitmap doInBackground(String... args) {
			// cancel the request if it takes longer than 15 seconds
			Timer timer = new Timer();
			// If the work finishes first, timer.cancel stops the killer. If the killer fires, the
			// task is cancelled and onCancelled runs in place of onPostExecute.
			timer.schedule(new TaskKiller(this), 15000);
			try {
				if(rating) {
					rating_saved = UpdateCustomerRating();
				}else {
					if (GetSpecification()) {
						// spec_available is an activity field and is never cleared on success, so
						// a later failed load would still find it true.
						spec_available = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				spec_available = false;
			}
			timer.cancel();
			return null;
		}

		/**
		 * A timed-out run shows a network message and closes the dialog without clearing
		 * rating_flag.
		 */
		protected void onCancelled() {
			Toast.makeText(getApplicationContext(),
					"Network problem, please try again", Toast.LENGTH_LONG)
					.show();
			priceProgressDialog.dismiss();
		}

		protected void onPostExecute(Bitmap image) {
			priceProgressDialog.dismiss();
			runOnUiThread(new Runnable() {
				public void run() {
					if(rating) {
						// Clearing the flag here means the next GetItemSpecification loads details
						// again unless the popup is reopened.
						rating_flag=false;
						AlertCartMessage("Product/Service rating",
								rating_saved ? "Thanks for your feedback" : "Failed to send rating, please try again");
					}
					else if (spec_available) {
						TextView about_prd = findViewById(R.id.about_product);
						about_prd.setText("About product");
						about_prd.setPaintFlags(about_prd.getPaintFlags()
								| Paint.UNDERLINE_TEXT_FLAG);
						parseViews();
					}

				}
			});
		}
	}
}
