/*
 * Plain holder for a depot entry: a display name, company and depot strings, an ID, and a stock
 * company and stock depot, filled either all at once or through the setters.
 */
package com.evvotix.merlinwarehouse;

public class StructStockDepot {
    private int StockDepotID;
    private String Name;
    private String Company;
    private String Depot;
    private int StockCompany;
    private String StockDepot;

    /**
     * Leaves the strings null and the ints 0, unlike the other record classes here, which default
     * their strings to empty.
     */
    public StructStockDepot(){}
    /**
     * The ID is the fourth argument, after the three strings, not the first as in the field order.
     */
    public StructStockDepot(String name, String company, String depot, int stockdepotid, int StkCompany, String StkDepot){
        Name=name;
        Company=company;
        Depot=depot;
        StockDepotID=stockdepotid;
        StockCompany=StkCompany;
        StockDepot=StkDepot;
    }

    public int getStockDepotID() {
        return StockDepotID;
    }

    public void setStockDepotID(int stockDepotID) {
        StockDepotID = stockDepotID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String company) {
        Company = company;
    }

    public String getDepot() {
        return Depot;
    }

    public void setDepot(String depot) {
        Depot = depot;
    }

    public int getStockCompany() {
        return StockCompany;
    }

    public void setStockCompany(int stockCompany) {
        StockCompany = stockCompany;
    }

    public String getStockDepot() {
        return StockDepot;
    }

    public void setStockDepot(String stockDepot) {
        StockDepot = stockDepot;
    }
}
