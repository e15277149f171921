/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and acts only on
 * ACTION_SYNC. Sync fetches the shop detail for the customer id and pincode, then stores the shop
 * config in the database and in the shared static fields. Unless a newer app version exists, it
 * then fetches the catalogue, rebuilds categories, subcategories and items, downloads every item
 * picture and records table versions, sending result codes along the way. An exception out of Sync
 * becomes code 2 or 3, and the in-progress flag is cleared in every case.
 */
package com.bravalia.selanthi73;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bravalia.selanthi73.dbinterface.DBinterface;
import com.bravalia.selanthi73.tblschema.Grocery;
import com.bravalia.selanthi73.tblschema.Subcategory;
import com.bravalia.selanthi73.tblschema.TBLVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the shop of the customer's pincode into the database and reports the result codes
 * that Downloadversion.onReceiveResult handles. The "url" extra is never read.
 */
public class Installationservice extends IntentService {

    private static final String url_shop_detail = "client/get_shop_detail.php";
    private static final String url_shop_catalogue = "client/get_shop_catalogue.php";
    private static final String TAG_SUCCESS = "success";

    JSONParser jParser = new JSONParser();
    DBinterface db;
    ResultReceiver receiver;
    /**
     * Set once code 1 has been sent, and decides which failure code an exception maps to.
     */
    boolean progressStarted = false;

    public Installationservice() {
        super(Installationservice.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
                // Without a receiver extra this stays null and send does nothing, so the sync
                // still runs silently, as for the intent MonitorService starts.
                receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
                // Reset per intent because one service instance handles several intents in turn.
                progressStarted = false;
                db = new DBinterface(getApplicationContext());
                try {
                    Sync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // a broken reply: before the progress dialog it counts as unreachable
                    send(progressStarted ? 2 : 3, null);
                }
            }
        } finally {
            // Cleared even for other actions and for exceptions, so MonitorService's guard can
            // start a later sync.
            MarketStringImageList.installation_service_inprogress = false;
        }
    }

    private void Sync() throws Exception {
        // Code 0 goes out before any network work.
        send(0, null);

        int installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        String custid = db.getCustid();
        // A located pincode, meaning one greater than zero, wins over the stored one.
        String pincode = MarketStringImageList.currentLocatedPincode > 0
                ? Integer.toString(MarketStringImageList.currentLocatedPincode) : db.getCustPincode();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("custid", custid));
        params.add(new BasicNameValuePair("pincode", pincode));
        params.add(new BasicNameValuePair("version", Integer.toString(installedVersion)));
        JSONObject shop = jParser.makeHttpRequest(db.getImgPath() + url_shop_detail, "GET", params);
        // A null reply means the request or the JSON parse failed; code 3 is sent while no
        // progress has been shown.
        if (shop == null) {
            send(3, null);
            return;
        }
        // A missing "success" key throws, and onHandleIntent maps the exception to code 3. A 0
        // sends code 1 and then code 2 with the server's message.
        if (shop.getInt(TAG_SUCCESS) == 0) {
            progressStarted = true;
            send(1, null);
            send(2, shop.optString("message"));
            return;
        }
        // A missing "active" counts as active; only an explicit 0 stops with code 4.
        if (shop.optInt("active", 1) == 0) {
            send(4, shop.optString("message"));
            return;
        }

        int deliveryid = shop.getInt("deliveryid");
        String shopname = shop.getString("shopname");
        int sessionid = shop.getInt("sessionid");
        String resourcepath = shop.getString("resourcepath");
        // The config is saved before the version check, so the new paths are stored even when an
        // update is required.
        db.updateShopConfig(deliveryid, shopname, sessionid, shop.getString("imgpath"),
                shop.getString("dbpath"), resourcepath);
        MarketStringImageList.deliveryid = deliveryid;
        MarketStringImageList.default_deliveryid = deliveryid;
        MarketStringImageList.shopname = shopname;
        MarketStringImageList.sessionid = sessionid;
        send(5, null);

        progressStarted = true;
        send(1, null);
        int appversion = shop.getInt("appversion");
        // The server's version is stored whether or not it is newer.
        db.updateNewVersionNumber(appversion);
        // For example, installed 12 and server 13 send code 200 with the link, or "empty" when
        // there is none, and the catalogue is left untouched.
        if (appversion > installedVersion) {
            send(200, shop.optString("applink", "empty"));
            return;
        }

        // From here on, each progress code carries its own number as its text.
        send(6, "6");
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("dlvid", Integer.toString(deliveryid)));
        params.add(new BasicNameValuePair("custid", custid));
        params.add(new BasicNameValuePair("sessionid", Integer.toString(sessionid)));
        JSONObject catalogue = jParser.makeHttpRequest(db.getImgPath() + url_shop_catalogue, "GET", params);
        // A failed or unsuccessful catalogue reply sends code 2, because progress has already
        // started.
        if (catalogue == null || catalogue.getInt(TAG_SUCCESS) == 0) {
            send(2, null);
            return;
        }

        // Cleared only after a successful catalogue reply, so a failed request keeps the old
        // catalogue.
        db.clearCatalogue();
        JSONArray categories = catalogue.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            db.createCategory(c.getInt("ctgid"), c.getString("name"), c.getInt("cached"));
        }
        send(10, "10");

        JSONArray subcategories = catalogue.getJSONArray("subcategories");
        for (int i = 0; i < subcategories.length(); i++) {
            JSONObject s = subcategories.getJSONObject(i);
            db.createSubcategory(new Subcategory(s.getInt("ctgid"), s.getInt("subctgid"),
                    s.getString("name"), s.getInt("registered")));
        }
        send(20, "20");

        JSONArray items = catalogue.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            db.createGrocery(new Grocery(it.getInt("itemid"), it.getInt("ctgid"), it.getInt("subctgid"),
                    it.getString("itemname"), it.getString("unit_val"), it.getString("unit_str"),
                    it.getInt("packed")));
        }
        send(50, "50");

        // Item pictures go to .shopimage under the external cache, each named <itemid>.png.
        File dir = new File(getExternalCacheDir(), ".shopimage");
        dir.mkdirs();
        for (int i = 0; i < items.length(); i++) {
            String itemid = Integer.toString(items.getJSONObject(i).getInt("itemid"));
            // Every picture is downloaded again on each sync. The first failure stops the sync
            // with code 2, and pictures already saved stay.
            if (!ImageLoader.download(resourcepath + "market_images/" + itemid + ".png",
                    new File(dir, itemid + ".png"))) {
                send(2, null);
                return;
            }
        }
        send(80, "80");

        // A missing "tables" array skips the loop and goes straight to code 100.
        JSONArray tables = catalogue.optJSONArray("tables");
        for (int i = 0; tables != null && i < tables.length(); i++) {
            JSONObject t = tables.getJSONObject(i);
            String name = t.getString("name");
            int version = t.getInt("version");
            // An existing version row is updated; otherwise a new row is created with the source
            // "sync".
            if (db.IsDbSchemaVersionExists(name))
                db.updateDbVERSION_No(version, name);
            else
                db.createDbVERSION(new TBLVersion(version, name, "sync"));
        }
        send(100, "100");
    }

    private void send(int resultCode, String text) {
        if (receiver == null)
            return;
        Bundle bundle = new Bundle();
        // The text goes under EXTRA_TEXT, and a null text sends an empty bundle.
        if (text != null)
            bundle.putString(Intent.EXTRA_TEXT, text);
        receiver.send(resultCode, bundle);
    }
}
