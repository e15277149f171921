/*
 * Startup screen that decides whether to open the main screen directly, find the device location
 * first, or start Installationservice to sync data. The choice depends on login state, network and
 * what the local database already holds. On first launch it requests permissions and upgrades the
 * local schema. It may then poll location on a Timer, reverse-geocode the fix in a background task
 * and ask the server whether shops exist at that postal code. Every path ends in
 * proceedAfterPermission, whose service reports back through numeric codes in onReceiveResult.
 * Shared state lives in static fields of MarketStringImageList.
 */
package com.bravalia.selanthi73;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.ImageCache;
import com.bravalia.selanthi73.tblschema.ShopCache;
import com.bravalia.selanthi73.tblschema.TBLVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing DownloadResultReceiver.Receiver lets mReceiver, which is sent to
 * Installationservice as an extra, deliver the service's result codes to onReceiveResult.
 */
public class Downloadversion extends Activity implements
        DownloadResultReceiver.Receiver {
	
	JSONParser jParser = new JSONParser();
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult; any other code
	 * there only shows a toast.
	 */
	private static final int INITIAL_REQUEST=1337;
	private static final int LOCATION_REQUEST=INITIAL_REQUEST+3;
	/**
	 * hasPermission checks these entries by fixed index 0 to 6, so adding, removing or reordering
	 * entries means updating that check too.
	 */
	private static final String[] INITIAL_PERMS={
	   Manifest.permission.INTERNET,
	   Manifest.permission.ACCESS_NETWORK_STATE,
	   Manifest.permission.WRITE_EXTERNAL_STORAGE,
	   Manifest.permission.WAKE_LOCK,
	   Manifest.permission.CALL_PHONE,
	   Manifest.permission.ACCESS_FINE_LOCATION,
	   Manifest.permission.ACCESS_COARSE_LOCATION
	};
	String[] ItemStringres;
	JSONParser jParserpost = new JSONParser();
	JSONArray products = null;
	private Handler progressBarHandler =  new Handler();
	private int progressBarStatus = 0;
	StringBuilder builder;
	private final static String TAG_SUCCESS = "success";
	private static final String TAG_SHOP_FOUND="found";
	DBinterface db;
	String appURI="http://downloads.example/appimage/app.apk";
	private DownloadManager downloadManager;
	public ImageLoader imageLoader=null;
	private long downloadReference;
	ImageView imageView;
	ProgressDialog mProgressDialog;
	ProgressDialog myPd_ring;
	/**
	 * Relative path; IsShopsAvailableInthisArea prefixes it with db.getImgPath().
	 */
	private static String url_is_shop_avail_in_cur_location = "client/is_shop_available.php";
	TextView textwelcome;
	TextView textshopname;
	int locationupdated=0;
	Double latitude = 0.0, longitude = 0.0;
	AppLocationService appLocationService;
	private LocationManager locationManager;
	boolean isalready_granted=false;
	private String provider;
    private MyLocationListener mylistener;
    ProgressDialog mprogress_location;
    
    private Criteria criteria;
	int height;
	/**
	 * Sent to Installationservice as the "url" extra and passed to GetCurrentAddressAsync.execute.
	 */
	String url="http://203.0.113.10/test/boost_500g_jar_t.jpg";
	String address;
	/**
	 * Non-null only while location polling is running; stopTimertask and onBackPressed rely on
	 * that.
	 */
	Timer timer;
    TimerTask timerTask;
    final Handler handler = new Handler();
    /**
     * Written on the background thread by IsShopsAvailableInthisArea and read later in
     * onPostExecute; it is only ever set to true.
     */
    boolean shopavail=false;
    /**
     * Postal code parsed from the geocoder result; it stays 0 when none was parsed.
     */
    int locatedpincode=0;
    String applink;
    String dbresultset;
    ArrayList<String> aListitemid;
    /**
     * Set when downloadReceiver is registered, so onDestroy unregisters it only if registration
     * happened.
     */
    boolean service_started=false;
    /**
     * Number of polling ticks so far; getCurrentLocation resets it to 0 before each run.
     */
    int timercount=0;
    
    /**
     * Listens for DownloadManager completion broadcasts once proceedAfterPermission registers it.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			//check if the broadcast message is for our enqueued download
			long referenceId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			// A broadcast opens the package installer only if it is for downloadReference and
			// isDownloadSuccessful confirms success. A missing extra yields -1, and any other
			// broadcast is ignored.
			if (downloadReference == referenceId && downloadManager != null
					&& isDownloadSuccessful(downloadReference)) {
				Intent ins = new Intent(Intent.ACTION_VIEW);
				ins.setDataAndType(
						downloadManager.getUriForDownloadedFile(downloadReference),
						"application/vnd.android.package-archive");
				ins.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myPd_ring.dismiss();
				startActivity(ins);
				// The activity closes once the installer has been started.
				finish();
			}
		}	
	};

	private DownloadResultReceiver mReceiver;

	/**
	 * Looks up the single row for this id. It returns false when the cursor is null or has no row,
	 * and true only when the status column equals STATUS_SUCCESSFUL. The finally block closes the
	 * cursor on every return path.
	 */
	private boolean isDownloadSuccessful(long id) {
		Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
		if (cursor == null)
			return false;
		try {
			return cursor.moveToFirst()
					&& cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
		} finally {
			cursor.close();
		}
	}
    

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.othershopdownload);

		textwelcome = findViewById(R.id.welcome);
		textshopname = findViewById(R.id.shopname);

		textwelcome.setText("Connecting...");
		textshopname.setText("");
		
		// Permission requests and the GPS settings prompt happen only before login, when
		// isloginDone is 0.
		if(MarketStringImageList.isloginDone==0)
		{
			if (!canAccessLocation()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On API 23 and above the flow continues asynchronously in
					// onRequestPermissionsResult rather than in the rest of onCreate.
					PermissionCompat.requestPermissions(this, INITIAL_PERMS, INITIAL_REQUEST);
				}	
			}
			else
			{
				isalready_granted=true;
				// appLocationService exists only when every permission was already granted;
				// otherwise the polling tick finds it null and falls back to 0,0.
				appLocationService = new AppLocationService(this);
			}

			// Below API 23, if the GPS provider is off, the location settings screen opens; this
			// activity keeps running without waiting for the user.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				// This is the only place locationManager is assigned; getLastKnownLocation and the
				// removeUpdates call in onReceiveResult use it.
				locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				boolean enabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if(!enabled)
				{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			}
		
		}
		
		db = new DBinterface(getApplicationContext());
		
		// The schema upgrade runs before any of the version or config queries below.
		AddNewFieldsIfExists();
		
		builder = new StringBuilder();
		aListitemid=new ArrayList<String>();
		mReceiver = new DownloadResultReceiver(new Handler());
        height = getResources().getDisplayMetrics().heightPixels;
		mReceiver.setReceiver(this);
		imageLoader = new ImageLoader(this);
		imageView=findViewById(R.id.shop_logo);
		textwelcome.setText("Connecting...");
		textshopname.setText(MarketStringImageList.diamond_shop_name);
		
		// When permissions were not yet granted and the user is not logged in, nothing more
		// happens here; onRequestPermissionsResult resumes the flow.
		if(isalready_granted)
		{
			if(MarketStringImageList.isloginDone==0)
			{
				if(MarketStringImageList.apptype==0)
				{
					// The location progress dialog is later dismissed by stopTimertask, or just
					// before geocoding when cached coordinates are reused.
					if (mprogress_location==null) {
						mprogress_location = MarketStringImageList.createProgressDialog(this);
						mprogress_location.show();
					}
					else
						mprogress_location.show();
				}

                // Offline with stored data: offline billing opens MainActivity with the stored
                // delivery id, otherwise the no-network alert shows. Offline with no stored data
                // shows the install-needs-internet alert.
                if(!MarketStringImageList.isConnectedTointernet(this))
                {
					if(db.getCountfromVersionTable()>0)
					{
						if(MarketStringImageList.offlineBilling)
						{
	
							Intent i = new Intent(getApplicationContext(), MainActivity.class);
							MarketStringImageList.ispurchaseonline=true;
							MarketStringImageList.shopLayout=2;
							MarketStringImageList.deliveryid=db.getDeliveryId();
							MarketStringImageList.default_deliveryid=MarketStringImageList.deliveryid;
	                        // MonitorService is started only while background_sync_init is 0.
	                        if(MarketStringImageList.background_sync_init==0)
	                        {
								Intent ser = new Intent(this, MonitorService.class);
								startService(ser);
	                        }
							startActivity(i);
							finish();
						}
						else
						{
							AlertPurchaseoffline();
						}
					}
                	else
						AlertTocompletInstal();
                }
                else if(MarketStringImageList.offlineBilling && db.getCountfromVersionTable()>0)
				{
					int db_version=db.getNewVersionNumber();
					int table_version = db.getDbTableVersion("dbschema").GetVersionNo();
					db.getConfigdata();
					if(db_version!=0 && table_version>=db_version)
					{
						Intent i = new Intent(getApplicationContext(), MainActivity.class);
						MarketStringImageList.ispurchaseonline=true;
						MarketStringImageList.shopLayout=2;
						MarketStringImageList.deliveryid=db.getDeliveryId();
						MarketStringImageList.default_deliveryid=MarketStringImageList.deliveryid;
						if(MarketStringImageList.background_sync_init==0)
                        {
							Intent ser = new Intent(this, MonitorService.class);
							startService(ser);
                        }
						startActivity(i);
						finish();
					}
					else
						proceedAfterPermission();
				}
                else
                {
                	// Only apptype 0 resolves a location first; any other app type goes straight
                	// to the sync.
                	if(MarketStringImageList.apptype==0)
                	{
	                	if (MarketStringImageList.time_cache_expiry!=null)
						{
							Calendar c = Calendar.getInstance();
				            Date current_datetime = c.getTime();
							// compareTo >= 0 means the expiry is now or later. That expiry is set
							// one minute ahead by GetCurrentAddressAsync, so a relaunch within
							// that minute reuses the stored coordinates instead of polling again.
							if (MarketStringImageList.time_cache_expiry.compareTo(current_datetime) >= 0) 
							{
								mprogress_location.dismiss();
								new GetCurrentAddressAsync()
								.execute(url);
							}
							else
							{
								// Zeroing the coordinates makes the polling loop's
								// positive-coordinate test pass only on a fresh fix.
								MarketStringImageList.longitude= 0.0;
								MarketStringImageList.latitude= 0.0;
								getCurrentLocation();						
							}
						}
						else
						{
							MarketStringImageList.longitude= 0.0;
							MarketStringImageList.latitude= 0.0;
							getCurrentLocation();
						}
                	}
                	else
						proceedAfterPermission();
                }
			}
			else
			{
				proceedAfterPermission();
			}
		}
		else if(MarketStringImageList.isloginDone==1)
		{
			proceedAfterPermission();
		}
		
	}
	
	/**
	 * Compares the installed versionCode with the stored "dbschema" version row. If the row is
	 * older, it adds fields and records the new version. If the row is missing, it stores the
	 * current versionCode, so a first install runs no migrations.
	 */
	private void AddNewFieldsIfExists()
	{
		int curVersion=0;
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		curVersion = pInfo.versionCode;
		// The constructor values are replaced by the three setters before the object is stored.
		TBLVersion tblVersion=new TBLVersion(1,"sample_tbl","initialize");
		tblVersion.SetVersionNo(curVersion);
		tblVersion.SetTableName("dbschema");
		tblVersion.SetUpdateDesc("to upgrade");
		if(db.IsDbSchemaVersionExists("dbschema"))
		{
			int dbVersionNo=db.getDbTableVersion("dbschema").GetVersionNo();
			if(dbVersionNo<curVersion)
			{
				AddNewFieldsForthisVersion(dbVersionNo, curVersion);
				db.updateDbVERSION_No(curVersion, "dbschema");				
			}
		}
		else
		{
			//table not created which will happen while installing for very first time 
			db.createDbVERSION(tblVersion);	
		}	
	}
	
	/**
	 * The thresholds are cumulative. A stored version of 15 runs both steps, 17 runs only
	 * createNewVersionField, and 18 or higher runs neither.
	 */
	public void AddNewFieldsForthisVersion(int dbVersionNo,int curVersion)
	{
		if(dbVersionNo<16)
		{
			db.createCustomField();
		}
		if (dbVersionNo<18)
		{
			db.createNewVersionField();
		}
	}
	
	/**
	 * The first tick comes after 3 s and later ticks every 18 s. With the three-tick cap, polling
	 * gives up after at most 3000 + 2 × 18000 = 39000 ms.
	 */
	private void getCurrentLocation()
    {
		timer=new Timer();
		timercount=0;
		initializeTimerTask();
        timer.schedule(timerTask,3000, 18000);
	}
	
	/**
	 * This acts only while timer is non-null, so later calls from onDestroy or onBackPressed do
	 * nothing once polling has stopped.
	 */
	public void stopTimertask() {
  		if(timer!=null)
  		{
  			mprogress_location.dismiss();
  			timer.cancel();
  			timer = null;
  		}
  	}
  	
  	public void initializeTimerTask() {
          timerTask = new TimerTask() {
      	public void run() {
              // TimerTask.run executes on the Timer's thread; posting to handler moves the work
              // onto the UI thread, where dialogs are shown and AsyncTask.execute is called.
              handler.post(new Runnable() {
                  public void run() {
                  	timercount++;
                  	Location gpsLocation;
                  	// The GPS fix is tried first, then the network fix; with neither, the
                  	// coordinates become 0,0.
                  	if(appLocationService!=null)
                  		gpsLocation = appLocationService
                  		.getLocation(LocationManager.GPS_PROVIDER);
                  	else
                  		gpsLocation = null;
                  	double latitude;
                  	double longitude;
                  		if (gpsLocation != null) {
                  			latitude = gpsLocation.getLatitude();
                  			longitude = gpsLocation.getLongitude();
                  		} 
                  		else
                  		{
                  			Location nwLocation;
                  			if(appLocationService!=null)
                  				nwLocation =  appLocationService.getLocation(LocationManager.NETWORK_PROVIDER);
                  			else
                  				nwLocation=null;
                  					if (nwLocation != null) {
                  						latitude = nwLocation.getLatitude();
                  						longitude = nwLocation.getLongitude();
                  					} else {
                  						latitude=0.0;
                  						longitude=0.0;
                  					}
                  				}
                  				if(MarketStringImageList.longitude != longitude || MarketStringImageList.latitude!= latitude)
                  				{
                  					MarketStringImageList.longitude= longitude;
                  					MarketStringImageList.latitude= latitude;
                  				}
                  			
                  			// Polling ends on the third tick or as soon as either stored
                  			// coordinate is positive. For example, a fix of 12.9, 77.6 on the
                  			// first tick stops the timer and starts geocoding.
                  			if(timercount>=3 || MarketStringImageList.latitude>0 || MarketStringImageList.longitude>0)
                  			{
                  				stopTimertask();
                  				if(MarketStringImageList.latitude>0 || MarketStringImageList.longitude>0)
                  					new GetCurrentAddressAsync()
                  					.execute(url);
                  				else
                  				{
                  					// Without a usable fix the sync continues with no located
                  					// pincode.
                  					MarketStringImageList.currentLocatedPincode=0;
                  					proceedAfterPermission();
                  				}
                  				timer=null;
                  			}
                  	
                  }
              });
          }
      };
	}
	
	/**
	 * Performs a blocking HTTP GET and so is called only from doInBackground. It sends
	 * locatedpincode as "location". shopavail becomes true only when both "success" and "found"
	 * equal 1. A null reply or any exception, such as a missing key, leaves shopavail unchanged.
	 */
	public void IsShopsAvailableInthisArea() {
    	
		String shop_url=db.getImgPath()+url_is_shop_avail_in_cur_location;
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
      	params.add(new BasicNameValuePair("location", Integer.toString(locatedpincode)));
    	
      	try {
				JSONObject json = jParser.makeHttpRequest(shop_url,
						"GET", params);

				if(json!= null)
					if(json.getInt(TAG_SUCCESS)==1)
					{
						
						if(json.getInt(TAG_SHOP_FOUND)==1)
						{
							shopavail = true;
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

    void GetCurrentAddress()
	{
	    List<Address> addresses = null;
	    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
	
	    try 
	    {
	        addresses = geocoder.getFromLocation(
	            MarketStringImageList.latitude, 
	            MarketStringImageList.longitude, 
	            1);

		    if(addresses != null)
		    {
			    // An empty result list throws here; that exception is not caught in this method
			    // but by the catch in doInBackground.
			    address = addresses.get(0).getAddressLine(0);
			    for(int x = 1;x<=addresses.get(0).getMaxAddressLineIndex();x++)
			    	address += addresses.get(0).getAddressLine(x);
			    // A null or non-numeric postal code throws NumberFormatException, a subclass of
			    // IllegalArgumentException. It is swallowed below and leaves locatedpincode at its
			    // previous value.
			    locatedpincode =Integer.parseInt(addresses.get(0).getPostalCode());
		    }
	    } 
	    catch (IOException ignored)
	    {
	    }
        catch (IllegalArgumentException illegalArgumentException)
	    {
	    }
	    
    }
    
    /**
     * OK keeps the located pincode as currentLocatedPincode and Cancel clears it to 0; both
     * continue to proceedAfterPermission. setCancelable(false) forces the user to press one of the
     * two buttons.
     */
    public void AlertNewShopsFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle(MarketStringImageList.diamond_shop_name);
        builder.setMessage("Show shops from Current Location \n \n "+address);
    
     
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id)
            {
            	MarketStringImageList.currentLocatedPincode=locatedpincode;
            	dialog.cancel();
            	proceedAfterPermission();
            }
        });
     
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	MarketStringImageList.currentLocatedPincode=0;
            	dialog.cancel();
            	proceedAfterPermission();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Offline, this shows one of the two network alerts. Online with no stored mobile number, it
     * opens RegisterCustomer. Otherwise it registers downloadReceiver and starts
     * Installationservice, whose results arrive in onReceiveResult.
     */
    private void proceedAfterPermission(){

		textwelcome.setText("Connecting...");
		if(!MarketStringImageList.isConnectedTointernet(this))
        {
			if(db.getCountfromVersionTable()>0)
				AlertPurchaseoffline();
			else
				AlertTocompletInstal();
        }
        else
       	{
        		String mobile=db.getMobNumber();
        		MarketStringImageList.ispurchaseonline=true;
        		if(mobile!=null)
        		{	            		
					IntentFilter downloadCompleteIntentFilter =new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
					PermissionCompat.registerReceiver(this, downloadReceiver, downloadCompleteIntentFilter, Context.RECEIVER_EXPORTED);
        			Intent intent = new Intent(Intent.ACTION_SYNC,null,getApplicationContext(),Installationservice.class);
        			intent.putExtra("url", url);
        			intent.putExtra("receiver", mReceiver);
        			intent.putExtra("requestId", 101);
        			// service_started is set together with the registration above, so onDestroy
        			// unregisters the receiver exactly once.
        			MarketStringImageList.installation_service_inprogress=true;
        			service_started=true;
        			startService(intent);
	            }
	            else
	            {
	            	Intent intent = new Intent(getApplicationContext(), RegisterCustomer.class);
					startActivity(intent);
					finish();
	            }
        	
        } 
    }

	private boolean canAccessLocation() {
		return hasPermission();
	}
	
    /**
     * All seven permissions must be granted. Below API 23 it returns true, since permissions there
     * are granted at install time.
     */
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          return(PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[0])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[1])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[2])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[3])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[4])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[5])&& PackageManager.PERMISSION_GRANTED==PermissionCompat.checkPermission(this,INITIAL_PERMS[6]));
        }
		return true;
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
	    case (LOCATION_REQUEST) :
	        break;
	    }
	}

	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
		// Whatever the grant results, the INITIAL_REQUEST path continues to
		// proceedAfterPermission; location polling is not started from here.
		if (requestCode == INITIAL_REQUEST) {
			
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                	break;
                }
            }
        
	        proceedAfterPermission();
	    }
		else
		{
			Toast.makeText(getBaseContext(),"Unable to get Permission",Toast.LENGTH_LONG).show();
		}
	 }
	
    /**
     * Walks the enabled providers and keeps the fix with the smallest accuracy radius; a 10 m fix
     * replaces a 30 m one. Any exception, including locationManager being null on API 23 and
     * above, returns the best fix found so far, possibly null.
     */
    private Location getLastKnownLocation() {
        Location bestLocation = null;
        try
        {
	        List<String> providers = locationManager.getProviders(true);
	        for (String provider : providers) {
	            Location l;
	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            	if (PermissionCompat.checkPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
	                	l = locationManager.getLastKnownLocation(provider);
		            else
		            	l = null; 
				} else {
					l = locationManager.getLastKnownLocation(provider);
				}
	            
	            if(l==null)
	            	continue;
	            // keep the most accurate location seen so far
	            if ( bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy() ) {
	                bestLocation = l;
	            }
	        }
        }
        catch(Exception e)
        {
        	
        }
        return bestLocation;
    }

	/**
	 * When its timer fires, cancels the given task with interruption allowed.
	 */
	class TaskKiller extends TimerTask {
	    private AsyncTask<?, ?, ?> mTask;
	
	    public TaskKiller(AsyncTask<?, ?, ?> task)
	    {
	        mTask = task;
	    }   
	
	    @Override
	    public void run()
	    {
	        mTask.cancel(true);
	    }
	}
	
	/**
	 * The Bitmap result is always null; onPostExecute uses only shopavail.
	 */
	private class GetCurrentAddressAsync extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
	        
			Timer timer = new Timer();
	        // Watchdog: if the work is still running after 15 s, cancel(true) routes completion to
	        // onCancelled instead of onPostExecute.
	        timer.schedule(new TaskKiller(this), 15000); // auto kill after 15sec  
			try {
				GetCurrentAddress();	
				
				// The server is queried only when stored data exists and the located pincode is
				// positive and differs from the stored customer pincode. For example, stored
				// 560001 and located 560034 trigger the query. A matching or 0 pincode leaves
				// shopavail false.
				if(db.getCountfromVersionTable()>0)
				{
					String cur_data_pincode= db.getCustPincode();
					int currentDbPincode=Integer.parseInt(cur_data_pincode);
					if(locatedpincode!=currentDbPincode && locatedpincode>0)
					{
						Calendar calendar = Calendar.getInstance();
			            calendar.add(Calendar.MINUTE, 1);
			            
			            MarketStringImageList.time_cache_expiry=calendar.getTime();
			            
						IsShopsAvailableInthisArea();
					}
				}
            	

			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the work finished first, the watchdog is cancelled before it can fire.
			timer.cancel();
	        return null;

		}

		/**
		 * A timeout clears the located pincode and still continues the sync.
		 */
		@Override
		protected void onCancelled()
		{
			Toast.makeText(Downloadversion.this, "Network problem, please try again", Toast.LENGTH_LONG).show();
			MarketStringImageList.currentLocatedPincode=0;
			proceedAfterPermission();
		}		
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				public void run() {

					if(shopavail)
					{
						AlertNewShopsFound();
					}
					else
					{
						MarketStringImageList.currentLocatedPincode=0;
						proceedAfterPermission();
					}
				}
			});
			
		}
	}
	
	/**
	 * Copies a new fix into the shared coordinates only when it differs from the stored one.
	 */
	private class MyLocationListener implements LocationListener
    {

         @Override
         public void onLocationChanged(Location location) 
         {
        	 if(MarketStringImageList.longitude != location.getLongitude() || MarketStringImageList.latitude!= location.getLatitude())
        	 {
        		 MarketStringImageList.longitude= location.getLongitude();
        		 MarketStringImageList.latitude= location.getLatitude();
        	 }
        }

         @Override
         public void onProviderDisabled(String provider)
         {
         }

         @Override
         public void onProviderEnabled(String provider)
         {
         }

         @Override
         public void onStatusChanged(String provider, int status, Bundle extras)
         {

         }

     }
	
	/**
	 * Dispatches Installationservice result codes. Code 0 opens a spinner and 1 switches to a 0 to
	 * 100 bar. Codes 6 to 80 and 100 carry a progress percentage as text in EXTRA_TEXT. Code 100
	 * also finishes the flow, and the remaining codes show alerts or shop branding.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		switch (resultCode) {
		case 0:
	        myPd_ring=ProgressDialog.show(this, null, "Please wait...", true);
	        myPd_ring.getWindow().setGravity(Gravity.CENTER);
	        myPd_ring.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        WindowManager.LayoutParams lp = myPd_ring.getWindow().getAttributes();
	        // Offsets the dialog by a quarter of the screen height; on a 1920 px screen y becomes
	        // 480.
	        lp.y = height/4;
	        myPd_ring.getWindow().setAttributes(lp);
	        myPd_ring.setIndeterminate(false);
	        myPd_ring.setCancelable(false);

			break;
		case 1:
			// This dismisses the spinner created by code 0, so code 1 must arrive after 0.
			myPd_ring.dismiss();
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("sync inprogress.....");

			mProgressDialog.getWindow().setGravity(Gravity.CENTER);
			mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams lpapp = mProgressDialog.getWindow().getAttributes();
			lpapp.y = height/4;
			mProgressDialog.getWindow().setAttributes(lpapp);
			
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			break;
		case 2:
			
			mProgressDialog.dismiss();

			AlertTocompletedownloadUpdate();
			break;
			
        case 6:
        case 10:
        case 20:
        case 50:
        case 80:
        	// progress update
        	Updateprogressbar(Integer.parseInt(resultData.getString(Intent.EXTRA_TEXT))); 
				
            break;
		case 100:
			Updateprogressbar(Integer.parseInt(resultData.getString(Intent.EXTRA_TEXT)));	
			mProgressDialog.dismiss();
			MarketStringImageList.installation_service_inprogress=false;
			if(MarketStringImageList.offlineBilling && MarketStringImageList.background_sync_init==0)
			{
				Intent ser = new Intent(this, MonitorService.class);
				startService(ser);
			}
						
			Intent i;
			if(MarketStringImageList.isloginDone==0)
				i = new Intent(getApplicationContext(), Offerpage.class);
			else
				i = new Intent(getApplicationContext(), MainActivity.class);
				
			MarketStringImageList.ispurchaseonline=true;
			

			// Evicts the entry chosen by getShopCacheToDelete, along with its image rows and
			// cached images, until the count is back within max_shop_cache.
			while(db.getCountfromShopCache()> MarketStringImageList.max_shop_cache )
			{
				String shopid_todelete=db.getShopCacheToDelete(); 
				db.deleteShopCache(shopid_todelete);
				db.getCountfromShopCache();
				List<ImageCache> images = db.getAllImageCache(shopid_todelete);
				for (ImageCache cn : images) {
					db.deleteImageCacheImage(cn.GetImageId());
					imageLoader.removeFromCache(cn.GetImagePath());
				}
			}
			// For a new shop, one entry is evicted first when the cache is full, so the count
			// stays at the maximum after the insert; with a maximum of 5, a count of 5 drops to 4
			// and goes back to 5. The new entry starts with access count "0".
			if(!db.IsShopExists(MarketStringImageList.deliveryid))
			{
				if(db.getCountfromShopCache()>=MarketStringImageList.max_shop_cache)
	    		{
	    			String shopid_todelete=db.getShopCacheToDelete(); 
	    			db.deleteShopCache(shopid_todelete);
	    			db.getCountfromShopCache();
	    			List<ImageCache> images = db.getAllImageCache(shopid_todelete);
					for (ImageCache cn : images) {
						db.deleteImageCacheImage(cn.GetImageId());
						imageLoader.removeFromCache(cn.GetImagePath());
					}
	    		}
			
				
				
				ShopCache shopcache=new ShopCache("1",Integer.toString(MarketStringImageList.deliveryid),"0");
	    		db.createShopCache(shopcache);
			}
			else
			{
				ShopCache shopcache=db.getShopCacheDetail(Integer.toString(MarketStringImageList.deliveryid));
				// The access count is stored as text, so it is parsed, incremented and written
				// back; "3" becomes "4".
				String accesscount=Integer.toString(Integer.parseInt(shopcache.GetAccessCount())+1);
				shopcache.SetAccessCount(accesscount);
				db.updateShopCache(shopcache,Integer.toString(MarketStringImageList.deliveryid));
			}
			
        	
			if(mylistener!=null)
			{
				locationManager.removeUpdates(mylistener);
			}
			
			mylistener=null;
			
			startActivity(i);
			finish();
			break;
		case 12:
			resultData.getString(Intent.EXTRA_TEXT);
			break;
		case 3:
			myPd_ring.dismiss();
			AlertPurchaseoffline();
			break;
		case 5:
			// The logo URL is the configured resource path plus shops_images/<deliveryid>.png;
			// R.drawable.logo is passed to DisplayImage alongside it.
			String imgpathlogo=db.getConfigdata().GetResourcePath()+"shops_images/"+Integer.toString(MarketStringImageList.deliveryid)+".png";
			textwelcome.setText("Welcome To");
			textshopname.setText(MarketStringImageList.shopname);
			if(imageLoader!=null)
			{
				MarketStringImageList.aListImagelist.add(imgpathlogo);
				imageLoader.DisplayImage(imgpathlogo, imageView,500,R.drawable.logo);
			}
			break;
		case 4:
			myPd_ring.dismiss();
			AlertAccountNotactive();
			break;
		case 200:
			// applink holds the literal "empty" when there is no link to open; AlertSoftwareUpdate
			// checks for that value.
			applink = resultData.getString(Intent.EXTRA_TEXT);
			mProgressDialog.dismiss();
			
				AlertSoftwareUpdate();	
			break;
		default:
            break;
		
		}
	    
	}
	
	/**
	 * Releases what this screen acquired: the download receiver if registered, GPS use, the
	 * polling timer and the location dialog.
	 */
	public void onDestroy()
	{
	    super.onDestroy();
	    if(service_started)
	    {
	    	unregisterReceiver(downloadReceiver);
	    	service_started=false;
	    }
	    
	    if(appLocationService!=null)
	    appLocationService.stopUsingGPS();
	    
	    stopTimertask();
	    if(mprogress_location!=null)
	    	mprogress_location.dismiss();
	}
	
    /**
     * super is not called, so Back only closes the screen while location polling is running.
     */
    public void onBackPressed()
    {
    	if(timer!=null)
    	{
    		stopTimertask();
    		finish();
    	}
	}
    
	/**
	 * OK clears the login state and default delivery id. If a link exists, it drops and recreates
	 * the tables and opens the link in a browser. The screen closes either way. Remind Later opens
	 * Offerpage.
	 */
	public void AlertSoftwareUpdate()
	{
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		 
	    builder.setTitle(MarketStringImageList.diamond_shop_name);
	    builder.setMessage("There is newer version of this application "
	    		+ "available, click OK to upgrade now?");
	 
	 
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 
	        public void onClick(DialogInterface dialog, int which) {
	 
					MarketStringImageList.isloginDone=0;
					MarketStringImageList.default_deliveryid=0;
	                Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                if(!applink.equals("empty"))
	                {
	                	db.dropAndCreatetable();
	                	intent.setData(Uri.parse(applink));
	                	startActivity(intent);
	                }
	                dialog.cancel();
	                finish();
	        }
	    });
	 
	    builder.setNegativeButton("Remind Later", new DialogInterface.OnClickListener() {
	 
	        public void onClick(DialogInterface dialog,
	                int which) {
	    	  	
	    	  	Intent i = new Intent(getApplicationContext(), Offerpage.class);
	    	  	MarketStringImageList.ispurchaseonline=true;
				startActivity(i);
				
	        	dialog.cancel();
	            finish();
	         }
	    }); 	
	    builder.show();
	}
	
	public void AlertAccountNotactive() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle(MarketStringImageList.diamond_shop_name);
        builder.setMessage("Your account suspended temporarily");
        builder.setIcon(R.drawable.internet);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	finish();
            }
        });
        builder.show();
    }
	
	public void AlertPurchaseoffline() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle("No network connection");
        builder.setMessage("Please check and try again");
        builder.setIcon(R.drawable.internet);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	finish();
            }
        });
        builder.show();
    }
	
   public void AlertTocompletInstal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle("To complete Installation");
        builder.setMessage("Please connect to internet");
        builder.setIcon(R.drawable.internet);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	finish();
            }
        });
        builder.show();
    }
	
	public void AlertTocompletedownloadUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle("Product details not downloaded");
        builder.setMessage("Please check the internet setting");
        builder.setIcon(R.drawable.internet);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            	finish();
            }
        });
        builder.show();
    }
	
	/**
	 * The value is stored in a field before posting, so a queued runnable shows whatever value is
	 * latest when it runs, not the one it was posted with.
	 */
	public void Updateprogressbar(final int value)
	{
		progressBarStatus=value;
		progressBarHandler.post(new Runnable() {
	          public void run() {
	              mProgressDialog.setProgress(progressBarStatus);
	          }
	       });
	}
    
}
