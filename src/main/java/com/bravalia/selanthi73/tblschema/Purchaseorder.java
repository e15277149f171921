/*
 * Holds one item line of a purchase: its own line number, the purchase it belongs to, the item and
 * the amounts copied from the cart, the date and a delivery status. All values are given to the
 * constructor and none has a setter, so a line cannot change once built. Line and purchase numbers
 * are ints, while item, amounts, cost, category and date stay text as the cart kept them.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the purchaseorder table: one item line of a purchase. localCode is the line's own
 * number (its delivery code).
 */
public class Purchaseorder {

    /**
     * Each line has its own number here, separate from purchaseId, which many lines share.
     */
    int localCode;
    int purchaseId;
    String itemId;
    String itemDesc;
    String quantity;
    String retailPurchase;
    String retailUserEntered;
    String retailPurchaseUnits;
    String totalcost;
    String categId;
    /**
     * A date string in whatever form the caller passes. Nothing here parses or checks it.
     */
    String date;
    int dlvStatus;

    /**
     * Ten of the twelve arguments follow the Cart constructor's order, with the line and purchase
     * numbers first and the date and status last.
     */
    public Purchaseorder(int localCode, int purchaseId, String itemId, String itemDesc,
            String quantity, String retailPurchase, String retailUserEntered,
            String retailPurchaseUnits, String totalcost, String categId, String date,
            int dlvStatus) {
        this.localCode = localCode;
        this.purchaseId = purchaseId;
        this.itemId = itemId;
        this.itemDesc = itemDesc;
        this.quantity = quantity;
        this.retailPurchase = retailPurchase;
        this.retailUserEntered = retailUserEntered;
        this.retailPurchaseUnits = retailPurchaseUnits;
        this.totalcost = totalcost;
        this.categId = categId;
        this.date = date;
        this.dlvStatus = dlvStatus;
    }

    public int GetLocalCode() {
        return localCode;
    }

    public int GetPurchaseid() {
        return purchaseId;
    }

    public String GetItemid() {
        return itemId;
    }

    public String GetItemDesc() {
        return itemDesc;
    }

    public String GetQuantity() {
        return quantity;
    }

    public String GetRetailPurchase() {
        return retailPurchase;
    }

    public String GetRetailUserEntered() {
        return retailUserEntered;
    }

    public String GetRetailPurchaseUnits() {
        return retailPurchaseUnits;
    }

    public String GetTotalcost() {
        return totalcost;
    }

    public String GetCategid() {
        return categId;
    }

    public String GetDate() {
        return date;
    }
}
