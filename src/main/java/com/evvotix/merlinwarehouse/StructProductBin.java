/*
 * Links a stock item to a bin, using ids for the bin min-max record, stock, bin and bin type, plus
 * part, description, bin code and bin type name as text. It is Parcelable. writeToParcel and the
 * Parcel constructor must stay in step: two ints, three strings, two ints, then one string.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructProductBin implements Parcelable {

    /**
     * Every field starts at 0 or an empty string when the no-argument constructor is used.
     */
    private int BinMinMaxId = 0;
    private int StockId = 0;
    private String Part = "";
    private String Desc1 = "";
    private String Bin = "";
    private int BinTypeId = 0;
    private int BinsId = 0;
    private String BinType = "";

    /**
     * Reads fields in writeToParcel's order; adding or reordering a field in only one of the two
     * methods shifts every value read after it.
     */
    public StructProductBin(Parcel in) {
        this.BinMinMaxId = in.readInt();
        this.StockId = in.readInt();
        this.Part = in.readString();
        this.Desc1 = in.readString();
        this.Bin = in.readString();
        this.BinTypeId = in.readInt();
        this.BinsId = in.readInt();
        this.BinType = in.readString();
    }

    public StructProductBin() {

    }

    /**
     * Android finds this static field by name when it rebuilds objects from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {

        public StructProductBin createFromParcel(Parcel in) {
            return new StructProductBin(in);
        }

        public StructProductBin[] newArray(int size) {
            return new StructProductBin[size];
        }
    };

    public int getBinMinMaxId() {
        return BinMinMaxId;
    }

    public void setBinMinMaxId(int binMinMaxId) {
        this.BinMinMaxId = binMinMaxId;
    }

    public int getStockId() {
        return StockId;
    }

    public void setStockId(int stockId) {
        this.StockId = stockId;
    }

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        this.Part = part;
    }

    public String getDesc1() {
        return Desc1;
    }

    public void setDesc1(String desc1) {
        this.Desc1 = desc1;
    }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        this.Bin = bin;
    }

    public int getBinTypeId() {
        return BinTypeId;
    }

    public void setBinTypeId(int binTypeId) {
        this.BinTypeId = binTypeId;
    }

    public int getBinsId() {
        return BinsId;
    }

    public void setBinsId(int binsId) {
        this.BinsId = binsId;
    }

    public String getBinType() {
        return BinType;
    }

    public void setBinType(String binType) {
        this.BinType = binType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. A string set to null is written as null and comes back as null.
     */
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(this.BinMinMaxId);
        out.writeInt(this.StockId);
        out.writeString(this.Part);
        out.writeString(this.Desc1);
        out.writeString(this.Bin);
        out.writeInt(this.BinTypeId);
        out.writeInt(this.BinsId);
        out.writeString(this.BinType);

    }
}
