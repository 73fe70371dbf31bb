package com.velbevik.dao.model;

/**
 * One way to reach an accommodation (ZTRANSPORTOPTION row): its kind, symbol, title, total
 * duration in minutes and price range, with the title of the list it belongs to.
 */
public class TransportOption {

    public String title;
    public String iconText;
    public String color;
    public String transportTitle;
    public double duration;
    public double minPrice;
    public double maxPrice;
    public String priceCurrency;
}
