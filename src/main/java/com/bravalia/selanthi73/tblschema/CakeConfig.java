/*
 * Holds one cake item's options as text: whether it comes with egg and with flavour, its minimum
 * weight, its priced flavours, and the extra charges for an eggless cake and for a design. It is
 * filled through its setters after the no-argument constructor. Nothing is parsed or checked here,
 * so each reader converts the text itself.
 */
package com.bravalia.selanthi73.tblschema;

/**
 * A row of the cakeconfig table. All values are kept as the server sends them (text); flavours
 * is "name$price$name$price...".
 */
public class CakeConfig {

    String itemId;
    String isEgg;
    String isFlavour;
    String minWeight;
    /**
     * Name and price alternate, so "Chocolate$500$Vanilla$450" holds two flavours. GetFlavourids
     * returns this whole string unsplit, under a name that differs from the field.
     */
    String flavours;
    /**
     * Kept as the server's text, for example "50", and turned into a number by whoever reads it.
     */
    String egglessPrice;
    String designPrice;

    public CakeConfig() {
    }

    public String GetItemid() {
        return itemId;
    }

    public void SetItemid(String itemId) {
        this.itemId = itemId;
    }

    public String GetIsCakewithegg() {
        return isEgg;
    }

    public void SetIsCakewithegg(String isEgg) {
        this.isEgg = isEgg;
    }

    public String GetIsCakehasFlavour() {
        return isFlavour;
    }

    public void SetIsCakehasFlavour(String isFlavour) {
        this.isFlavour = isFlavour;
    }

    public String GetMinweight() {
        return minWeight;
    }

    public void SetMinweight(String minWeight) {
        this.minWeight = minWeight;
    }

    public String GetFlavourids() {
        return flavours;
    }

    public void SetFlavourids(String flavours) {
        this.flavours = flavours;
    }

    public String GetEgglessprice() {
        return egglessPrice;
    }

    public void SetEgglessprice(String egglessPrice) {
        this.egglessPrice = egglessPrice;
    }

    public String GetDesignprice() {
        return designPrice;
    }

    public void SetDesignprice(String designPrice) {
        this.designPrice = designPrice;
    }
}
