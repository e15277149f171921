/*
 * Holds one cart line: the item, its description, the quantity, the loose amount and unit, the
 * cost and the category, together with display data set later. The nine-argument constructor fills
 * the core columns and leaves availability, weight type, detail, packed, rating, votes and user
 * data null until their setters run. The no-argument constructor leaves every string null and
 * addStatus 0. Item id, retail purchase, units, category and addStatus have no setters, so they
 * are fixed once the row is built. Quantity, amount, cost and description can be rewritten in
 * place.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the cart table. Values are kept as text, as the screens enter them. retailUserEntered
 * is the amount of a loose item (e.g. "1.500"), "0.0" for a packed one.
 */
public class Cart {

    /**
     * The only numeric column. The cake tests pass 1 for rows they create.
     */
    int addStatus;
    String itemId;
    String itemDesc;
    /**
     * Text such as "1" or "2". For a packed row this count is what counts against stock.
     */
    String quantity;
    String retailPurchase;
    String retailUserEntered;
    String retailPurchaseUnits;
    /**
     * The cake screen stores the price per unit of amount here, not the line total: 687 for 1.250
     * kg is stored as "549.6".
     */
    String totalcost;
    String categId;
    String availability;
    String weightType;
    String prdDetail;
    String packed;
    String ratingValue;
    String votingCount;
    /**
     * The cake screen writes "itemId-instructions;", for example "1201-Happy birthday;".
     */
    String userData;

    public Cart() {
    }

    /**
     * Argument order matches the table columns. Every value after addStatus is a String, so a swap
     * still compiles and only shows up in the data.
     */
    public Cart(int addStatus, String itemId, String itemDesc, String quantity,
            String retailPurchase, String retailUserEntered, String retailPurchaseUnits,
            String totalcost, String categId) {
        this.addStatus = addStatus;
        this.itemId = itemId;
        this.itemDesc = itemDesc;
        this.quantity = quantity;
        this.retailPurchase = retailPurchase;
        this.retailUserEntered = retailUserEntered;
        this.retailPurchaseUnits = retailPurchaseUnits;
        this.totalcost = totalcost;
        this.categId = categId;
    }

    public int GetAddStatus() {
        return addStatus;
    }

    public String GetItemid() {
        return itemId;
    }

    public String GetItemDesc() {
        return itemDesc;
    }

    public void SetItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String GetQuantity() {
        return quantity;
    }

    public void SetQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String GetRetailPurchase() {
        return retailPurchase;
    }

    public String GetRetailUserEntered() {
        return retailUserEntered;
    }

    public void SetRetailUserEntered(String retailUserEntered) {
        this.retailUserEntered = retailUserEntered;
    }

    public String GetRetailPurchaseUnits() {
        return retailPurchaseUnits;
    }

    public String GetTotalcost() {
        return totalcost;
    }

    public void SetTotalcost(String totalcost) {
        this.totalcost = totalcost;
    }

    public String GetCategid() {
        return categId;
    }

    public String GetAvailability() {
        return availability;
    }

    public void SetAvailability(String availability) {
        this.availability = availability;
    }

    public String GetWeight_type() {
        return weightType;
    }

    public void SetWeight_type(String weightType) {
        this.weightType = weightType;
    }

    public String GetPrdDetail() {
        return prdDetail;
    }

    public void SetPrdDetail(String prdDetail) {
        this.prdDetail = prdDetail;
    }

    public String GetPacked() {
        return packed;
    }

    public void SetPacked(String packed) {
        this.packed = packed;
    }

    public String GetRatingValue() {
        return ratingValue;
    }

    public void SetRatingValue(String ratingValue) {
        this.ratingValue = ratingValue;
    }

    public String GetVotingCount() {
        return votingCount;
    }

    public void SetVotingCount(String votingCount) {
        this.votingCount = votingCount;
    }

    public String GetUserData() {
        return userData;
    }

    public void SetUserData(String userData) {
        this.userData = userData;
    }
}
