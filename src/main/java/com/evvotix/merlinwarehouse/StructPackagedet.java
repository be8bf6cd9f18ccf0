/*
 * Holds one detail line of a package in nine plain fields and lets Android pass it between
 * components through a Parcel. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. CREATOR is the hook the platform calls to
 * rebuild an object from that data. Getters and setters give direct access and check nothing.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructPackagedet implements Parcelable {


    private int Soppackagedetid = 0;
    /**
     * Has no initializer, but as an int field it still starts at 0 like its neighbours.
     */
    private int Soppackageheadid;
    private int Sopdetid = 0;
    private String SalesOrder = "";
    private int SalesOrderSuffix = 0;
    private double Quantity =0;
    private int Adesdetid = 0;
    private int OrderLine = 0;
    private String Part = "";


    public StructPackagedet(){

    }

    /**
     * Reads each field in exactly the order writeToParcel writes it. A Parcel carries no field
     * names, so swapping two reads, or adding a field to only one of the two methods, makes every
     * later value come from the wrong position.
     */
    public StructPackagedet(Parcel in) {
        this.Soppackagedetid = in.readInt();
        this.Soppackageheadid = in.readInt();
        this.Sopdetid = in.readInt();
        this.SalesOrder = in.readString();
        this.SalesOrderSuffix = in.readInt();
        this.Quantity = in.readDouble();
        this.Adesdetid = in.readInt();
        this.OrderLine = in.readInt();
        this.Part = in.readString();


    }


    /**
     * Android finds this static field by name when unparcelling. newArray lets it build typed
     * arrays when a list of these objects is restored.
     */
    public static final Creator CREATOR = new Creator() {

        public StructPackagedet createFromParcel(Parcel in) {
            return new StructPackagedet(in);
        }

        public StructPackagedet[] newArray(int size) {
            return new StructPackagedet[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Quantity is written as a double, so a fractional quantity such as 2.5
     * survives the round trip unchanged.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.Soppackagedetid);
        out.writeInt(this.Soppackageheadid);
        out.writeInt(this.Sopdetid);
        out.writeString(this.SalesOrder);
        out.writeInt(this.SalesOrderSuffix);
        out.writeDouble(this.Quantity);
        out.writeInt(this.Adesdetid);
        out.writeInt(this.OrderLine);
        out.writeString(this.Part);

    }


    public int getSoppackageheadid() {
        return Soppackageheadid;
    }

    public void setSoppackageheadid(int soppackageheadid) {
        Soppackageheadid = soppackageheadid;
    }

    public String getSalesOrder() {
        return SalesOrder;
    }

    public void setSalesOrder(String salesOrder) {
        this.SalesOrder = salesOrder;
    }

    public int getSalesOrderSuffix() {
        return SalesOrderSuffix;
    }

    public void setSalesOrderSuffix(int SalesOrderSuffix) {
        this.SalesOrderSuffix = SalesOrderSuffix;
    }

    public int getSoppackagedetid() {
        return Soppackagedetid;
    }

    public void setSoppackagedetid(int soppackagedetid) {
        Soppackagedetid = soppackagedetid;
    }

    public int getSopdetid() {
        return Sopdetid;
    }

    public void setSopdetid(int sopdetid) {
        Sopdetid = sopdetid;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
    }

    public int getAdesdetid() {
        return Adesdetid;
    }

    public void setAdesdetid(int adesdetid) {
        Adesdetid = adesdetid;
    }

    public int getOrderLine() {
        return OrderLine;
    }

    public void setOrderLine(int orderLine) {
        OrderLine = orderLine;
    }

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        this.Part = part;
    }
}
