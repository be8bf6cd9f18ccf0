/*
 * Represents one stock transaction line and can travel between Android components as a Parcelable.
 * It holds its IDs, part, transaction type, date and time as strings, bin, lot, quantity,
 * quarantine flag and reference, plus the integer fields Dp, WinesFlag and UOI. The Parcel
 * constructor and writeToParcel process the same fourteen fields in the same order, and CREATOR
 * routes unparcelling to that constructor.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructStockHistory implements Parcelable  {
    private int Sthistid = 0;
    private int Stockid = 0;
    private String Part = "";
    private String TranType = "";
    private String TranDate = "";
    private String TranTime = "";
    private String Bin = "";
    private String Lot = "";
    /**
     * Qty is the only boxed field. It starts at 0.0, and a null set through setQty would make
     * writeToParcel throw when unboxing it.
     */
    private Double Qty = 0.0d;
    private int FlagQuarantine=0;
    private String Reference = "";
    private int Dp=0;
    private int WinesFlag=0;
    private int UOI=0;

    public StructStockHistory(){}
    /**
     * Reads values in the order writeToParcel writes them. A mismatch, such as reading
     * FlagQuarantine before Qty, would take four bytes of the double as the int and misalign every
     * field after it.
     */
    public StructStockHistory(Parcel p){
        Sthistid = p.readInt();
        Stockid = p.readInt();
        Part = p.readString();
        TranType = p.readString();
        TranDate = p.readString();
        TranTime = p.readString();
        Bin = p.readString();
        Lot = p.readString();
        Qty = p.readDouble();
        FlagQuarantine = p.readInt();
        Reference = p.readString();
        Dp = p.readInt();
        WinesFlag = p.readInt();
        UOI = p.readInt();
    }

    public int getSthistid() {
        return Sthistid;
    }

    public void setSthistid(int sthistid) {
        Sthistid = sthistid;
    }

    public int getStockid() {
        return Stockid;
    }

    public void setStockid(int stockid) {
        Stockid = stockid;
    }

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        Part = part;
    }

    public String getTranType() {
        return TranType;
    }

    public void setTranType(String tranType) {
        TranType = tranType;
    }

    public String getTranDate() {
        return TranDate;
    }

    /**
     * TranDate and TranTime are stored as given; nothing here parses or validates their format.
     */
    public void setTranDate(String tranDate) {
        TranDate = tranDate;
    }

    public String getTranTime() {
        return TranTime;
    }

    public void setTranTime(String tranTime) { TranTime = tranTime; }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        Bin = bin;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    public Double getQty() {
        return Qty;
    }

    public void setQty(Double qty) {
        Qty = qty;
    }

    public int getFlagQuarantine() {
        return FlagQuarantine;
    }

    public void setFlagQuarantine(int flagQuarantine) {
        FlagQuarantine = flagQuarantine;
    }

    public String getReference() {
        return Reference;
    }

    public void setReference(String reference) {
        Reference = reference;
    }

    public int getDp() {
        return Dp;
    }

    public void setDp(int dp) {
        Dp = dp;
    }

    public int getWinesFlag() {
        return WinesFlag;
    }

    public void setWinesFlag(int winesFlag) {
        WinesFlag = winesFlag;
    }

    public int getUOI() {
        return UOI;
    }

    public void setUOI(int UOI) {
        this.UOI = UOI;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format for the Parcel constructor; flags is unused.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Sthistid);
        dest.writeInt(Stockid);
        dest.writeString(Part);
        dest.writeString(TranType);
        dest.writeString(TranDate);
        dest.writeString(TranTime);
        dest.writeString(Bin);
        dest.writeString(Lot);
        dest.writeDouble(Qty);
        dest.writeInt(FlagQuarantine);
        dest.writeString(Reference);
        dest.writeInt(Dp);
        dest.writeInt(WinesFlag);
        dest.writeInt(UOI);
    }

    /**
     * Android resolves this field by its name CREATOR. newArray returns s empty slots, and
     * createFromParcel builds one record per call.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StructStockHistory createFromParcel(Parcel p) {
            return new StructStockHistory(p);
        }

        public StructStockHistory[] newArray(int s) {
            return new StructStockHistory[s];
        }
    };
}
