/*
 * Describes one package of a sales order: its head id, reference, order, delivery account,
 * postcode and type, a bin and bin route, counts and sequence numbers, and integer loaded and
 * no-load flags. It implements Parcelable so it can be handed between Android components.
 * writeToParcel writes all seventeen fields, and the Parcel constructor, reached through CREATOR,
 * reads them back in identical order. Company starts at 1 rather than 0, both in its field
 * initializer and in the no-argument constructor, while every other int starts at 0 and every
 * String starts empty.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructPackage implements Parcelable {
    /**
     * This field has no initializer, but as an int it is zero before any constructor body runs,
     * and the no-argument constructor sets it to zero explicitly.
     */
    private int Soppackageheadid                    ;
    private String Reference      = ""             ;
    private String SalesOrder     = ""             ;
    private int Loaded            = 0              ;
    /**
     * Company defaults to 1, not 0, so a fresh object never shows zero here.
     */
    private int Company           = 1              ;
    private String Depot          = ""             ;
    private int Sequence          = 0              ;
    private int OrderCount        = 0              ;
    /**
     * OrigSequence is a separate int from Sequence; setSequence does not touch it, so the two can
     * differ.
     */
    private int OrigSequence      = 0              ;
    private String DelAccount     = ""             ;
    private String PackageType    = ""             ;
    private String DelPostcode    = ""             ;
    private String Bin    = ""                     ;
    private int OrderBinCount               = 0                  ;
    private String BinRoute                 = ""                 ;
    private int Adesheadid                  = 0                  ;
    private int NoLoad                      = 0                  ;

    public int getSoppackageheadid() {
        return Soppackageheadid;
    }

    public void setSoppackageheadid(int soppackageheadid) {
        Soppackageheadid = soppackageheadid;
    }

    public String getReference() {
        return Reference;
    }

    public void setReference(String reference) {
        Reference = reference;
    }

    public String getSalesOrder() {
        return SalesOrder;
    }

    public void setSalesOrder(String salesOrder) {
        SalesOrder = salesOrder;
    }

    public int getLoaded() {
        return Loaded;
    }

    public void setLoaded(int loaded) {
        Loaded = loaded;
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

    public int getSequence() {
        return Sequence;
    }

    public void setSequence(int sequence) {
        Sequence = sequence;
    }

    public int getOrderCount() {
        return OrderCount;
    }

    public void setOrderCount(int orderCount) {
        OrderCount = orderCount;
    }

    public int getOrigSequence() {
        return OrigSequence;
    }

    public void setOrigSequence(int origSequence) {
        OrigSequence = origSequence;
    }

    public String getDelAccount() {
        return DelAccount;
    }

    public void setDelAccount(String delAccount) {
        DelAccount = delAccount;
    }

    public String getPackageType() {
        return PackageType;
    }

    public void setPackageType(String packageType) {
        PackageType = packageType;
    }

    public String getDelPostcode() {
        return DelPostcode;
    }

    public void setDelPostcode(String delPostcode) {
        DelPostcode = delPostcode;
    }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        Bin = bin;
    }

    public int getOrderBinCount() {
        return OrderBinCount;
    }

    public void setOrderBinCount(int orderBinCount) {
        OrderBinCount = orderBinCount;
    }

    public String getBinRoute() {
        return BinRoute;
    }

    public void setBinRoute(String binRoute) {
        BinRoute = binRoute;
    }

    public int getAdesheadid() {
        return Adesheadid;
    }

    public void setAdesheadid(int adesheadid) {
        Adesheadid = adesheadid;
    }

    public int getNoLoad() {
        return NoLoad;
    }

    public void setNoLoad(int noLoad) {
        NoLoad = noLoad;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order is int, String, String, int, int, String, three ints, four Strings, int,
        // String, int, int. The Parcel constructor reads the same list: for example, Company is
        // the fifth value both ways. A field added or moved in one list but not the other shifts
        // every later read.
        dest.writeInt(Soppackageheadid);
        dest.writeString(Reference);
        dest.writeString(SalesOrder);
        dest.writeInt(Loaded);
        dest.writeInt(Company);
        dest.writeString(Depot);
        dest.writeInt(Sequence);
        dest.writeInt(OrderCount);
        dest.writeInt(OrigSequence);
        dest.writeString(DelAccount);
        dest.writeString(PackageType);
        dest.writeString(DelPostcode);
        dest.writeString(Bin);
        dest.writeInt(OrderBinCount);
        dest.writeString(BinRoute);
        dest.writeInt(Adesheadid);
        dest.writeInt(NoLoad);
    }

    // 2nd constructor that takes a Parcel as a parameter
    /*
     *  To make it simple to construct the class from an Intent
     *
     *  MyClass myClass = intent.getExtras().getParcelable();
     */
    public StructPackage(Parcel in)
    {
        // Field initializers run first and are then overwritten by each read below, so only the
        // parceled values survive.
        Soppackageheadid = in.readInt();
        Reference = in.readString();
        SalesOrder = in.readString();
        Loaded = in.readInt();
        Company = in.readInt();
        Depot = in.readString();
        Sequence = in.readInt();
        OrderCount = in.readInt();
        OrigSequence = in.readInt();
        DelAccount = in.readString();
        PackageType = in.readString();
        DelPostcode = in.readString();
        Bin = in.readString();
        OrderBinCount = in.readInt();
        BinRoute = in.readString();
        Adesheadid = in.readInt();
        NoLoad = in.readInt();
    }
    public StructPackage() {
        // This repeats the field initializers, including Company = 1. Because the constructor body
        // runs after them, its values are the ones that take effect.
        Soppackageheadid = 0                     ;
        Reference = ""                           ;
        SalesOrder = ""                          ;
        Loaded = 0                               ;
        Company = 1                              ;
        Depot = ""                               ;
        Sequence = 0                             ;
        OrderCount = 0                           ;
        OrigSequence = 0                         ;
        DelAccount = ""                          ;
        PackageType = ""                         ;
        DelPostcode = ""                         ;
        Bin = ""                                 ;
        OrderBinCount               = 0                  ;
        BinRoute                 = ""                 ;
        Adesheadid                  = 0                  ;
        NoLoad                      = 0                  ;
    }
    //*** Parcelable Methods ***//


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        // The Android framework uses this to rebuild a StructPackage from a Parcel, and newArray
        // lets it allocate typed arrays of a given size.
        public StructPackage createFromParcel(Parcel in)
        {
            return new StructPackage(in);
        }
        public StructPackage[] newArray(int size)
        {
            return new StructPackage[size];
        }
    };

}
