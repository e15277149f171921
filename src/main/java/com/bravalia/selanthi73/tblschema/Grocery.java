/*
 * Holds one grocery item of a cached category, with its ids, its name, its retail amount and unit,
 * and its packed flag. Every value is set once in the constructor and only read afterwards, since
 * there are no setters. Ids and the packed flag are ints, while the amount and unit stay text for
 * display.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the grocery table: an item of a cached category, with its retail amount and unit
 * (e.g. "1" and "kg") and whether it is sold packed (1) or loose.
 */
public class Grocery {

    int itemId;
    int ctgId;
    int subctgId;
    String itemName;
    String retailPurchase;
    String retailPurchaseUnits;
    /**
     * Stays an int, where 1 means sold packed and anything else means loose. Getpacked returns it
     * unchanged.
     */
    int packed;

    public Grocery(int itemId, int ctgId, int subctgId, String itemName, String retailPurchase,
            String retailPurchaseUnits, int packed) {
        this.itemId = itemId;
        this.ctgId = ctgId;
        this.subctgId = subctgId;
        this.itemName = itemName;
        this.retailPurchase = retailPurchase;
        this.retailPurchaseUnits = retailPurchaseUnits;
        this.packed = packed;
    }

    public int GetitemId() {
        return itemId;
    }

    public int GetCategoryId() {
        return ctgId;
    }

    public int GetSubcategoryId() {
        return subctgId;
    }

    public String GetItemName() {
        return itemName;
    }

    public String GetRetailPurchase() {
        return retailPurchase;
    }

    public String GetRetailPurchaseUnits() {
        return retailPurchaseUnits;
    }

    public int Getpacked() {
        return packed;
    }
}
