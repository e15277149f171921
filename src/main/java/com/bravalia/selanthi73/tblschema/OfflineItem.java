/*
 * Holds the last details the server sent for one item: names, ids, amount and unit, stock, votes
 * and rating, contact, price and old price, and the custom kind. Every column has a getter and a
 * setter, so a stored row can be updated field by field, as well as built whole by the
 * sixteen-argument constructor. Ids, stock, rating and prices are ints. The name, amount, units,
 * contact and custom kind stay text.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the offlineitem table: the last item details the server sent, used when billing
 * offline or without a connection. custom is "cake" for cake items, else "none".
 */
public class OfflineItem {

    int itemId;
    String itemName;
    int categId;
    int subcategId;
    int packed;
    String retailPurchase;
    String retailPurchaseUnits;
    /**
     * The stock left, as a whole number. The grid tests read 10 for the chocolate cake.
     */
    int availability;
    int voteCount;
    int rating;
    /**
     * Kept as text, unlike the numeric columns around it.
     */
    String contact;
    int productDetail;
    int weightType;
    /**
     * Whole rupees only. A fractional price cannot be held here, so any fraction is lost before
     * the row is built.
     */
    int price;
    int oldPrice;
    /**
     * Read as "cake" to choose the cake screen for the item.
     */
    String custom;

    /**
     * Eleven of the arguments are ints, several of them next to each other. Passing categId and
     * subcategId, or price and oldPrice, in the wrong order compiles silently.
     */
    public OfflineItem(int itemId, String itemName, int categId, int subcategId, int packed,
            String retailPurchase, String retailPurchaseUnits, int availability, int voteCount,
            int rating, String contact, int productDetail, int weightType, int price, int oldPrice,
            String custom) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.categId = categId;
        this.subcategId = subcategId;
        this.packed = packed;
        this.retailPurchase = retailPurchase;
        this.retailPurchaseUnits = retailPurchaseUnits;
        this.availability = availability;
        this.voteCount = voteCount;
        this.rating = rating;
        this.contact = contact;
        this.productDetail = productDetail;
        this.weightType = weightType;
        this.price = price;
        this.oldPrice = oldPrice;
        this.custom = custom;
    }

    public int GetitemId() {
        return itemId;
    }

    public void SetitemId(int itemId) {
        this.itemId = itemId;
    }

    public String GetItemName() {
        return itemName;
    }

    public void SetItemName(String itemName) {
        this.itemName = itemName;
    }

    public int GetCategid() {
        return categId;
    }

    public void SetCategid(int categId) {
        this.categId = categId;
    }

    public int GetSubcategid() {
        return subcategId;
    }

    public void SetSubcategid(int subcategId) {
        this.subcategId = subcategId;
    }

    public int Getpacked() {
        return packed;
    }

    public void Setpacked(int packed) {
        this.packed = packed;
    }

    public String GetRetailPurchase() {
        return retailPurchase;
    }

    public void SetRetailPurchase(String retailPurchase) {
        this.retailPurchase = retailPurchase;
    }

    public String GetRetailPurchaseUnits() {
        return retailPurchaseUnits;
    }

    public void SetRetailPurchaseUnits(String retailPurchaseUnits) {
        this.retailPurchaseUnits = retailPurchaseUnits;
    }

    public int Getavailability() {
        return availability;
    }

    public void Setavailability(int availability) {
        this.availability = availability;
    }

    public int GetVoteCount() {
        return voteCount;
    }

    public void SetVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public int GetRating() {
        return rating;
    }

    public void SetRating(int rating) {
        this.rating = rating;
    }

    public String GetContact() {
        return contact;
    }

    public void SetContact(String contact) {
        this.contact = contact;
    }

    public int GetProductDetail() {
        return productDetail;
    }

    public void SetProductDetail(int productDetail) {
        this.productDetail = productDetail;
    }

    public int GetWeightType() {
        return weightType;
    }

    public void SetWeightType(int weightType) {
        this.weightType = weightType;
    }

    public int GetPrice() {
        return price;
    }

    public void SetPrice(int price) {
        this.price = price;
    }

    public int GetOldPrice() {
        return oldPrice;
    }

    public void SetOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String GetCustom() {
        return custom;
    }

    public void SetCustom(String custom) {
        this.custom = custom;
    }
}
