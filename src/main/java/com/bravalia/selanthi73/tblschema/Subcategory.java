/*
 * Holds one subcategory of a category: its ids, its name and its registered flag. Every value is
 * set once in the constructor and only read afterwards. The flag is an int compared against 1.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the subcategory table. Only registered subcategories (registered 1) are shown.
 */
public class Subcategory {

    int ctgId;
    int subctgId;
    String name;
    /**
     * The flag that decides whether the subcategory is listed. It is returned unchanged by
     * GetSubcategoryRegistered.
     */
    int registered;

    public Subcategory(int ctgId, int subctgId, String name, int registered) {
        this.ctgId = ctgId;
        this.subctgId = subctgId;
        this.name = name;
        this.registered = registered;
    }

    public int GetCategoryId() {
        return ctgId;
    }

    public int GetSubcategoryId() {
        return subctgId;
    }

    public String GetSubcategoryName() {
        return name;
    }

    public int GetSubcategoryRegistered() {
        return registered;
    }
}
