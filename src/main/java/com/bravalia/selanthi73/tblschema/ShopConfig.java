/*
 * Holds the single config row: the server base addresses, the delivery shop id and name, and a
 * session id. Only the resource base address has a public getter. The other values sit in
 * package-visible fields and are set once in the constructor.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * The single row of the config table: the server base addresses (each ending in "/") and the
 * shop the customer is served by.
 */
public class ShopConfig {

    String imgPath;
    String dbPath;
    String resourcePath;
    /**
     * Stays an int, while the shop name beside it is text.
     */
    int deliveryId;
    String shopName;
    int sessionId;

    public ShopConfig(String imgPath, String dbPath, String resourcePath, int deliveryId,
            String shopName, int sessionId) {
        this.imgPath = imgPath;
        this.dbPath = dbPath;
        this.resourcePath = resourcePath;
        this.deliveryId = deliveryId;
        this.shopName = shopName;
        this.sessionId = sessionId;
    }

    public String GetResourcePath() {
        return resourcePath;
    }
}
