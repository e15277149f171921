/*
 * Static fields live as long as the process; one component writes them and others read them.
 * Installationservice sets deliveryid, shopname and sessionid, and MonitorService sets
 * background_sync_init. installation_service_inprogress keeps a second sync from starting. Nothing
 * here is persisted, so the values return to these initial ones when the process restarts.
 */
package com.bravalia.selanthi73;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Date;

/**
 * App-wide state shared by the screens and the services, and a few small helpers.
 */
public class MarketStringImageList {

    // 2 selects the two-column layouts
    public static int shopLayout = 1;
    public static int ctg_select = 0;
    public static int subctg_select = 0;
    // an item whose availability is at or below this value is out of stock
    public static int nostockvalue = 0;

    // built-in subcategory names of each category, by category index
    public static int[] subcategoryStrResID = {R.array.subcat_grocery, R.array.subcat_fruits,
            R.array.subcat_bakery, R.array.subcat_services};
    // the category names, one page of MainActivity each
    public static int categoryStrResID = R.array.category_names;

    public static int deliveryid = 0;
    /**
     * Set to the same value as deliveryid by each successful shop sync.
     */
    public static int default_deliveryid = 0;
    public static int sessionid = 0;
    public static int isloginDone = 0;
    public static int apptype = 1;
    public static int background_sync_init = 0;
    /**
     * 0 means no located pincode, and Installationservice then falls back to the stored one.
     */
    public static int currentLocatedPincode = 0;
    public static int max_shop_cache = 3;
    public static int purchaseid = 0;

    public static boolean ispurchaseonline = false;
    public static boolean offlineBilling = false;
    /**
     * Set true by MonitorService before it starts a sync, and cleared by Installationservice when
     * the intent ends.
     */
    public static boolean installation_service_inprogress = false;

    public static String shopname = "";
    public static String diamond_shop_name = "Market";

    // every picture address shown so far
    public static ArrayList<String> aListImagelist = new ArrayList<String>();

    public static Date time_cache_expiry = null;
    public static double latitude = 0.0;
    public static double longitude = 0.0;

    // The built-in picture of an item of the built-in lists: one plain picture for every place.
    public static int GetImageResourceID(int category, int subcategoryPosition, int itemPosition) {
        // All three arguments are ignored.
        return R.drawable.stub;
    }

    public static boolean isConnectedTointernet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the answer is "not connected".
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Without an active network, the info is null and the result is false.
        return info != null && info.isConnected();
    }

    // The dialog shown while the customer is located; the caller shows and dismisses it.
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Locating you...");
        dialog.setIndeterminate(true);
        // Not cancelable, so the back key cannot dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
