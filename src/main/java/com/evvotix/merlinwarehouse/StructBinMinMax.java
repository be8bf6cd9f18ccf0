/*
 * Holds one stock item's minimum and maximum levels for a single bin, with the bin name and type
 * and a live flag, so Android can pass it between components as a Parcelable. writeToParcel
 * flattens the eight fields in a fixed order. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order, so the two lists must always change together.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructBinMinMax implements Parcelable {
    private int Binminmaxid = 0                         ;
    private int Stockid = 0                             ;
    private int Binsid = 0                              ;
    private String Bin = ""                             ;
    /**
     * MinStock and MaxStock are boxed Doubles, but writeToParcel unboxes them through writeDouble,
     * so both must be non-null whenever the object is parceled.
     */
    private Double MinStock = Double.valueOf(0)         ;
    private Double MaxStock = Double.valueOf(0)         ;
    private int LiveFlag    = 0                         ;
    private String BinType = ""                         ;

    public int getBinminmaxid() {
        return Binminmaxid;
    }

    public void setBinminmaxid(int binminmaxid) {
        Binminmaxid = binminmaxid;
    }

    public int getStockid() {
        return Stockid;
    }

    public void setStockid(int stockid) {
        Stockid = stockid;
    }

    public int getBinsid() {
        return Binsid;
    }

    public void setBinsid(int binsid) {
        Binsid = binsid;
    }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        Bin = bin;
    }

    public Double getMinStock() {
        return MinStock;
    }

    public void setMinStock(Double minStock) {
        MinStock = minStock;
    }

    public Double getMaxStock() {
        return MaxStock;
    }

    public void setMaxStock(Double maxStock) {
        MaxStock = maxStock;
    }

    public int getLiveFlag() {
        return LiveFlag;
    }

    public void setLiveFlag(int liveFlag) {
        LiveFlag = liveFlag;
    }

    public String getBinType() {
        return BinType;
    }

    public void setBinType(String binType) {
        BinType = binType;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The layout is int, int, int, String, double, double, int, String, and the Parcel
        // constructor reads exactly this sequence. A field added, removed or reordered here must
        // be mirrored there, or every later field is read from the wrong bytes.
        dest.writeInt(Binminmaxid);
        dest.writeInt(Stockid);
        dest.writeInt(Binsid);
        dest.writeString(Bin);
        dest.writeDouble(MinStock);
        dest.writeDouble(MaxStock);
        dest.writeInt(LiveFlag);
        dest.writeString(BinType);
    }

    // 2nd constructor that takes a Parcel as a parameter
        public StructBinMinMax(Parcel in)
    {
        Binminmaxid = in.readInt();
        Stockid = in.readInt();
        Binsid = in.readInt();
        Bin = in.readString();
        MinStock = in.readDouble();
        MaxStock = in.readDouble();
        LiveFlag = in.readInt();
        BinType = in.readString();
    }
    /**
     * Keeps the declared defaults: zero ids and flag, empty strings and 0.0 levels.
     */
    public StructBinMinMax() { }
    //*** Parcelable Methods ***//
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public StructBinMinMax createFromParcel(Parcel in)
        {
            return new StructBinMinMax(in);
        }
        public StructBinMinMax[] newArray(int size)
        {
            return new StructBinMinMax[size];
        }
    };
}
