/*
 * Holds one stock location within a depot of a company: its id, name, a default marker and a pick
 * sequence, with getters and setters that store values unchecked.
 */
package com.evvotix.merlinwarehouse;

public class StructLocation {
    private int LocationID    		                    = 0                             ;
    private int Company    		                        = 0                             ;
    private String Depot    		                    = ""                            ;
    private String Name             		            = ""                            ;
    /**
     * IsDefault is an int, not a boolean, and its accessors are named getDefault and setDefault
     * rather than after the field.
     */
    private int IsDefault                               = 0                             ;
    /**
     * PickSequence is stored as given; nothing here sorts locations by it or checks for
     * duplicates.
     */
    private int PickSequence                            = 0                             ;

    public int getLocationID() {
        return LocationID;
    }

    public void setLocationID(int locationID) {
        LocationID = locationID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getDefault() {
        return IsDefault;
    }

    public void setDefault(int aDefault) {
        IsDefault = aDefault;
    }

    public int getPickSequence() {
        return PickSequence;
    }

    public void setPickSequence(int pickSequence) {
        PickSequence = pickSequence;
    }

    public int getCompany() {
        return Company;
    }

    public void setCompany(int company) {
        Company = company;
    }

    public String getDepot() {
        return Depot;
    }

    public void setDepot(String depot) {
        Depot = depot;
    }
}
