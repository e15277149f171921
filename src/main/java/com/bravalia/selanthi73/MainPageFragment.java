/*
 * Shows the items of one category as a grid with a subcategory spinner, taking names and units
 * from the local database and then loading prices, stock and other item attributes in a background
 * task. onCreateView reads the registered subcategories into categid and the spinner, loads the
 * first subcategory's items, builds the grid and starts GetItemAvailability, and choosing another
 * subcategory starts the task again. The task runs GetitemsAvailability on a worker thread, which
 * clears the attribute arrays, reads them from the offline table, or fetches them over HTTP and
 * writes each item back into the offline, cake and image-cache tables. onPostExecute then calls
 * UpdateGriddata, which rebuilds the adapter, and tapping a cell opens a detail, cake or call
 * screen with that position's values as intent extras.
 */
package com.bravalia.selanthi73;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravalia.selanthi73.adapter.ImageAdapter;
import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.CakeConfig;
import com.bravalia.selanthi73.tblschema.Grocery;
import com.bravalia.selanthi73.tblschema.ImageCache;
import com.bravalia.selanthi73.tblschema.OfflineItem;
import com.bravalia.selanthi73.tblschema.Subcategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainPageFragment extends Fragment {

    GridView gridView;   
    /**
     * Category position taken from the "position" argument; it indexes
     * MarketStringImageList.subcategoryStrResID and is sent to the database and server as the
     * category id.
     */
    int Categoryval;
    /**
     * Spinner position, not a subcategory id; the id is categid[Subcategoryval].
     */
    int Subcategoryval;
    DBinterface db;
    /**
     * Names of registered subcategories, in the same order as their ids in categid.
     */
    List<String> aListSubCategory;    
    /**
     * The item lists from here to aListitemsid are filled from Grocery rows for a cached category,
     * or from offline rows or the server response otherwise; the click handler reads them by grid
     * position.
     */
    List<String> aListitemsname;
    List<String> aListversno;
    List<String> aListitemsunit; 
    List<String> aListitemsunitstr;    
    List<String> aListitemsid;
    List<String> aListitemavail;
    /**
     * The attribute lists from here to aListcustom are filled together, one entry per item, and
     * are copied into the public arrays below when a load finishes.
     */
    List<String> aListHMitemid;
	List<String> aListitemPrice;	
	List<String> aListitemoldPrice;
	List<String> aListitemimgcount;
	List<String> aListitempacked;
	List<String> aListweighttype;
	List<String> alistprd_detail;
	List<String> aListitemcontact;
    List<String> aListitemrating;
    List<String> aListitemvotecount;
	List<String> aListcustom;
    private Spinner spinner;  
    public Context context;
    public ProgressDialog mProgressDialog;
	/**
	 * Replaced by a new adapter on every UpdateGriddata call.
	 */
	ImageAdapter  imgadpt=null;
	/**
	 * The attribute arrays are either all null or all built in the same pass, so a null
	 * HMitemavail or HMitemprice means no availability data for this grid.
	 */
	public String[] HMitemid = null;
	public String[] HMitemavail = null;
	public String[] HMitemprice = null;
	public String[] HMitemoldprice = null;
	public String[] itemimgcountarr = null;
	public String[] itemweighttypearr = null;
	public String[] prd_detailarr = null;
	public String[] contactarr = null;
	public String[] ratingarr = null;
	public String[] vote_cntarr = null;
	public String[] customarr = null;
    public JSONParser jParser = new JSONParser();
    /**
     * JSON array of the last successful server response; it is overwritten on each fetch.
     */
    public JSONArray products = null;
    String[] subcategory;
	/**
	 * Stays 0 until the spinner's first selection callback, then 1 for the life of this view.
	 */
	int gridinit = 0;
	/**
	 * Subcategory ids indexed by spinner position. Unfilled entries stay 0, so with no registered
	 * subcategory every position maps to id 0; a 51st registered subcategory would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	int categid[] = new int[50];
	/**
	 * Array snapshots of the item lists, rebuilt in onCreateView and UpdateGriddata and passed to
	 * ImageAdapter.
	 */
	String ItemStringres[]=null;
	String ItemVersno[]=null;
	String stringitemids[] = null;
	String Stringsubcategory[]=null;
	String Stringunit[] = null;
	String Stringunitstr[] = null;
	String Stringpacked[] = null;
    /**
     * Set in the click handler from the tapped cell's view.
     */
    TextView GridRate;
    TextView Gridlabel;
	/**
	 * Its in-memory entries for an item's image and thumbnail paths are removed when the server
	 * reports a new image version.
	 */
	public ImageLoader imageLoader = null;

    /**
     * Builds the view and loads the local data synchronously, then starts the availability task,
     * whose result replaces the grid adapter. Each call creates fresh lists, so a recreated view
     * starts with empty lists while the attribute arrays keep their earlier values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// The fragment must be created with an arguments Bundle; a missing "position" key yields
    	// 0, the first category.
    	Bundle b = getArguments();
    	Categoryval = b.getInt("position");
            
        context = getActivity();
        
        Subcategoryval = 0;
        View rootView;        
        
        // A shopLayout of 2 selects the two-column layout, and any other value selects the default
        // one; both layouts must provide the spinner and gridView1 ids.
        if (MarketStringImageList.shopLayout ==2)
        {
        	rootView = inflater.inflate(R.layout.main_two_column,container, false);
        } else
        {
            rootView = inflater.inflate(R.layout.main_layout,container, false);                                                       	
        }
	   db = new DBinterface(getActivity().getApplicationContext());    
	   aListSubCategory = new ArrayList<String>(); 
	   aListitemsname = new ArrayList<String>();
	   aListversno = new ArrayList<String>();
	   aListitemsunit = new ArrayList<String>();
	   aListitemsunitstr = new ArrayList<String>();
	   aListitemsid = new ArrayList<String>();
	   aListitemavail = new ArrayList<String>();
	   aListHMitemid = new ArrayList<String>();
	   aListitemPrice = new ArrayList<String>();	
	   aListitemoldPrice = new ArrayList<String>();
	   aListitempacked = new ArrayList<String>();
	   aListweighttype = new ArrayList<String>();
	   alistprd_detail = new ArrayList<String>();
	   aListitemimgcount = new ArrayList<String>();
	   aListitemcontact = new ArrayList<String>();
       aListitemrating =  new ArrayList<String>();
       aListitemvotecount =  new ArrayList<String>();
	   aListcustom = new ArrayList<String>();
	   imageLoader=new ImageLoader(getActivity().getApplicationContext());
	   
	   // Subcategories must be read first because categid[0] is filled here; with no registered
	   // subcategory it stays 0 and items are read for subcategory "0".
	   ReadSubCategorydata(Categoryval);
	   ReadItemsdata(Categoryval,categid[Subcategoryval]);
	   // Publishes the current selection in shared static fields for other screens.
	   MarketStringImageList.subctg_select = categid[Subcategoryval];
	   MarketStringImageList.ctg_select = Categoryval;
       Stringsubcategory = aListSubCategory.toArray(new String[aListSubCategory.size()]);
       
	   // With no items these arrays keep their previous values, which are null on the first
	   // creation.
	   if (aListitemsname.size()>0)
	   {	   
	        ItemStringres  = aListitemsname.toArray(new String[aListitemsname.size()]);
	        ItemVersno = aListversno.toArray(new String[aListversno.size()]);
	        Stringunit = aListitemsunit.toArray(new String[aListitemsunit.size()]);
	        Stringunitstr = aListitemsunitstr.toArray(new String[aListitemsunitstr.size()]);
	        stringitemids = aListitemsid.toArray(new String[aListitemsid.size()]);
	        Stringpacked = aListitempacked.toArray(new String[aListitempacked.size()]);
       }
       
       spinner = rootView.findViewById(R.id.spinner);
       spinner.setBackgroundResource(R.drawable.myspinnerbg);
       // Database names are used when registered subcategories exist; otherwise a string-array
       // resource is shown and every position maps to id 0 through categid.
       if (aListSubCategory.size()>0)
       {
          spinner.setAdapter(new MySpinAdapter(getActivity().getApplicationContext(), R.layout.custom_spinner, Stringsubcategory));
       }
       else
       {
           ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,MarketStringImageList.subcategoryStrResID[Categoryval],android.R.layout.simple_spinner_item);
           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
           spinner.setAdapter(adapter);
       }
            
       // A later selection updates the shared subcategory and refetches; the task reads
       // Subcategoryval from its worker thread.
       spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

           @Override
           public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
               // the first callback comes from the initial layout, not from the user
               if(gridinit!=0)
               {
	               Subcategoryval = position;		            
	               MarketStringImageList.subctg_select = categid[Subcategoryval];
                   new GetItemAvailability().execute(url_getitem_availability);
                }
                gridinit = 1;
           }

           @Override
           public void onNothingSelected(AdapterView<?> parent) {

           }

       });
       // Without items no adapter is set here, and the grid stays empty until UpdateGriddata runs.
       gridView =rootView.findViewById(R.id.gridView1);   
       
	   if (aListitemsname.size()>0)
	   {	   
		   // On first creation the availability arrays are still null here, and a recreated view
		   // shows the earlier ones. GetItemAvailability, started at the end of onCreateView,
		   // fills them, and UpdateGriddata then replaces this adapter.
		   imgadpt = new ImageAdapter(getActivity().getApplicationContext(),db.getImgPath(),ItemStringres,Stringunit,Stringunitstr,stringitemids,HMitemavail,HMitemid,HMitemprice,HMitemoldprice,Categoryval,categid[Subcategoryval],ratingarr,vote_cntarr,ItemVersno);
		   gridView.setAdapter(imgadpt); 		   		   
	   }
       

       // Chooses the target screen from the tapped position and passes that item's values as
       // extras; every array read here must have an entry at that position.
       gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

       	        @Override
       	        public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
	       	        	Intent in = null;
	       	        	// HMitemavail, when present, has an entry for each grid position. Any value
	       	        	// at or below nostockvalue blocks opening the item; without availability
	       	        	// the item opens with zero stock.
	       	        	int stockavail = HMitemavail != null ? Integer.parseInt(HMitemavail[position]) : 0;
	       	        	if (HMitemavail != null && stockavail<=MarketStringImageList.nostockvalue)
	       	            {
	       	                Toast.makeText(getActivity().getApplicationContext(), "No stock", Toast.LENGTH_LONG).show();
	       	        	}else
	       	        	{
		       	        	GridRate = v.findViewById(R.id.grid_item_price);        
		       	        	String gridrate = GridRate.getText().toString();
		       	        	int gridseperator = gridrate.lastIndexOf(":");  
		       	        	String gridrateval = gridrate.substring(gridseperator+1);		      
		       	        		       	        	
		       	            // Cake items open the cake screen with their stored configuration.
		       	            // Otherwise a contact value of "0", or no availability, opens the normal
		       	            // detail screen, and any other value opens the call screen.
		       	            if (customarr != null && "cake".equals(customarr[position]))
		       	            {
		                        // The cake configuration is read from the row that
		                        // GetitemsAvailability stored for this item id; every field except
		                        // the flavour ids must be an integer string, or parseInt throws.
		                        int cakeitemid = Integer.parseInt(stringitemids[position]);
		                        CakeConfig cakecfg = db.getCakeConfig(cakeitemid);
			       	            in = new Intent(getActivity().getApplicationContext(),CakeItemDetail.class);		      
                                in.putExtra("ISEGG", Integer.parseInt(cakecfg.GetIsCakewithegg()));
		               	        in.putExtra("ISFLAVOUR", Integer.parseInt(cakecfg.GetIsCakehasFlavour()));
		               	        in.putExtra("MIN_WEIGHT", Integer.parseInt(cakecfg.GetMinweight()));
		               	        in.putExtra("FLAVOURS", cakecfg.GetFlavourids());
		               	        in.putExtra("EGGLESS_PRICE", Integer.parseInt(cakecfg.GetEgglessprice()));
		               	        in.putExtra("DESIGN_PRICE", Integer.parseInt(cakecfg.GetDesignprice()));
		            		}else if (contactarr == null || "0".equals(contactarr[position]))
	       	            	{
			       	            in = new Intent(getActivity().getApplicationContext(),ItemDetail.class);                    
	       	            	}else 
	       	            	{
	       	            		in = new Intent(getActivity().getApplicationContext(),MakeCall.class);                    
	       	            	}	       	            	
	       	
	       	            // With item lists present the extras come from the arrays; otherwise the
	       	            // name comes from the cell label and the image from a static resource id,
	       	            // and ITEM_ID is "0".
	       	            if (aListitemsname.size()>0)
	       	            {		   	              
				       	        in.putExtra("ITEM_RES_ID",0);
				       	        in.putExtra("ITEM_ID",stringitemids[position]);
				       	        in.putExtra("CATEG_ID",Integer.toString(Categoryval));
				       	        in.putExtra("SCATEG_ID",Integer.toString(categid[Subcategoryval]));
				       	        // Tells the next screen whether this category's items come from
				       	        // the local Grocery table (1) or not.
				       	        in.putExtra("CACHE_STATUS",db.IsCategoryCached(Categoryval));
				       	        in.putExtra("PACKED", Integer.parseInt(Stringpacked[position]));
				       	        in.putExtra("RETAIL_VAL",Stringunit[position]);
				       	        in.putExtra("RETAIL_UNIT",Stringunitstr[position]);
				       	        in.putExtra("ITEM_NAME",ItemStringres[position]);
				       	        in.putExtra("ADD_CART",1);
				       	        // A non-null price array means every attribute array was filled in
				       	        // the same pass, so the reads below match it.
				       	        if(HMitemprice != null)
				       	        {
				       	        	in.putExtra("RATE",HMitemprice[position]);
				       	        	in.putExtra("AVAIL",stockavail);
				       	        	in.putExtra("IMG_COUNT",Integer.parseInt(itemimgcountarr[position]));
				       	        	in.putExtra("WEIGHT_TYPE",Integer.parseInt(itemweighttypearr[position]));
				       	        	in.putExtra("PRD_DETIAL",Integer.parseInt(prd_detailarr[position]));
				       	        	in.putExtra("CONTACT",contactarr[position]);
				       	        	in.putExtra("RATING",Integer.parseInt(ratingarr[position]));
				       	        	in.putExtra("VOTE_COUNT",Integer.parseInt(vote_cntarr[position]));
				       	        }
				       	        else
				       	        {
				       	        	// Without availability data only these defaults are sent;
				       	        	// RATING, VOTE_COUNT, CONTACT and PRD_DETIAL are left unset.
				       	        	in.putExtra("RATE","0");
				       	        	in.putExtra("AVAIL",0);
				       	        	in.putExtra("IMG_COUNT",0);
				       	        	in.putExtra("WEIGHT_TYPE",0);
				       	        }
	       	            }
	       	            else
	       	            {
			       	        Gridlabel = v.findViewById(R.id.grid_item_label);        
			       	        String label = Gridlabel.getText().toString();
			       	        in.putExtra("ITEM_NAME",label);
			       	        // The static image lookup uses the spinner position, not the
			       	        // subcategory id.
			       	        int resid = MarketStringImageList.GetImageResourceID(Categoryval, Subcategoryval, position);
			       	        in.putExtra("ITEM_RES_ID",resid);
			       	        in.putExtra("ITEM_ID","0");         
	       	            }           
	       	            
			       	    startActivity(in);
	       	        	}
                }
            });
       
           // Runs on every view creation, so a recreated view refetches availability too.
           new GetItemAvailability().execute(url_getitem_availability);

        return rootView;
    }    
    /**
     * Runs on the UI thread after the availability task and shows the result. For a cached
     * category the names are reloaded from Grocery for the current subcategory, because the fetch
     * fills them only for non-cached categories; otherwise the fetch or offline read has already
     * refilled them.
     */
    public void UpdateGriddata()
    {
    	if (db.IsCategoryCached(Categoryval)==1)
	   {
	        aListitemsname.clear();
	        aListversno.clear();
	        aListitemsunit.clear(); 
	        aListitemsunitstr.clear();    
	        aListitemsid.clear();
		    aListitempacked.clear();
            ReadItemsdata(Categoryval,categid[Subcategoryval]);		   
	   }    	
        
        // An empty result clears the item ids, builds empty name arrays and shows the "items sold"
        // dialog; the grid still gets a new adapter below.
        if (aListitemsname.size()>0)
   	   {
           if (imgadpt != null)
       	   {
       	    	imgadpt.notifyDataSetChanged();
       	   }
           ItemStringres  = aListitemsname.toArray(new String[aListitemsname.size()]);
           ItemVersno = aListversno.toArray(new String[aListversno.size()]);
           Stringunit = aListitemsunit.toArray(new String[aListitemsunit.size()]);
           Stringunitstr = aListitemsunitstr.toArray(new String[aListitemsunitstr.size()]);
           Stringpacked = aListitempacked.toArray(new String[aListitempacked.size()]);
           stringitemids = aListitemsid.toArray(new String[aListitemsid.size()]);
   	   }    
	   else
          {
              stringitemids = null;
              ItemStringres  = aListitemsname.toArray(new String[aListitemsname.size()]);              
              ItemVersno = aListversno.toArray(new String[aListversno.size()]); 
              AlertEmptyResult();
          }   		   
	   // Each call builds a new adapter from the current arrays and attaches it, so it reflects
	   // the latest subcategory and attribute arrays.
	   imgadpt = new ImageAdapter(getActivity().getApplicationContext(),db.getImgPath(),ItemStringres,Stringunit,Stringunitstr,stringitemids,HMitemavail,HMitemid,HMitemprice,HMitemoldprice,Categoryval,categid[Subcategoryval],ratingarr,vote_cntarr,ItemVersno);
	   gridView.setAdapter(imgadpt); 
    }
    /**
     * Shows a dialog with a centred green custom title. The message view exists only after show(),
     * so it is looked up and centred afterwards.
     */
    public void AlertEmptyResult()
    {
        TextView msg = new TextView(getActivity());
        msg.setText("items sold!");    
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextSize(20);       
        msg.setTextColor(Color.GREEN);
    
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()); 
        alertDialogBuilder.setCustomTitle(msg);     	                
        alertDialogBuilder.setMessage("Please try from another menu"); 
        alertDialogBuilder.setPositiveButton("OK",null);
        AlertDialog alert = alertDialogBuilder.show();
        
        TextView textView = alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }
    /**
     * True for category positions above 2; for example 3 gives true and 2 gives false.
     */
    public boolean isnoncached()
    {
    	if (Categoryval>2)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}    	
    }
    /**
     * Offline source for item attributes, used when billing is offline or there is no network.
     * Attribute lists are always cleared; name lists are cleared only for a non-cached category,
     * since ReadOfflineItemsdata refills them from offline rows and a cached category keeps its
     * Grocery names.
     */
    public void ReadItemFromDatabase()
    {
    	 aListitemavail.clear();
    	 aListHMitemid.clear();
    	 aListitemPrice.clear();
    	 aListitemimgcount.clear();
    	 aListweighttype.clear();
    	 alistprd_detail.clear();
    	 aListitemoldPrice.clear();
    	 aListitemcontact.clear();   
         aListitemrating.clear();
         aListitemvotecount.clear();
         aListcustom.clear();
         
    	 if (db.IsCategoryCached(Categoryval)==0)
    	 {
    		 aListitemsname.clear();
    		 aListversno.clear();
   	         aListitemsunit.clear();
   	         aListitemsunitstr.clear();    
   		     aListitemsid.clear();
   		     aListitempacked.clear();
    	 }
         ReadOfflineItemsdata(Categoryval,categid[Subcategoryval]);
         // For a cached category aListitemsid still holds the Grocery ids, so the arrays are built
         // from whatever offline rows exist, possibly none.
         if (aListitemsid.size()>0)
    	 {    		 
             HMitemavail = aListitemavail.toArray(new String[aListitemavail.size()]);
             HMitemid = aListHMitemid.toArray(new String[aListHMitemid.size()]);
             HMitemprice = aListitemPrice.toArray(new String[aListitemPrice.size()]);
             itemimgcountarr = aListitemimgcount.toArray(new String[aListitemimgcount.size()]);
             itemweighttypearr = aListweighttype.toArray(new String[aListweighttype.size()]);
             prd_detailarr = alistprd_detail.toArray(new String[alistprd_detail.size()]);
             HMitemoldprice = aListitemoldPrice.toArray(new String[aListitemoldPrice.size()]);
             contactarr = aListitemcontact.toArray(new String[aListitemcontact.size()]);
             ratingarr = aListitemrating.toArray(new String[aListitemrating.size()]);
             vote_cntarr = aListitemvotecount.toArray(new String[aListitemvotecount.size()]);
             customarr = aListcustom.toArray(new String[aListcustom.size()]);
    	 }
    	 else
    	 {
    		 HMitemavail = null;
        	 HMitemid = null;
        	 HMitemprice = null;
        	 HMitemoldprice = null;
        	 itemimgcountarr = null;
        	 itemweighttypearr = null;
        	 prd_detailarr = null;
        	 contactarr = null;
        	 ratingarr = null;
        	 vote_cntarr = null;
        	 customarr = null;
    	 } 
    }  
 
    /**
     * Runs on the worker thread from doInBackground and sets every attribute array. If purchasing
     * is disabled the arrays are cleared; with offline billing or no network they come from the
     * database; otherwise they come from the server, and each item is also saved to the offline,
     * cake and image-cache tables for later offline use.
     */
    public void GetitemsAvailability()
    {
        int success;
        
        String imgPath = db.getImgPath();  
        // Both endpoints are relative paths appended to the base path stored in the database.
        String get_non_cachedItem_detailsURL = imgPath+url_get_non_cacheitem_details;
        String get_cachedItem_detailsURL = imgPath+url_getitem_availability;
        
    	if (MarketStringImageList.ispurchaseonline==false)
    	{
    		HMitemavail = null;
       	    HMitemid = null;
            HMitemprice = null;
            HMitemoldprice = null;
            itemimgcountarr = null;
            itemweighttypearr = null;
            prd_detailarr = null;
            contactarr = null;
            ratingarr = null;
            vote_cntarr = null;
            customarr = null;            
    	}
    	else if (MarketStringImageList.offlineBilling == true)
    	{
    		ReadItemFromDatabase();  
    	}
    	else if (MarketStringImageList.isConnectedTointernet(getActivity().getApplicationContext())==false)
    	{
    		ReadItemFromDatabase();    		
    	}
    	else
    	{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String catdata = Integer.toString(Categoryval);
			String subcatdata = Integer.toString(categid[Subcategoryval]);	
    		String custid =	db.getCustid();
    		
            // The server receives the category id, the subcategory id (not the spinner position),
            // and the customer, session and delivery ids.
            params.add(new BasicNameValuePair("categ", catdata));
            params.add(new BasicNameValuePair("subcateg", subcatdata));
            params.add(new BasicNameValuePair("custid", custid));		    
            params.add(new BasicNameValuePair("sessionid", Integer.toString(MarketStringImageList.sessionid)));
	        params.add(new BasicNameValuePair("dlvid", Integer.toString(MarketStringImageList.deliveryid)));            
		    aListitemavail.clear();
	    	aListHMitemid.clear();
	    	aListitemPrice.clear();
	    	aListitemimgcount.clear();
	    	aListweighttype.clear();
	    	alistprd_detail.clear();
	    	aListitemoldPrice.clear();
	    	aListitemcontact.clear();  
             aListitemrating.clear();
             aListitemvotecount.clear();
             aListcustom.clear();
	    	// As in the offline path, name lists are rebuilt from the response only for a
	    	// non-cached category.
	    	if (db.IsCategoryCached(Categoryval)==0)
	    	{
	    		aListitemsname.clear();
	    		aListversno.clear();
	            aListitemsunit.clear(); 
	            aListitemsunitstr.clear();    
	        	aListitemsid.clear();
	            aListitempacked.clear();
	    	}            
            try
            {            	            	    	
		    	JSONObject json;
		    	
		    	// A non-cached category uses the endpoint whose items carry names, units and pack
		    	// data; a cached one uses the availability endpoint.
		    	if (db.IsCategoryCached(Categoryval)==0)
		    	{
		    		json = jParser.makeHttpRequest(get_non_cachedItem_detailsURL, "GET", params);
		    	}
		    	else
		    	{
		    		json = jParser.makeHttpRequest(get_cachedItem_detailsURL, "GET", params);
		    	}    
            	        	
			    if (json != null)
			    {
					// A missing "success" key throws and lands in the catch block, which nulls
					// every attribute array.
					success = json.getInt("success");              
		            if (success == 1) { 
		            	
						// One OfflineItem is reused for every item; the setters below overwrite
						// its fields before each database write.
						OfflineItem odt=new OfflineItem(1000,"Apple",1,1,0,"200","kg",1,1,1,"0000000",0,0,1,1,"none");												
		            	
		                products = json.getJSONArray("itemsarray");
		
		                // looping through All Products
		                for (int i = 0; i < products.length(); i++)
		                {
		                    // Every key read from an item is required: a missing key, or a
		                    // non-numeric value where getInt is used, throws and aborts the loop,
		                    // leaving earlier items already written to the database.
		                    JSONObject c = products.getJSONObject(i);
		
		                    // Storing each json item in variable
		                    aListHMitemid.add(c.getString("itemid"));
		                    aListitemPrice.add(c.getString("price"));
		                    aListitemimgcount.add(c.getString("img_count"));
		                    aListweighttype.add(c.getString("weight_type"));
		                    alistprd_detail.add(c.getString("prd_detail"));
		                    aListitemoldPrice.add(c.getString("oldprice"));
		                    aListitemavail.add(c.getString("avail"));
		                    aListitemcontact.add(c.getString("contact"));
	                        aListitemrating.add(c.getString("rating"));
	                        aListitemvotecount.add(c.getString("vote_cnt"));
	                        String custom = c.getString("custom");
	                        int itemid = c.getInt("itemid");
	                        aListcustom.add(custom);
	                        // Only the first entry of cakearray is stored. Existence is tested
	                        // with IsItemExists, the same check used for the offline row below, to
	                        // choose between update and insert.
	                        if (custom.equals("cake"))
	                        {
	                            JSONArray cakearray = c.getJSONArray("cakearray");
	                            JSONObject cktemp = cakearray.getJSONObject(0);
	                            CakeConfig cakecfg = new CakeConfig();
	                            
	                            cakecfg.SetItemid(c.getString("itemid"));
	                            cakecfg.SetIsCakewithegg(cktemp.getString("isegg"));
	                            cakecfg.SetIsCakehasFlavour(cktemp.getString("isflavour"));
	                            cakecfg.SetMinweight(cktemp.getString("minweight"));
	                            cakecfg.SetFlavourids(cktemp.getString("flavours"));
	                            cakecfg.SetEgglessprice(cktemp.getString("egglessprice"));
	                            cakecfg.SetDesignprice(cktemp.getString("designprice"));

	                            if (db.IsItemExists(itemid))
                                {
	                                db.updateCakeEntry(cakecfg,itemid);
	                                
                                }
	                            else
	                            {
	                                db.createCakeEntry(cakecfg);
	                                
	                            }
	                        }
	                        
		                    // Item names are collected from the response only when the category
		                    // isn't cached locally.
		                    if (db.IsCategoryCached(Categoryval)==0)
		                    {
		                        aListitemsname.add(c.getString("itemname"));        
		                        aListversno.add(c.getString("versno"));
		                        aListitemsunit.add(c.getString("unit_val")); 
		                        aListitemsunitstr.add(c.getString("unit_str"));    
		                    	aListitemsid.add(c.getString("itemid"));   
		                        aListitempacked.add(c.getString("packed"));
		                    }		                    
		                    
		                    odt.SetCategid(Categoryval);
		                    odt.SetSubcategid(categid[Subcategoryval]);	
		        			odt.SetItemName(c.getString("itemname"));
		        			odt.Setpacked(c.getInt("packed"));
		        			odt.SetRetailPurchase(c.getString("unit_val"));
		        			odt.SetRetailPurchaseUnits(c.getString("unit_str"));
		        			odt.SetitemId(c.getInt("itemid"));
		        			odt.Setavailability(c.getInt("avail"));
                            odt.SetVoteCount(c.getInt("vote_cnt"));
                            odt.SetRating(c.getInt("rating"));
		        			odt.SetContact(c.getString("contact"));
		        			odt.SetProductDetail(c.getInt("prd_detail"));
		        			odt.SetWeightType(c.getInt("weight_type"));
		        			odt.SetPrice(c.getInt("price"));
		        			odt.SetOldPrice(c.getInt("oldprice"));
                            odt.SetCustom(c.getString("custom"));
		        			
		                    // Inserts the item's offline row the first time it is seen and updates
		                    // it afterwards.
		                    if (db.IsItemExists(itemid))
		                    {
		                    	db.updateOfflineItem(odt,itemid);
		                    }
		                    else
		                    {
		                    	db.createOfflineItem(odt);
		                    }    
				            int versno = c.getInt("versno");
				            String imgid = c.getString("itemid");
				            // The full image and its thumbnail share the item id, with "_0" added
				            // for the thumbnail.
				            String absImagepath = db.getImgPath()+"market_images/"+imgid+".png";
				            String absImagethumb = db.getImgPath()+"market_images/"+imgid+"_0.png";
				            if (db.IsImageExists(Integer.parseInt(imgid)) == true)
				            {
					            ImageCache imgcache = db.getImageCacheDetail(imgid);		        
					            int versno_db = Integer.parseInt(imgcache.GetVersionNo());
					            // A server version of 0 keeps the stored one; for example a stored
					            // 3 and a server 0 give 3, so nothing changes, while a stored 3
					            // and a server 4 replace the cache row and drop both in-memory
					            // images.
					            if (versno == 0)
					            {
					            	versno = versno_db;
					            }
					            // a changed version number invalidates the cached images
					            if (versno_db != versno)
					            {
					            	db.deleteImageCacheImage(imgid);
                                    imageLoader.removeFromCache(absImagepath); 
                                    imageLoader.removeFromCache(absImagethumb); 
					            	ImageCache imgcache_obj = new ImageCache(imgid,Integer.toString(MarketStringImageList.deliveryid),absImagepath,Integer.toString(versno));
					            	db.createImageCache(imgcache_obj);
					            }					            
				            }
				            else
				            {
				            	// An item seen for the first time gets a cache row with its path
				            	// and the server version.
				            	ImageCache imgcache = new ImageCache(imgid,Integer.toString(MarketStringImageList.deliveryid),absImagepath,Integer.toString(versno));
				            	db.createImageCache(imgcache);
				            }
		                }
		                // Arrays are built only after the whole loop succeeds, so a failure
		                // partway leaves the catch block to null them.
		                HMitemavail = aListitemavail.toArray(new String[aListitemavail.size()]);
		                HMitemid = aListHMitemid.toArray(new String[aListHMitemid.size()]);
		                HMitemprice = aListitemPrice.toArray(new String[aListitemPrice.size()]);
		                itemimgcountarr = aListitemimgcount.toArray(new String[aListitemimgcount.size()]);
		                itemweighttypearr = aListweighttype.toArray(new String[aListweighttype.size()]);
		                prd_detailarr = alistprd_detail.toArray(new String[alistprd_detail.size()]);
		                HMitemoldprice = aListitemoldPrice.toArray(new String[aListitemoldPrice.size()]);
		                contactarr = aListitemcontact.toArray(new String[aListitemcontact.size()]);
                        ratingarr = aListitemrating.toArray(new String[aListitemrating.size()]);
                        vote_cntarr = aListitemvotecount.toArray(new String[aListitemvotecount.size()]);
                        customarr = aListcustom.toArray(new String[aListcustom.size()]);                            
		            }
		            else
		            {
		        		HMitemavail = null;
		           	 	HMitemid = null;
		                HMitemprice = null;
		                HMitemoldprice = null;
		                itemimgcountarr = null;
		                itemweighttypearr = null;
		                prd_detailarr = null;
		                contactarr = null;
		                ratingarr = null;
		                vote_cntarr = null;
		                customarr = null;
		            }		        
			    }
			    else
			    {
		    		HMitemavail = null;
		       	 	HMitemid = null;
		            HMitemprice = null;
		            HMitemoldprice = null;
		            itemimgcountarr = null;
		            itemweighttypearr = null;
		            prd_detailarr = null;
		            contactarr = null;
		            ratingarr = null;
		            vote_cntarr = null;
                    customarr = null;		    	
			    }
            } 
            catch (Exception e)
            {
    			e.printStackTrace();
	    		HMitemavail = null;
	       	 	HMitemid = null;
	            HMitemprice = null;
	            HMitemoldprice = null;
	            itemimgcountarr = null;
	            itemweighttypearr = null;
	            prd_detailarr = null;
	            contactarr = null;
	            ratingarr = null;
	            vote_cntarr = null;
                customarr = null;		    
            }
    	}
    }
    /**
     * Appends only subcategories whose registered flag is 1, so spinner positions match categid
     * indexes. For example A registered, B not and C registered give categid[0] = A's id and
     * categid[1] = C's id. Nothing is cleared first, so it expects a fresh list.
     */
    public void ReadSubCategorydata(int catid)
    {
    	int subcatcount = 0;		    	
    	String categdata = Integer.toString(catid);
    	List<Subcategory> cats = db.getAllSubCategoryforaCategory(categdata);
                
        for (Subcategory cn : cats) {
            int register = cn.GetSubcategoryRegistered();     
            if (register == 1)
            {
			    // adding items to list
			    aListSubCategory.add(cn.GetSubcategoryName());	
			    categid[subcatcount] = cn.GetSubcategoryId();
			    subcatcount++;
            }
        }        
    }
     
    /**
     * Appends one entry per Grocery row to each name list, recording the version as "0"; callers
     * clear the lists before reloading.
     */
    public void ReadItemsdata(int catid,int subcatid)
    {    	
       	String catdata = Integer.toString(catid);
       	String subcatdata = Integer.toString(subcatid);     
        List<Grocery> odt = db.getGrocery(catdata,subcatdata);
        for (Grocery cn : odt) {
		    // adding items to list
		    aListitemsname.add(cn.GetItemName());		    	
		    aListversno.add("0");
		    aListitemsunit.add(cn.GetRetailPurchase());
		    aListitemsunitstr.add(cn.GetRetailPurchaseUnits());    		    
		    aListitempacked.add(Integer.toString(cn.Getpacked()));
		    aListitemsid.add(Integer.toString(cn.GetitemId()));
        }
    }

    /**
     * Appends one entry per offline row to each attribute list, with an image count of "0". Name
     * lists are appended only for a non-cached category, and that check uses Categoryval rather
     * than the catid argument.
     */
    public void ReadOfflineItemsdata(int catid,int subcatid)
    {    	
       	String catdata = Integer.toString(catid);
       	String subcatdata = Integer.toString(subcatid);     
        List<OfflineItem> odt = db.getOfflineItem(catdata,subcatdata);

        for (OfflineItem cn : odt) {
		    // adding items to list
		    aListHMitemid.add(Integer.toString(cn.GetitemId()));	
		    aListitemPrice.add(Integer.toString(cn.GetPrice()));
		    aListitemimgcount.add("0");
		    aListweighttype.add(Integer.toString(cn.GetWeightType()));
		    alistprd_detail.add(Integer.toString(cn.GetProductDetail()));
		    aListitemoldPrice.add(Integer.toString(cn.GetOldPrice()));
		    aListitemavail.add(Integer.toString(cn.Getavailability()));
		    aListitemcontact.add(cn.GetContact());
            aListitemrating.add(Integer.toString(cn.GetRating()));
            aListitemvotecount.add(Integer.toString(cn.GetVoteCount()));		    
		    aListcustom.add(cn.GetCustom());
		    
	        if (db.IsCategoryCached(Categoryval)==0)
	            {
	            // adding items to list
	            aListitemsname.add(cn.GetItemName());       
	            aListversno.add("0");
	            aListitemsunit.add(cn.GetRetailPurchase());
	            aListitemsunitstr.add(cn.GetRetailPurchaseUnits());            
	            aListitemsid.add(Integer.toString(cn.GetitemId()));
	            aListitempacked.add(Integer.toString(cn.Getpacked()));
	            }
            		    
        }
    }

	/**
	 * Spinner adapter that draws both the closed spinner and its dropdown rows with
	 * custom_spinner. The text comes from Stringsubcategory, not from the array passed to the
	 * constructor, so both must hold the same names.
	 */
	public class MySpinAdapter extends ArrayAdapter<String> {
	 
	    public MySpinAdapter(Context context, int resource, String[] items) {
	        super(context, resource, items);
	    }
	 
	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }
	 
	    /**
	     * Inflates a new row on every call rather than reusing convertView.
	     */
	    public View getCustomView(int position, View convertView, ViewGroup parent) {
	 
	        LayoutInflater inflater = getActivity().getLayoutInflater();
	        View mySpinner = inflater.inflate(R.layout.custom_spinner, parent, false);
	 
	        TextView main_text = mySpinner.findViewById(R.id.text_main_seen);
	        main_text.setText(Stringsubcategory[position]);
	 
	        return mySpinner;
	    }
	}
    
   // cancels the given task when the timer fires
   class TaskKiller extends TimerTask { 
       /**
        * Task to cancel when the timer fires.
        */
       private AsyncTask<?, ?, ?> mTask; 
    
       public TaskKiller(AsyncTask<?, ?, ?> task) {
          this.mTask = task; 
       } 
    
           /**
            * cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
            * instead of onPostExecute.
            */
           @Override
           public void run() {
               mTask.cancel(true);
           }
   }    

   /**
    * Shows a blocking progress dialog, runs GetitemsAvailability off the UI thread with a
    * 15-second limit, then refreshes the grid. If the limit is reached the task is cancelled, a
    * network toast is shown and the grid isn't refreshed.
    */
   private class GetItemAvailability extends AsyncTask<String, Void, Bitmap> {               
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           // Create a progressdialog
           mProgressDialog = new ProgressDialog(context);
           // Set progressdialog title
           mProgressDialog.setTitle("Checking for availability");
           // Set progressdialog message
           mProgressDialog.setMessage("Loading...");
           mProgressDialog.setIndeterminate(false);
           // The dialog can't be dismissed by the user; only onPostExecute or onCancelled close
           // it.
           mProgressDialog.setCancelable(false);
           // Show progressdialog
           mProgressDialog.show();
       }

       @Override
       protected Bitmap doInBackground(String... url)
       {
           // The timer fires after 15000 ms unless cancelled below when the work finishes first.
           Timer timer = new Timer();
           timer.schedule(new TaskKiller(this), 15000);
           
           try
           {
        	   // Exceptions are caught here so the timer is still cancelled and onPostExecute
        	   // still runs.
        	   GetitemsAvailability();
           }
           catch (Exception e)
           {
               e.printStackTrace();
            }
           timer.cancel();
           return null;
       }

       @Override
       protected void onCancelled() 
       {
		 // Runs instead of onPostExecute after a cancel, so the grid keeps its previous adapter.
		 Toast.makeText(getActivity().getApplicationContext(), "Network problem, please try again", Toast.LENGTH_LONG).show();
           mProgressDialog.dismiss();
       }
       
       @Override
       protected void onPostExecute(Bitmap result) {
           mProgressDialog.dismiss();
           // UpdateGriddata is posted to the activity's UI thread, where it rebuilds the adapter
           // from the arrays the worker filled.
           getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
		            UpdateGriddata();               	
               }
           });    

       }        
   }            
    
    /**
     * Relative endpoint paths; GetitemsAvailability prefixes them with the stored base path.
     */
    private static String url_get_non_cacheitem_details = "client/get_all_non_cacheitems.php";
    private static String url_getitem_availability = "client/get_all_items_catsubcat.php";
    // Products JSONArray
	public static final String TAG_SUCCESS = "success";
	public static final String TAG_NO_OF_ITEMS = "itemsarray";
	public static final String TAG_ITEM_ID = "itemid";
	public static final String TAG_ITEM_NAME = "itemname";	            
	public static final String TAG_VERSION_NO = "versno";
	public static final String TAG_RETAIL_VAL = "unit_val";
	public static final String TAG_UNIT_STR = "unit_str";	
	public static final String TAG_AVAIL = "avail";
	public static final String TAG_PRICE = "price";
	public static final String TAG_OLD_PRICE = "oldprice";
	public static final String TAG_IMAGE_COUNT = "img_count";
	public static final String TAG_PACKED = "packed";
	public static final String TAG_RATING = "rating";
	public static final String TAG_VOTE_COUNT = "vote_cnt";
	public static final String TAG_PRODUCT_DETAIL = "prd_detail";
	public static final String TAG_CONTACT = "contact";
	public static final String TAG_WEIGHT_TYPE = "weight_type";
	public static final String TAG_CUSTOM = "custom";
    
	/**
	 * Keys inside an item's cakearray entry, read only for items whose custom value is "cake".
	 */
	public static final String TAG_CAKE_ARRAY = "cakearray";
    public static final String TAG_ISEGG = "isegg";
    public static final String TAG_ISFLAVOUR = "isflavour";
    public static final String TAG_MIN_WEIGHT = "minweight";
    public static final String TAG_FLAVOURS = "flavours";
    public static final String TAG_EGGLESS_PRICE = "egglessprice";
    public static final String TAG_DESIGN_PRICE = "designprice";
}
