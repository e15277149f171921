/*
 * Holds one cached picture: the image id, which is the item id, the shop it belongs to, its path
 * and its version number. All four values are text, set once in the constructor, and can only be
 * read. A row changes only by being replaced.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the imagecache table: the cached picture of an item (the image id is the item id),
 * the shop it belongs to and its version number.
 */
public class ImageCache {

    String imgId;
    String shopId;
    String imgPath;
    /**
     * Kept as text such as "1", so callers compare or parse it themselves.
     */
    String versNo;

    public ImageCache(String imgId, String shopId, String imgPath, String versNo) {
        this.imgId = imgId;
        this.shopId = shopId;
        this.imgPath = imgPath;
        this.versNo = versNo;
    }

    public String GetImageId() {
        return imgId;
    }

    public String GetShopId() {
        return shopId;
    }

    public String GetImagePath() {
        return imgPath;
    }

    public String GetVersionNo() {
        return versNo;
    }
}
