/*
 * Manages the app's local SQLite database through SQLiteOpenHelper: onCreate makes every table and
 * seeds a single config row, and the remaining methods read and write one table group each. Every
 * call fetches the helper's readable or writable database and closes its cursor in a finally
 * block, so no cursor outlives its method. config and customer are treated as single-row tables
 * read with LIMIT 1, while most keyed tables are written as upserts with CONFLICT_REPLACE on their
 * primary key. tblversion keeps per-table sync version numbers plus one schema row, and queryInt
 * and queryString turn an absent row into a default.
 */
package com.bravalia.selanthi73.dbinterface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravalia.selanthi73.R;
import com.bravalia.selanthi73.tblschema.CakeConfig;
import com.bravalia.selanthi73.tblschema.Cart;
import com.bravalia.selanthi73.tblschema.Grocery;
import com.bravalia.selanthi73.tblschema.ImageCache;
import com.bravalia.selanthi73.tblschema.OfflineItem;
import com.bravalia.selanthi73.tblschema.Purchaseorder;
import com.bravalia.selanthi73.tblschema.ShopCache;
import com.bravalia.selanthi73.tblschema.ShopConfig;
import com.bravalia.selanthi73.tblschema.Subcategory;
import com.bravalia.selanthi73.tblschema.TBLVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database. The helper version stays 1: schema steps between app versions are
 * applied by Downloadversion.AddNewFieldsForthisVersion (createCustomField, createNewVersionField)
 * and recorded in the "dbschema" row of tblversion, so onUpgrade has nothing to do.
 * A fresh database gets the full schema of app version 18.
 */
public class DBinterface extends SQLiteOpenHelper {

    /**
     * Passed to the helper on open; raising it would make the helper call onUpgrade, which leaves
     * the tables as they are.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "shopdb";

    /**
     * The tablename key of the tblversion row that holds the schema level, kept apart from the
     * rows for synced tables.
     */
    private static final String SCHEMA_ROW = "dbschema";

    // every table, in the order they are made (dropAndCreatetable drops them all)
    private static final String[] TABLES = {"config", "customer", "tblversion", "category",
            "subcategory", "grocery", "offlineitem", "cakeconfig", "imagecache", "shopcache",
            "cart", "purchaseorder"};

    /**
     * Each statement uses IF NOT EXISTS so onCreate can run again after dropAndCreatetable.
     * config.newversion and offlineitem.custom are already part of these definitions, so
     * createNewVersionField and createCustomField may run only on databases made without them;
     * SQLite rejects adding a column that already exists.
     */
    private static final String[] CREATE_TABLES = {
        "CREATE TABLE IF NOT EXISTS config (imgpath TEXT, dbpath TEXT, resourcepath TEXT,"
            + " deliveryid INTEGER DEFAULT 0, shopname TEXT DEFAULT '', sessionid INTEGER DEFAULT 0,"
            + " newversion INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS customer (mobno TEXT, pincode TEXT)",
        "CREATE TABLE IF NOT EXISTS tblversion (tablename TEXT PRIMARY KEY, versionno INTEGER,"
            + " updatedesc TEXT)",
        "CREATE TABLE IF NOT EXISTS category (ctgid INTEGER PRIMARY KEY, name TEXT,"
            + " cached INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS subcategory (ctgid INTEGER, subctgid INTEGER, name TEXT,"
            + " registered INTEGER DEFAULT 0, PRIMARY KEY (ctgid, subctgid))",
        "CREATE TABLE IF NOT EXISTS grocery (itemid INTEGER PRIMARY KEY, ctgid INTEGER,"
            + " subctgid INTEGER, itemname TEXT, retailpurchase TEXT, units TEXT,"
            + " packed INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS offlineitem (itemid INTEGER PRIMARY KEY, itemname TEXT,"
            + " ctgid INTEGER, subctgid INTEGER, packed INTEGER, retail TEXT, units TEXT,"
            + " avail INTEGER, votecount INTEGER, rating INTEGER, contact TEXT, prd_detail INTEGER,"
            + " weight_type INTEGER, price INTEGER, oldprice INTEGER, custom TEXT DEFAULT 'none')",
        "CREATE TABLE IF NOT EXISTS cakeconfig (itemid INTEGER PRIMARY KEY, isegg TEXT,"
            + " isflavour TEXT, minweight TEXT, flavours TEXT, egglessprice TEXT, designprice TEXT)",
        "CREATE TABLE IF NOT EXISTS imagecache (imgid INTEGER PRIMARY KEY, shopid INTEGER,"
            + " imgpath TEXT, versno INTEGER)",
        "CREATE TABLE IF NOT EXISTS shopcache (id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " shopid INTEGER, accesscount INTEGER, imagecount INTEGER)",
        "CREATE TABLE IF NOT EXISTS cart (id INTEGER PRIMARY KEY AUTOINCREMENT, addstatus INTEGER,"
            + " itemid INTEGER, itemdesc TEXT, quantity TEXT, retailpurchase TEXT,"
            + " retailuserentered TEXT, units TEXT, totalcost TEXT, categid INTEGER,"
            + " availability INTEGER, weight_type INTEGER, prd_detail INTEGER, packed INTEGER,"
            + " rating INTEGER, votecount INTEGER, userdata TEXT)",
        "CREATE TABLE IF NOT EXISTS purchaseorder (localcode INTEGER PRIMARY KEY,"
            + " purchaseid INTEGER, itemid INTEGER, itemdesc TEXT, quantity TEXT,"
            + " retailpurchase TEXT, retailuserentered TEXT, units TEXT, totalcost TEXT,"
            + " categid INTEGER, date TEXT, dlvstatus INTEGER DEFAULT 0)"
    };

    /**
     * Kept only so onCreate can read the server_url string resource when it seeds config.
     */
    private final Context context;

    public DBinterface(Context context) {
        // A null factory makes the helper use the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // On first open the helper runs this inside its own transaction; from dropAndCreatetable
        // it runs without one.
        for (String sql : CREATE_TABLES) {
            db.execSQL(sql);
        }
        // Seeds config only when it is empty, so a rerun over an existing table never adds a
        // second row.
        if (DatabaseUtils.queryNumEntries(db, "config") == 0) {
            // the server base address comes from the setting until the sync stores the shop's own
            String serverUrl = context.getString(R.string.server_url);
            ContentValues values = new ContentValues();
            values.put("imgpath", serverUrl);
            values.put("dbpath", serverUrl);
            values.put("resourcepath", serverUrl);
            values.put("deliveryid", 0);
            values.put("shopname", "");
            values.put("sessionid", 0);
            values.put("newversion", 0);
            db.insert("config", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DATABASE_VERSION stays 1; see the class comment
    }

    public void dropAndCreatetable() {
        // Drops every table in TABLES, including customer, cart and purchaseorder, so all local
        // data is lost; onCreate then rebuilds the schema and reseeds config from the server_url
        // resource.
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    // ---- config ----

    public String getImgPath() {
        // Null when config has no row; config is kept to one row, hence LIMIT 1.
        return queryString("SELECT imgpath FROM config LIMIT 1", null);
    }

    public String getDBPath() {
        return queryString("SELECT dbpath FROM config LIMIT 1", null);
    }

    /**
     * Returns null when config has no row; newversion is not part of ShopConfig and is read by
     * getNewVersionNumber instead.
     */
    public ShopConfig getConfigdata() {
        Cursor c = getReadableDatabase().rawQuery("SELECT imgpath, dbpath, resourcepath,"
                + " deliveryid, shopname, sessionid FROM config LIMIT 1", null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new ShopConfig(c.getString(0), c.getString(1), c.getString(2), c.getInt(3),
                    c.getString(4), c.getInt(5));
        } finally {
            c.close();
        }
    }

    public int getDeliveryId() {
        // Falls back to 0 when config has no row or the column is null.
        return queryInt("SELECT deliveryid FROM config LIMIT 1", null, 0);
    }

    public int getNewVersionNumber() {
        return queryInt("SELECT newversion FROM config LIMIT 1", null, 0);
    }

    /**
     * Writes every column except newversion; the update has no WHERE, so it rewrites the single
     * row, and the insert runs only when the table was empty.
     */
    public void updateShopConfig(int deliveryid, String shopname, int sessionid, String imgpath,
            String dbpath, String resourcepath) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deliveryid", deliveryid);
        values.put("shopname", shopname);
        values.put("sessionid", sessionid);
        values.put("imgpath", imgpath);
        values.put("dbpath", dbpath);
        values.put("resourcepath", resourcepath);
        if (db.update("config", values, null, null) == 0) {
            db.insert("config", null, values);
        }
    }

    public void updateNewVersionNumber(int version) {
        ContentValues values = new ContentValues();
        values.put("newversion", version);
        // Unlike updateShopConfig, nothing is inserted when config is empty, so the value is then
        // silently lost.
        getWritableDatabase().update("config", values, null, null);
    }

    // a database made by app version < 18 has no config.newversion column
    public void createNewVersionField() {
        // Precondition: the column must not exist yet, otherwise SQLite throws on the duplicate.
        getWritableDatabase().execSQL("ALTER TABLE config ADD COLUMN newversion INTEGER DEFAULT 0");
    }

    // ---- customer ----

    public String getCustid() {
        // Returns the mobile number, the same column getMobNumber reads.
        return queryString("SELECT mobno FROM customer LIMIT 1", null);
    }

    public String getMobNumber() {
        return queryString("SELECT mobno FROM customer LIMIT 1", null);
    }

    /**
     * Null when no customer has been stored.
     */
    public String getCustPincode() {
        return queryString("SELECT pincode FROM customer LIMIT 1", null);
    }

    public void createCustomer(String mobno, String pincode) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mobno", mobno);
        values.put("pincode", pincode);
        // Delete and insert share one transaction, so the table holds at most one customer and
        // readers never see it empty halfway through a swap.
        db.beginTransaction();
        try {
            db.delete("customer", null, null);
            db.insert("customer", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- table versions ----

    public boolean IsDbSchemaVersionExists(String tablename) {
        // tablename is the primary key, so the count is 0 or 1.
        return queryInt("SELECT COUNT(*) FROM tblversion WHERE tablename = ?",
                new String[] {tablename}, 0) > 0;
    }

    public void createDbVERSION(TBLVersion version) {
        ContentValues values = new ContentValues();
        values.put("tablename", version.GetTableName());
        values.put("versionno", version.GetVersionNo());
        values.put("updatedesc", version.GetUpdateDesc());
        // REPLACE on the tablename key swaps any existing row wholesale, so the same call both
        // adds and overwrites.
        getWritableDatabase().insertWithOnConflict("tblversion", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A missing row gives version 0 with an empty description instead of null, so callers can
     * compare numbers without a null check.
     */
    public TBLVersion getDbTableVersion(String tablename) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT versionno, updatedesc FROM tblversion WHERE tablename = ?",
                new String[] {tablename});
        try {
            if (c.moveToFirst()) {
                return new TBLVersion(c.getInt(0), tablename, c.getString(1));
            }
            return new TBLVersion(0, tablename, "");
        } finally {
            c.close();
        }
    }

    /**
     * Changes nothing when the row is absent; createDbVERSION is needed to add one.
     */
    public void updateDbVERSION_No(int version, String tablename) {
        ContentValues values = new ContentValues();
        values.put("versionno", version);
        getWritableDatabase().update("tblversion", values, "tablename = ?",
                new String[] {tablename});
    }

    // the tables the sync has stored; the schema row does not count
    public int getCountfromVersionTable() {
        // e.g. rows "dbschema", "grocery" and "category" give 2.
        return queryInt("SELECT COUNT(*) FROM tblversion WHERE tablename <> ?",
                new String[] {SCHEMA_ROW}, 0);
    }

    // ---- catalogue (category, subcategory, grocery) ----

    public void clearCatalogue() {
        SQLiteDatabase db = getWritableDatabase();
        // All three catalogue tables are emptied together or not at all; offline items, cake rows
        // and caches are left untouched.
        db.beginTransaction();
        try {
            db.delete("category", null, null);
            db.delete("subcategory", null, null);
            db.delete("grocery", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createCategory(int ctgid, String name, int cached) {
        ContentValues values = new ContentValues();
        values.put("ctgid", ctgid);
        values.put("name", name);
        values.put("cached", cached);
        // REPLACE on ctgid, so storing a category again overwrites its name and cached flag.
        getWritableDatabase().insertWithOnConflict("category", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only a stored 1 counts as cached; a missing category, a null or any other value gives 0.
     */
    public int IsCategoryCached(int category) {
        int cached = queryInt("SELECT cached FROM category WHERE ctgid = ?",
                new String[] {Integer.toString(category)}, 0);
        return cached == 1 ? 1 : 0;
    }

    public void createSubcategory(Subcategory subcategory) {
        ContentValues values = new ContentValues();
        values.put("ctgid", subcategory.GetCategoryId());
        values.put("subctgid", subcategory.GetSubcategoryId());
        values.put("name", subcategory.GetSubcategoryName());
        values.put("registered", subcategory.GetSubcategoryRegistered());
        // The key is the pair (ctgid, subctgid), so the same subcategory id can exist under
        // different categories.
        getWritableDatabase().insertWithOnConflict("subcategory", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * ctgid is bound as text; the column's integer affinity applies to the comparison, so "3"
     * matches ctgid 3. An unknown category gives an empty list.
     */
    public List<Subcategory> getAllSubCategoryforaCategory(String ctgid) {
        List<Subcategory> list = new ArrayList<Subcategory>();
        Cursor c = getReadableDatabase().rawQuery("SELECT ctgid, subctgid, name, registered"
                + " FROM subcategory WHERE ctgid = ? ORDER BY subctgid", new String[] {ctgid});
        try {
            while (c.moveToNext()) {
                list.add(new Subcategory(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void createGrocery(Grocery grocery) {
        ContentValues values = new ContentValues();
        values.put("itemid", grocery.GetitemId());
        values.put("ctgid", grocery.GetCategoryId());
        values.put("subctgid", grocery.GetSubcategoryId());
        values.put("itemname", grocery.GetItemName());
        values.put("retailpurchase", grocery.GetRetailPurchase());
        values.put("units", grocery.GetRetailPurchaseUnits());
        values.put("packed", grocery.Getpacked());
        // REPLACE on itemid, so storing an item again, even under a new category, overwrites its
        // old row.
        getWritableDatabase().insertWithOnConflict("grocery", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Both ids are bound as text and compared with the integer columns; results come in itemid
     * order.
     */
    public List<Grocery> getGrocery(String ctgid, String subctgid) {
        List<Grocery> list = new ArrayList<Grocery>();
        Cursor c = getReadableDatabase().rawQuery("SELECT itemid, ctgid, subctgid, itemname,"
                + " retailpurchase, units, packed FROM grocery WHERE ctgid = ? AND subctgid = ?"
                + " ORDER BY itemid", new String[] {ctgid, subctgid});
        try {
            while (c.moveToNext()) {
                list.add(new Grocery(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Null when the item is not stored.
     */
    public Grocery getGrocerydetail(int itemid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT itemid, ctgid, subctgid, itemname,"
                + " retailpurchase, units, packed FROM grocery WHERE itemid = ?",
                new String[] {Integer.toString(itemid)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new Grocery(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getInt(6));
        } finally {
            c.close();
        }
    }

    // ---- offline items ----

    // a database made by app version < 16 has no offlineitem.custom column
    public void createCustomField() {
        // Precondition: the column must not exist yet; SQLite rejects a duplicate column.
        getWritableDatabase().execSQL("ALTER TABLE offlineitem ADD COLUMN custom TEXT DEFAULT 'none'");
    }

    public boolean IsItemExists(int itemid) {
        return queryInt("SELECT COUNT(*) FROM offlineitem WHERE itemid = ?",
                new String[] {Integer.toString(itemid)}, 0) > 0;
    }

    /**
     * offlineItemValues includes itemid, so REPLACE keys the whole row on the item's own id.
     */
    public void createOfflineItem(OfflineItem item) {
        getWritableDatabase().insertWithOnConflict("offlineitem", null, offlineItemValues(item),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row chosen by the itemid argument receives every column of item, its itemid included; no
     * row is inserted when none matches.
     */
    public void updateOfflineItem(OfflineItem item, int itemid) {
        getWritableDatabase().update("offlineitem", offlineItemValues(item), "itemid = ?",
                new String[] {Integer.toString(itemid)});
    }

    public List<OfflineItem> getOfflineItem(String ctgid, String subctgid) {
        List<OfflineItem> list = new ArrayList<OfflineItem>();
        // The SELECT column order must match the order in which the cursor values are passed to
        // OfflineItem below; changing one needs the same change in the other.
        Cursor c = getReadableDatabase().rawQuery("SELECT itemid, itemname, ctgid, subctgid,"
                + " packed, retail, units, avail, votecount, rating, contact, prd_detail,"
                + " weight_type, price, oldprice, custom FROM offlineitem"
                + " WHERE ctgid = ? AND subctgid = ? ORDER BY itemid",
                new String[] {ctgid, subctgid});
        try {
            while (c.moveToNext()) {
                list.add(new OfflineItem(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3),
                        c.getInt(4), c.getString(5), c.getString(6), c.getInt(7), c.getInt(8),
                        c.getInt(9), c.getString(10), c.getInt(11), c.getInt(12), c.getInt(13),
                        c.getInt(14), c.getString(15)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Shared by create and update so both write the same sixteen columns.
     */
    private ContentValues offlineItemValues(OfflineItem item) {
        ContentValues values = new ContentValues();
        values.put("itemid", item.GetitemId());
        values.put("itemname", item.GetItemName());
        values.put("ctgid", item.GetCategid());
        values.put("subctgid", item.GetSubcategid());
        values.put("packed", item.Getpacked());
        values.put("retail", item.GetRetailPurchase());
        values.put("units", item.GetRetailPurchaseUnits());
        values.put("avail", item.Getavailability());
        values.put("votecount", item.GetVoteCount());
        values.put("rating", item.GetRating());
        values.put("contact", item.GetContact());
        values.put("prd_detail", item.GetProductDetail());
        values.put("weight_type", item.GetWeightType());
        values.put("price", item.GetPrice());
        values.put("oldprice", item.GetOldPrice());
        values.put("custom", item.GetCustom());
        return values;
    }

    // ---- cake configuration ----

    public void createCakeEntry(CakeConfig cake) {
        // cakeValues leaves out itemid so updateCakeEntry can reuse it for an update keyed by its
        // argument; here the key is added from the cake itself.
        ContentValues values = cakeValues(cake);
        values.put("itemid", cake.GetItemid());
        getWritableDatabase().insertWithOnConflict("cakeconfig", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // MainPageFragment decides update or create by the offline item row, so an item that only
    // now became a cake has no cake row yet: it is made here
    public void updateCakeEntry(CakeConfig cake, int itemid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = cakeValues(cake);
        // An update count of 0 means there is no row for the item yet, so the same values plus the
        // argument itemid are inserted.
        if (db.update("cakeconfig", values, "itemid = ?",
                new String[] {Integer.toString(itemid)}) == 0) {
            values.put("itemid", itemid);
            db.insert("cakeconfig", null, values);
        }
    }

    /**
     * Null when the item has no cake row; itemid is read back as text to match SetItemid.
     */
    public CakeConfig getCakeConfig(int itemid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT itemid, isegg, isflavour, minweight,"
                + " flavours, egglessprice, designprice FROM cakeconfig WHERE itemid = ?",
                new String[] {Integer.toString(itemid)});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            CakeConfig cake = new CakeConfig();
            cake.SetItemid(c.getString(0));
            cake.SetIsCakewithegg(c.getString(1));
            cake.SetIsCakehasFlavour(c.getString(2));
            cake.SetMinweight(c.getString(3));
            cake.SetFlavourids(c.getString(4));
            cake.SetEgglessprice(c.getString(5));
            cake.SetDesignprice(c.getString(6));
            return cake;
        } finally {
            c.close();
        }
    }

    private ContentValues cakeValues(CakeConfig cake) {
        ContentValues values = new ContentValues();
        values.put("isegg", cake.GetIsCakewithegg());
        values.put("isflavour", cake.GetIsCakehasFlavour());
        values.put("minweight", cake.GetMinweight());
        values.put("flavours", cake.GetFlavourids());
        values.put("egglessprice", cake.GetEgglessprice());
        values.put("designprice", cake.GetDesignprice());
        return values;
    }

    // ---- image cache ----

    public boolean IsImageExists(int imgid) {
        return queryInt("SELECT COUNT(*) FROM imagecache WHERE imgid = ?",
                new String[] {Integer.toString(imgid)}, 0) > 0;
    }

    /**
     * The id is bound as text against the integer key; null when absent.
     */
    public ImageCache getImageCacheDetail(String imgid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT imgid, shopid, imgpath, versno"
                + " FROM imagecache WHERE imgid = ?", new String[] {imgid});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new ImageCache(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
        } finally {
            c.close();
        }
    }

    public void createImageCache(ImageCache image) {
        ContentValues values = new ContentValues();
        values.put("imgid", image.GetImageId());
        values.put("shopid", image.GetShopId());
        values.put("imgpath", image.GetImagePath());
        values.put("versno", image.GetVersionNo());
        // REPLACE on imgid, so a newer image version overwrites the path and version number.
        getWritableDatabase().insertWithOnConflict("imagecache", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes only the cache record; any stored image file is not touched here.
     */
    public void deleteImageCacheImage(String imgid) {
        getWritableDatabase().delete("imagecache", "imgid = ?", new String[] {imgid});
    }

    /**
     * All cached images of one shop in imgid order; empty when the shop has none.
     */
    public List<ImageCache> getAllImageCache(String shopid) {
        List<ImageCache> list = new ArrayList<ImageCache>();
        Cursor c = getReadableDatabase().rawQuery("SELECT imgid, shopid, imgpath, versno"
                + " FROM imagecache WHERE shopid = ? ORDER BY imgid", new String[] {shopid});
        try {
            while (c.moveToNext()) {
                list.add(new ImageCache(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- shop cache ----

    public void createShopCache(ShopCache shop) {
        ContentValues values = new ContentValues();
        values.put("shopid", shop.GetShopId());
        values.put("accesscount", shop.GetAccessCount());
        values.put("imagecount", shop.GetImageCount());
        // shopid is not unique in this table, so each call adds a row; getShopCacheDetail reads
        // only the oldest one for a shop.
        getWritableDatabase().insert("shopcache", null, values);
    }

    public ShopCache getShopCacheDetail(String shopid) {
        // The values are passed to ShopCache in the order accesscount, shopid, imagecount,
        // matching this SELECT list.
        Cursor c = getReadableDatabase().rawQuery("SELECT accesscount, shopid, imagecount"
                + " FROM shopcache WHERE shopid = ? ORDER BY id LIMIT 1", new String[] {shopid});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new ShopCache(c.getString(0), c.getString(1), c.getString(2));
        } finally {
            c.close();
        }
    }

    public void updateShopCache(ShopCache shop, String shopid) {
        ContentValues values = new ContentValues();
        values.put("accesscount", shop.GetAccessCount());
        values.put("imagecount", shop.GetImageCount());
        // Updates every row for that shop, so duplicate rows stay in step.
        getWritableDatabase().update("shopcache", values, "shopid = ?", new String[] {shopid});
    }

    public boolean IsShopExists(int shopid) {
        return queryInt("SELECT COUNT(*) FROM shopcache WHERE shopid = ?",
                new String[] {Integer.toString(shopid)}, 0) > 0;
    }

    public int getCountfromShopCache() {
        return queryInt("SELECT COUNT(*) FROM shopcache", null, 0);
    }

    // the least used shop; of equally used ones the oldest row. null when the table is empty
    public String getShopCacheToDelete() {
        // e.g. shop A (access 3, id 1), B (access 1, id 2) and C (access 1, id 3): B is chosen.
        return queryString("SELECT shopid FROM shopcache ORDER BY accesscount ASC, id ASC LIMIT 1",
                null);
    }

    public void deleteShopCache(String shopid) {
        // Deletes every row for the shop; its imagecache rows remain until deleteImageCacheImage
        // removes them.
        getWritableDatabase().delete("shopcache", "shopid = ?", new String[] {shopid});
    }

    // ---- cart ----

    public void createCart(Cart cart) {
        ContentValues values = new ContentValues();
        values.put("addstatus", cart.GetAddStatus());
        values.put("itemid", cart.GetItemid());
        values.put("itemdesc", cart.GetItemDesc());
        values.put("quantity", cart.GetQuantity());
        values.put("retailpurchase", cart.GetRetailPurchase());
        values.put("retailuserentered", cart.GetRetailUserEntered());
        values.put("units", cart.GetRetailPurchaseUnits());
        values.put("totalcost", cart.GetTotalcost());
        values.put("categid", cart.GetCategid());
        values.put("availability", cart.GetAvailability());
        values.put("weight_type", cart.GetWeight_type());
        values.put("prd_detail", cart.GetPrdDetail());
        values.put("packed", cart.GetPacked());
        values.put("rating", cart.GetRatingValue());
        values.put("votecount", cart.GetVotingCount());
        values.put("userdata", cart.GetUserData());
        // The id is autoincremented, so one item can have several cart rows, which getCartQuantity
        // returns together.
        getWritableDatabase().insert("cart", null, values);
    }

    // all cart rows of one item
    public List<Cart> getCartQuantity(String itemid) {
        List<Cart> list = new ArrayList<Cart>();
        Cursor c = getReadableDatabase().rawQuery("SELECT addstatus, itemid, itemdesc, quantity,"
                + " retailpurchase, retailuserentered, units, totalcost, categid, availability,"
                + " weight_type, prd_detail, packed, rating, votecount, userdata FROM cart"
                + " WHERE itemid = ? ORDER BY id", new String[] {itemid});
        try {
            while (c.moveToNext()) {
                // The first nine columns go to the constructor and the remaining seven through
                // setters, all read as text except addstatus.
                Cart cart = new Cart(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8));
                cart.SetAvailability(c.getString(9));
                cart.SetWeight_type(c.getString(10));
                cart.SetPrdDetail(c.getString(11));
                cart.SetPacked(c.getString(12));
                cart.SetRatingValue(c.getString(13));
                cart.SetVotingCount(c.getString(14));
                cart.SetUserData(c.getString(15));
                list.add(cart);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // index is the cart row's id
    public void updateCart(Cart cart, int index) {
        // Only quantity and the entered price change; totalcost, description and user data need
        // updateCartExtended.
        ContentValues values = new ContentValues();
        values.put("quantity", cart.GetQuantity());
        values.put("retailuserentered", cart.GetRetailUserEntered());
        getWritableDatabase().update("cart", values, "id = ?",
                new String[] {Integer.toString(index)});
    }

    public void updateCartExtended(Cart cart, int index) {
        ContentValues values = new ContentValues();
        values.put("quantity", cart.GetQuantity());
        values.put("retailuserentered", cart.GetRetailUserEntered());
        values.put("itemdesc", cart.GetItemDesc());
        values.put("totalcost", cart.GetTotalcost());
        values.put("userdata", cart.GetUserData());
        getWritableDatabase().update("cart", values, "id = ?",
                new String[] {Integer.toString(index)});
    }

    // ---- purchase orders ----

    public List<Purchaseorder> getPurchasedetail(int purchaseid) {
        // Every line of one purchase, in the order its lines were stored by localcode.
        return queryPurchaseorders("SELECT localcode, purchaseid, itemid, itemdesc, quantity,"
                + " retailpurchase, retailuserentered, units, totalcost, categid, date, dlvstatus"
                + " FROM purchaseorder WHERE purchaseid = ? ORDER BY localcode",
                new String[] {Integer.toString(purchaseid)});
    }

    // the first line of every purchase, one per purchase id
    public List<Purchaseorder> getAllPurchaseID() {
        return queryPurchaseorders("SELECT localcode, purchaseid, itemid, itemdesc, quantity,"
                + " retailpurchase, retailuserentered, units, totalcost, categid, date, dlvstatus"
                + " FROM purchaseorder WHERE localcode IN"
                + " (SELECT MIN(localcode) FROM purchaseorder GROUP BY purchaseid)"
                + " ORDER BY purchaseid", null);
    }

    public int getDeliveryStatus(int purchaseid) {
        // Reads the first line's status; an unknown purchase also gives 0, the column's default,
        // so absent and status-0 purchases look the same.
        return queryInt("SELECT dlvstatus FROM purchaseorder WHERE purchaseid = ?"
                + " ORDER BY localcode LIMIT 1", new String[] {Integer.toString(purchaseid)}, 0);
    }

    private List<Purchaseorder> queryPurchaseorders(String sql, String[] args) {
        List<Purchaseorder> list = new ArrayList<Purchaseorder>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(new Purchaseorder(c.getInt(0), c.getInt(1), c.getString(2),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        c.getInt(11)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- small query helpers ----

    // the first column of the first row, or def when there is no row or it is null
    private int queryInt(String sql, String[] args, int def) {
        // getReadableDatabase returns the helper's open database, so repeated calls do not reopen
        // the file.
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getInt(0);
            }
            return def;
        } finally {
            c.close();
        }
    }

    // the first column of the first row, or null when there is no row
    private String queryString(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            if (c.moveToFirst()) {
                // A NULL value in the column also comes back as null.
                return c.getString(0);
            }
            return null;
        } finally {
            c.close();
        }
    }
}
