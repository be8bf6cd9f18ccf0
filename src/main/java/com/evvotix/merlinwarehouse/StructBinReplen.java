/*
 * Describes one replenishment move of a stock item from one bin to another: part, description, lot
 * and MPN, both bins and their types, quantities, and a min/max record id. It implements
 * Parcelable so these objects can travel between Android components. writeToParcel writes the
 * seventeen fields in declaration order, and the Parcel constructor, invoked by CREATOR, reads
 * them back in the same order. Every field starts at zero or an empty string, so an object from
 * the no-argument constructor can be parceled before any setter runs.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructBinReplen implements Parcelable {
    private int Stockid         = 0;
    private String Part         = "";
    private String Desc         = "";
    private String FromBin      = "";
    private String ToBin        = "";
    /**
     * Qty, QtyTransfer and QtyAvail are boxed Doubles that writeToParcel unboxes through
     * writeDouble, so none of them may be null when the object is parceled.
     */
    private Double Qty          = Double.valueOf(0);
    private int Wines           = 0;
    private int Uoi             = 0;
    private int Dp              = 0;
    private String Lot     = "";
    private Double QtyTransfer  = Double.valueOf(0);
    private String MPN          = "";
    private int Binminmaxid     = 0;
    private Double QtyAvail     = Double.valueOf(0);
    private String Transfers    = "";
    private String FromBinType  = "";
    private String ToBinType    = "";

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

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public String getFromBin() {
        return FromBin;
    }

    public void setFromBin(String fromBin) {
        FromBin = fromBin;
    }

    public String getToBin() {
        return ToBin;
    }

    public void setToBin(String toBin) {
        ToBin = toBin;
    }

    public Double getQty() {
        return Qty;
    }

    public void setQty(Double qty) {
        Qty = qty;
    }

    public int getWines() {
        return Wines;
    }

    public void setWines(int wines) {
        Wines = wines;
    }

    public int getUoi() {
        return Uoi;
    }

    public void setUoi(int uoi) {
        Uoi = uoi;
    }

    public int getDp() {
        return Dp;
    }

    public void setDp(int dp) {
        Dp = dp;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    public Double getQtyTransfer() {
        return QtyTransfer;
    }

    public void setQtyTransfer(Double qtyTransfer) {
        QtyTransfer = qtyTransfer;
    }

    public String getMPN() {
        return MPN;
    }

    public void setMPN(String MPN) {
        this.MPN = MPN;
    }

    public int getBinminmaxid() {
        return Binminmaxid;
    }

    public void setBinminmaxid(int binminmaxid) {
        Binminmaxid = binminmaxid;
    }

    public Double getQtyAvail() {
        return QtyAvail;
    }

    public void setQtyAvail(Double qtyAvail) {
        QtyAvail = qtyAvail;
    }

    public String getTransfers() {
        return Transfers;
    }

    public void setTransfers(String transfers) {
        Transfers = transfers;
    }

    public String getFromBinType() {
        return FromBinType;
    }

    public void setFromBinType(String fromBinType) {
        FromBinType = fromBinType;
    }

    public String getToBinType() {
        return ToBinType;
    }

    public void setToBinType(String toBinType) {
        ToBinType = toBinType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order is int, four Strings, double, three ints, String, double, String, int,
        // double, three Strings. The constructor below reads the same sequence: for example, Qty
        // is the sixth value written and the sixth read. A field inserted before it on one side
        // only would shift every later read.
        dest.writeInt(Stockid);
        dest.writeString(Part);
        dest.writeString(Desc);
        dest.writeString(FromBin);
        dest.writeString(ToBin);
        dest.writeDouble(Qty);
        dest.writeInt(Wines);
        dest.writeInt(Uoi);
        dest.writeInt(Dp);
        dest.writeString(Lot);
        dest.writeDouble(QtyTransfer);
        dest.writeString(MPN);
        dest.writeInt(Binminmaxid);
        dest.writeDouble(QtyAvail);
        dest.writeString(Transfers);
        dest.writeString(FromBinType);
        dest.writeString(ToBinType);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a Parcel carries no field
     * names, so position is the only link between a value and its field.
     */
    public StructBinReplen(Parcel in)
    {
        Stockid = in.readInt();
        Part = in.readString();
        Desc = in.readString();
        FromBin = in.readString();
        ToBin = in.readString();
        Qty = in.readDouble();
        Wines = in.readInt();
        Uoi = in.readInt();
        Dp = in.readInt();
        Lot = in.readString();
        QtyTransfer = in.readDouble();
        MPN = in.readString();
        Binminmaxid = in.readInt();
        QtyAvail = in.readDouble();
        Transfers = in.readString();
        FromBinType = in.readString();
        ToBinType = in.readString();
    }
    /**
     * Keeps the declared defaults, zero or an empty string for each field, until the setters fill
     * them.
     */
    public StructBinReplen() { }
    //*** Parcelable Methods ***//


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public StructBinReplen createFromParcel(Parcel in)
        {
            return new StructBinReplen(in);
        }
        public StructBinReplen[] newArray(int size)
        {
            return new StructBinReplen[size];
        }
    };
}
