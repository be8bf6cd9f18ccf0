/*
 * Describes one delivery record of a company: its id, company, numeric code, name, and two integer
 * flags for picking priority and loading. It implements Parcelable so it can be passed between
 * Android components, for example in an Intent extra. writeToParcel writes the six fields, and the
 * Parcel constructor, reached through CREATOR, reads them back in the same order.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructDelivery implements Parcelable
{
    private int Deliveryid      = 0;
    private int Company         = 0;
    private int Code            = 0;
    private String Name         = "";
    private int PriorityPicking = 0;
    private int FlagLoading     = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The sequence is int, int, int, String, int, int. The Parcel constructor depends on this
        // exact order, so a change on one side must be made on the other.
        dest.writeInt(Deliveryid);
        dest.writeInt(Company);
        dest.writeInt(Code);
        dest.writeString(Name);
        dest.writeInt(PriorityPicking);
        dest.writeInt(FlagLoading);
    }

    // 2nd constructor that takes a Parcel as a parameter
    /*
     *  To make it simple to construct the class from an Intent
     *
     *  MyClass myClass = intent.getExtras().getParcelable();
     */
    public StructDelivery(Parcel in)
    {
        Deliveryid = in.readInt();
        Company = in.readInt();
        Code = in.readInt();
        Name = in.readString();
        PriorityPicking = in.readInt();
        FlagLoading = in.readInt();
    }

    /**
     * Leaves the declared defaults: zero for every int and an empty Name.
     */
    public StructDelivery()
    {

    }

    //*** Parcelable Methods ***//
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // The Android framework calls this when unparceling. It delegates to the Parcel
        // constructor, so the field order is defined in one place.
        public StructDelivery createFromParcel(Parcel in)
        {
            return new StructDelivery(in);
        }
        public StructDelivery[] newArray(int size)
        {
            return new StructDelivery[size];
        }
    };


    public int getDeliveryid() {
        return Deliveryid;
    }

    public void setDeliveryid(int deliveryid) {
        Deliveryid = deliveryid;
    }

    public int getCompany() {
        return Company;
    }

    public void setCompany(int company) {
        Company = company;
    }

    public int getCode() {
        return Code;
    }

    public void setCode(int code) {
        Code = code;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getPriorityPicking() {
        return PriorityPicking;
    }

    public void setPriorityPicking(int priorityPicking) {
        PriorityPicking = priorityPicking;
    }

    public int getFlagLoading() {
        return FlagLoading;
    }

    public void setFlagLoading(int flagLoading) {
        FlagLoading = flagLoading;
    }
}
