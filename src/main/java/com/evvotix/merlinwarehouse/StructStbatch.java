/*
 * Describes one stock batch (stock and batch ids, part, bin, lot, remaining and allocated
 * quantities, expiry, quarantine flag and description) and makes it Parcelable for passing between
 * Android components. writeToParcel writes the 14 fields in declaration order, and the Parcel
 * constructor, reached via CREATOR, reads them back in the same order.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructStbatch implements Parcelable {

    private int Stockid = 0;
    private String Part = "";
    private String Bin = "";
    private String Lot = "";
    /**
     * QtyRemain and QtyAlloc are boxed Double objects but are written with writeDouble, which
     * unboxes them. They must be non-null when writeToParcel runs or it throws
     * NullPointerException, while readDouble always restores a non-null value.
     */
    private Double QtyRemain = 0d;
    private String ExpiryDate = "";
    /**
     * Dp, Uoi and WinesFlag have no initializer and so start at Java's default of 0. Desc1 starts
     * as null, unlike the other strings, which start empty.
     */
    private int Dp;
    private int Uoi;
    private int WinesFlag;
    private Double QtyAlloc = 0d;
    private int Quarantine = 0;
    private String Desc1;
    private int Stbatchid = 0;
    private String BinType = "";
    public StructStbatch() {
        super();
    }

    /**
     * Android looks this field up by the name CREATOR. createFromParcel delegates to the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator CREATOR = new Creator() {
        public StructStbatch createFromParcel(Parcel Swwages) {
            return new StructStbatch(Swwages);
        }

        public StructStbatch[] newArray(int size) {
            return new StructStbatch[size];
        }
    };

    /**
     * Reads ints, strings and doubles in exactly the write order, and any mismatch shifts every
     * later field.
     */
    public StructStbatch(Parcel Swwages) {
        super();

        Stockid = Swwages.readInt();
        Part = Swwages.readString();
        Bin = Swwages.readString();
        Lot = Swwages.readString();
        QtyRemain = Swwages.readDouble();
        ExpiryDate = Swwages.readString();
        Dp = Swwages.readInt();
        Uoi = Swwages.readInt();
        WinesFlag = Swwages.readInt();
        QtyAlloc = Swwages.readDouble();
        Quarantine = Swwages.readInt();
        Desc1 = Swwages.readString();
        Stbatchid = Swwages.readInt();
        BinType = Swwages.readString();
    }

    public int getStockid() {
        return Stockid;
    }
    public void setStockid(int x) {Stockid = x;}
    public String getPart() {
        return Part;
    }
    public void setPart(String x) {Part = x;}
    public String getBin() {
        return Bin;
    }
    public void setBin(String x) {Bin = x;}
    public String getLot() {return Lot;      }
    public void setLot(String x) {Lot = x;}
    public Double getQtyRemain() {return QtyRemain;}
    public void setQtyRemain(Double x) {QtyRemain = x;}
    public String getExpiryDate() {
        return ExpiryDate;
    }
    public void setExpiryDate(String x) {ExpiryDate = x;}
    public int getDp() { return Dp;}
    public void setDp(int x) {Dp = x;    }
    public int getUoi() {return Uoi;}
    public void setUoi(int x) {Uoi = x;}
    public int getWinesFlag() {return WinesFlag;}
    public void setWinesFlag(int x) {WinesFlag = x;};
    public Double getQtyAlloc() {return QtyAlloc;}
    public void setQtyAlloc(Double x) {QtyAlloc = x;}
    public int getQuarantine() {return Quarantine;}
    public void setQuarantine(int x) {Quarantine = x;}
    public String getDesc1() {return Desc1;}
    public void setDesc1(String x) {Desc1 = x;}
    public int getStbatchid() {return Stbatchid;}
    public void setStbatchid(int x) {Stbatchid = x;}
    public String getBinType() {
        return BinType;
    }
    public void setBinType(String x) {BinType = x;}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored, and a null Desc1 is written and read back as null.
     */
    @Override
    public void writeToParcel(Parcel Swwages, int i) {
        Swwages.writeInt(Stockid);
        Swwages.writeString(Part);
        Swwages.writeString(Bin);
        Swwages.writeString(Lot);
        Swwages.writeDouble(QtyRemain);
        Swwages.writeString(ExpiryDate);
        Swwages.writeInt(Dp);
        Swwages.writeInt(Uoi);
        Swwages.writeInt(WinesFlag);
        Swwages.writeDouble(QtyAlloc);
        Swwages.writeInt(Quarantine);
        Swwages.writeString(Desc1);
        Swwages.writeInt(Stbatchid);
        Swwages.writeString(BinType);
    }
}
