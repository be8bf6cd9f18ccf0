/*
 * Groups the fields of one batch, including a list of tote strings, as a plain mutable holder.
 * Unlike the other record classes shown, it does not implement Parcelable, so it cannot be placed
 * in a Parcel as it stands.
 */
package com.evvotix.merlinwarehouse;

import java.util.ArrayList;

public class StructSOPPickingBatch {
    int Batch, BatchID;
    String FirstLocation;
    int Lines;
    /**
     * Only this field is private; the others have package access, so code in this package can
     * change them without going through the setters.
     */
    private ArrayList<String> Totes;
    String Delivery;
    boolean PartPicked;

    public StructSOPPickingBatch(){
        Batch = 0;
        BatchID = 0;
        FirstLocation = "";
        Lines = 0;
        Totes = new ArrayList<>();
        Delivery = "";
        PartPicked = false;
    }
    public int getBatch(){
        return Batch;
    }
    public void setBatch(int lBatch){
        Batch = lBatch;
    }
    public int getBatchID(){
        return BatchID;
    }
    public void setBatchID(int lBatchID){
        BatchID = lBatchID;
    }
    public String getFirstLocation(){
        return FirstLocation;
    }
    public void setFirstLocation(String lFirstLocation){
        FirstLocation = lFirstLocation;
    }
    public int getLines(){
        return Lines;
    }
    public void setLines(int lLines){
        Lines = lLines;
    }
    /**
     * Returns the list itself, not a copy, so a caller that adds or removes totes changes this
     * batch directly.
     */
    public ArrayList<String> getTotes(){
        return Totes;
    }
    /**
     * Keeps the caller's list reference, so later changes to that list show up here, and passing
     * null makes getTotes return null.
     */
    public void setTotes(ArrayList<String> lTotes){
        Totes = lTotes;
    }
    public String getDelivery(){
        return Delivery;
    }
    public void setDelivery(String lDelivery){
        Delivery = lDelivery;
    }
    public boolean isPartPicked(){
        return PartPicked;
    }
    public void setPartPicked(boolean lPartPicked){
        PartPicked = lPartPicked;
    }
}
