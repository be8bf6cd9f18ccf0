/*
 * Holds one tote record of eight fields and lets Android flatten it into a Parcel and rebuild it.
 * writeToParcel sets the field order, the Parcel constructor reached through CREATOR reads that
 * same order back, and both must change together when a field is added. The fields have package
 * access, so code in this package can read or change them directly as well as through the
 * accessors.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructSOPPickingTote implements Parcelable {
    int SOPPackageheadID;
    int BatchID;
    String Reference;
    String ToteReference;
    int Position;
    String SalesOrder;
    /**
     * Status is a String here, not an int, so it is written and read with the string calls of
     * Parcel.
     */
    String Status;
    String Carrier;

    /**
     * Gives every number 0 and every string an empty value, so nothing starts as null.
     */
    public StructSOPPickingTote(){
        SOPPackageheadID = 0;
        BatchID = 0;
        Reference = "";
        ToteReference = "";
        Position = 0;
        SalesOrder = "";
        Status = "";
        Carrier = "";
    }
    /**
     * Reads two ints, two strings, an int and three strings, which is the same sequence
     * writeToParcel writes; any mismatch shifts each later value into the wrong field.
     */
    public StructSOPPickingTote(Parcel source){
        SOPPackageheadID = source.readInt();
        BatchID = source.readInt();
        Reference = source.readString();
        ToteReference = source.readString();
        Position = source.readInt();
        SalesOrder = source.readString();
        Status = source.readString();
        Carrier = source.readString();
    }
    public int getSOPPackageheadID(){
        return SOPPackageheadID;
    }
    public void setSOPPackageheadID(int lSOPPackageheadID){
        SOPPackageheadID = lSOPPackageheadID;
    }
    public int getBatchID(){
        return BatchID;
    }
    public void setBatchID(int lBatchID){
        BatchID = lBatchID;
    }
    public String getReference(){
        return Reference;
    }
    public void setReference(String lReference){
        Reference = lReference;
    }
    public String getToteReference(){
        return ToteReference;
    }
    public void setToteReference(String lToteReference){
        ToteReference = lToteReference;
    }
    public int getPosition(){
        return Position;
    }
    public void setPosition(int lPosition){
        Position = lPosition;
    }
    public String getSalesOrder(){
        return SalesOrder;
    }
    public void setSalesOrder(String lSalesOrder){
        SalesOrder = lSalesOrder;
    }
    public String getStatus(){
        return Status;
    }
    public void setStatus(String lStatus){
        Status = lStatus;
    }
    public String getCarrier(){
        return Carrier;
    }
    public void setCarrier(String lCarrier){
        Carrier = lCarrier;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored, and this write order is the only layout the Parcel
        // constructor relies on.
        dest.writeInt(SOPPackageheadID);
        dest.writeInt(BatchID);
        dest.writeString(Reference);
        dest.writeString(ToteReference);
        dest.writeInt(Position);
        dest.writeString(SalesOrder);
        dest.writeString(Status);
        dest.writeString(Carrier);
    }
    /**
     * Android reads this field by name when unparcelling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Creator CREATOR = new Creator() {

        public StructSOPPickingTote createFromParcel(Parcel source) {
            return new StructSOPPickingTote(source);
        }

        public StructSOPPickingTote[] newArray(int size) {
            // Returns an array of the requested length filled with nulls.
            return new StructSOPPickingTote[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero states that the Parcel holds no file descriptors.
        return 0;
    }
}
