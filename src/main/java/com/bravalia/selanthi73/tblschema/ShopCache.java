/*
 * Holds one shop's use counter, its id and the number of images it caches, all as text. Only the
 * access count has a setter, so a row's count can be bumped in place while the shop id and image
 * count stay as they were built.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the shopcache table: how often a shop was opened, so that the least used shop's
 * cache can be dropped.
 */
public class ShopCache {

    /**
     * A number kept as text. Callers parse it before comparing or incrementing.
     */
    String accessCount;
    String shopId;
    String imageCount;

    public ShopCache(String accessCount, String shopId, String imageCount) {
        this.accessCount = accessCount;
        this.shopId = shopId;
        this.imageCount = imageCount;
    }

    public String GetAccessCount() {
        return accessCount;
    }

    public void SetAccessCount(String accessCount) {
        this.accessCount = accessCount;
    }

    public String GetShopId() {
        return shopId;
    }

    public String GetImageCount() {
        return imageCount;
    }
}
