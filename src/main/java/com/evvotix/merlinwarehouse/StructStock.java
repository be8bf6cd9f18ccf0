/*
 * Carries one stock record's identity, descriptions, location, quantities and flags between
 * screens, both as a mutable bean through its getters and setters and as an Android Parcelable.
 * writeToParcel and the Parcel constructor must stay in step: they walk the same forty-two fields
 * in one fixed order, and CREATOR hands parcels back to that constructor. New instances start with
 * zero numbers and empty strings, so getters return non-null values until a setter or an
 * unparcelled null string changes that.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructStock implements Parcelable {
    private int Stockid=0;
    /**
     * String fields default to empty and go through writeString and readString, which also carry
     * null. Integer fields default to 0 and go through writeInt and readInt.
     */
    private String Part="";
    private String Desc1="";
    private String Desc2="";
    private String Desc3="";
    private String Desc4="";
    private String Desc5="";
    /**
     * Quantities are boxed Double rather than double. They start at zero and the Parcel
     * constructor always refills them with non-null values, so only a setter can introduce null.
     */
    private Double Qty=0.0d;
    private String Duoi="";
    private int Uoi=0;
    private int Dp=0;
    /**
     * WinesFlag, StockType, FlagSerial, CheckRequired, SttakeFlag and FlagKit are ints, not
     * booleans, so any integer value is stored and parcelled unchanged.
     */
    private int WinesFlag=0;
    private int StockType=0;
    private int FlagSerial=0;
    private String Bin="";
    private String Lot="";
    private Double BarcodeQty=0.0d;
    /**
     * BarcodeQty and the eleven Doubles from QtyOnHand to QtyWIP are written one after another
     * with writeDouble. Because every slot has the same type, reordering any of them would swap
     * quantities silently rather than fail.
     */
    private Double QtyOnHand=0d;
    private Double QtyAlloc=0d;
    private Double QtyPicked=0d;
    private Double QtyOnOrder=0d;
    private Double QtyProduction=0d;
    private Double QtyQuarantine=0d;
    private Double QtyForward=0d;
    private Double QtyInTransit=0d;
    private Double UnitsFwd=0d;
    private Double PurchFwd=0d;
    private Double QtyWIP=0d;
    /**
     * Accessed through getCheckrequired and setCheckrequired, whose casing differs from the
     * field's.
     */
    private int CheckRequired=0;
    private Double QtyCounted=0d;
    private int SttakeFlag=0;
    private String BinPrefix="";
    private String PalletRef="";
    private String MPN="";
    private int Stbatchid=0;
    private Double PalletQty=0d;
    private Double Cost=0d;
    private String MainSupplier="";
    /**
     * Kept as a string exactly as set; no date parsing or format check happens here.
     */
    private String DateExpire="";
    private int FlagKit=0;
    private String Barcode="";
    private String CountNotes="";

    /**
     * Leaves every field at its declared default, for building a record field by field through the
     * setters.
     */
    public StructStock(){
    }
    /**
     * Rebuilds a record from a parcel written by writeToParcel, reading each value in the same
     * order and with the same type. Example: if a new int were written after Stockid but not read
     * here, Part would consume that int's bytes as a string, and every later field would be
     * shifted, giving garbage or an exception.
     */
    public StructStock(Parcel p){
        Stockid = p.readInt();
        Part = p.readString();
        Desc1 = p.readString();
        Desc2 = p.readString();
        Desc3 = p.readString();
        Desc4 = p.readString();
        Desc5 = p.readString();
        // readDouble yields a primitive that is boxed into the Double field, so quantities read
        // from a parcel are never null.
        Qty = p.readDouble();
        Duoi = p.readString();
        Uoi = p.readInt();
        Dp = p.readInt();
        WinesFlag = p.readInt();
        StockType = p.readInt();
        FlagSerial = p.readInt();
        Bin = p.readString();
        Lot = p.readString();
        BarcodeQty = p.readDouble();
        QtyOnHand = p.readDouble();
        QtyAlloc = p.readDouble();
        QtyPicked = p.readDouble();
        QtyOnOrder = p.readDouble();
        QtyProduction = p.readDouble();
        QtyQuarantine = p.readDouble();
        QtyForward = p.readDouble();
        QtyInTransit = p.readDouble();
        UnitsFwd = p.readDouble();
        PurchFwd = p.readDouble();
        QtyWIP = p.readDouble();
        CheckRequired = p.readInt();
        QtyCounted = p.readDouble();
        SttakeFlag = p.readInt();
        BinPrefix = p.readString();
        PalletRef = p.readString();
        MPN = p.readString();
        Stbatchid = p.readInt();
        PalletQty = p.readDouble();
        Cost = p.readDouble();
        MainSupplier = p.readString();
        DateExpire = p.readString();
        FlagKit = p.readInt();
        Barcode = p.readString();
        CountNotes = p.readString();
    }

    /**
     * Getters return the stored references directly. A returned Double or String is immutable, so
     * callers cannot alter the record through it.
     */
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

    public String getDesc1() {
        return Desc1;
    }

    public void setDesc1(String desc1) {
        Desc1 = desc1;
    }

    public String getDesc2() {
        return Desc2;
    }

    public void setDesc2(String desc2) {
        Desc2 = desc2;
    }

    public String getDesc3() {
        return Desc3;
    }

    public void setDesc3(String desc3) {
        Desc3 = desc3;
    }

    public String getDesc4() {
        return Desc4;
    }

    public void setDesc4(String desc4) {
        Desc4 = desc4;
    }

    public String getDesc5() {
        return Desc5;
    }

    public void setDesc5(String desc5) {
        Desc5 = desc5;
    }

    public Double getQty() {
        return Qty;
    }

    public void setQty(Double qty) {
        Qty = qty;
    }

    public String getDuoi() {
        return Duoi;
    }

    public void setDuoi(String duoi) {
        Duoi = duoi;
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

    public int getWinesFlag() {
        return WinesFlag;
    }

    public void setWinesFlag(int winesFlag) {
        WinesFlag = winesFlag;
    }

    public int getStockType() {
        return StockType;
    }

    public void setStockType(int stockType) {
        StockType = stockType;
    }

    public int getFlagSerial() {
        return FlagSerial;
    }

    public void setFlagSerial(int flagSerial) {
        FlagSerial = flagSerial;
    }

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

    public Double getBarcodeQty() {
        return BarcodeQty;
    }

    public void setBarcodeQty(Double barcodeQty) {
        BarcodeQty = barcodeQty;
    }

    public Double getQtyOnHand() {
        return QtyOnHand;
    }

    public void setQtyOnHand(Double qtyOnHand) {
        QtyOnHand = qtyOnHand;
    }

    public Double getQtyAlloc() {
        return QtyAlloc;
    }

    public void setQtyAlloc(Double qtyAlloc) {
        QtyAlloc = qtyAlloc;
    }

    public Double getQtyPicked() {
        return QtyPicked;
    }

    public void setQtyPicked(Double qtyPicked) {
        QtyPicked = qtyPicked;
    }

    public Double getQtyOnOrder() {
        return QtyOnOrder;
    }

    public void setQtyOnOrder(Double qtyOnOrder) {
        QtyOnOrder = qtyOnOrder;
    }

    public Double getQtyProduction() {
        return QtyProduction;
    }

    public void setQtyProduction(Double qtyProduction) {
        QtyProduction = qtyProduction;
    }

    public Double getQtyQuarantine() {
        return QtyQuarantine;
    }

    public void setQtyQuarantine(Double qtyQuarantine) {
        QtyQuarantine = qtyQuarantine;
    }

    public Double getQtyForward() {
        return QtyForward;
    }

    public void setQtyForward(Double qtyForward) {
        QtyForward = qtyForward;
    }

    public Double getQtyInTransit() {
        return QtyInTransit;
    }

    public void setQtyInTransit(Double qtyInTransit) {
        QtyInTransit = qtyInTransit;
    }

    public Double getUnitsFwd() {
        return UnitsFwd;
    }

    public void setUnitsFwd(Double unitsFwd) {
        UnitsFwd = unitsFwd;
    }

    public Double getPurchFwd() {
        return PurchFwd;
    }

    public void setPurchFwd(Double purchFwd) {
        PurchFwd = purchFwd;
    }

    public Double getQtyWIP() {
        return QtyWIP;
    }

    public void setQtyWIP(Double qtyWIP) {
        QtyWIP = qtyWIP;
    }

    public int getCheckrequired() {
        return CheckRequired;
    }

    public void setCheckrequired(int checkrequired) {
        CheckRequired = checkrequired;
    }

    public Double getQtyCounted() {
        return QtyCounted;
    }

    public void setQtyCounted(Double qtyCounted) {
        QtyCounted = qtyCounted;
    }

    public int getSttakeFlag() {
        return SttakeFlag;
    }

    public void setSttakeFlag(int sttakeFlag) {
        SttakeFlag = sttakeFlag;
    }

    public String getBinPrefix() {
        return BinPrefix;
    }

    public void setBinPrefix(String binPrefix) {
        BinPrefix = binPrefix;
    }

    public String getPalletRef() {
        return PalletRef;
    }

    public void setPalletRef(String palletRef) {
        PalletRef = palletRef;
    }

    public String getMPN() {
        return MPN;
    }

    public void setMPN(String MPN) {
        this.MPN = MPN;
    }

    public int getStbatchid() {
        return Stbatchid;
    }

    public void setStbatchid(int stbatchid) {
        Stbatchid = stbatchid;
    }

    public Double getPalletQty() {
        return PalletQty;
    }

    public void setPalletQty(Double palletQty) {
        PalletQty = palletQty;
    }

    public Double getCost() {
        return Cost;
    }

    public void setCost(Double cost) {
        Cost = cost;
    }

    public String getMainSupplier() {
        return MainSupplier;
    }

    public void setMainSupplier(String mainSupplier) {
        MainSupplier = mainSupplier;
    }

    public String getDateExpire() {
        return DateExpire;
    }

    public void setDateExpire(String dateExpire) {
        DateExpire = dateExpire;
    }

    public int getFlagKit() {
        return FlagKit;
    }

    public void setFlagKit(int flagKit) {
        FlagKit = flagKit;
    }

    public String getBarcode() {
        return Barcode;
    }

    public void setBarcode(String barcode) {
        Barcode = barcode;
    }

    public String getCountNotes() {
        return CountNotes;
    }

    public void setCountNotes(String countNotes) {
        CountNotes = countNotes;
    }

    /**
     * Returns 0 because no field is a file descriptor, so the parcel needs no special content
     * flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the exact order and type that the Parcel constructor reads them, and
     * flags is ignored. Any field that is added or moved must change both methods together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Stockid);
        dest.writeString(Part);
        dest.writeString(Desc1);
        dest.writeString(Desc2);
        dest.writeString(Desc3);
        dest.writeString(Desc4);
        dest.writeString(Desc5);
        // Unboxes Qty, and the same happens for every Double below, so each one must be non-null
        // at this point or a NullPointerException is thrown.
        dest.writeDouble(Qty);
        dest.writeString(Duoi);
        dest.writeInt(Uoi);
        dest.writeInt(Dp);
        dest.writeInt(WinesFlag);
        dest.writeInt(StockType);
        dest.writeInt(FlagSerial);
        dest.writeString(Bin);
        dest.writeString(Lot);
        dest.writeDouble(BarcodeQty);
        dest.writeDouble(QtyOnHand);
        dest.writeDouble(QtyAlloc);
        dest.writeDouble(QtyPicked);
        dest.writeDouble(QtyOnOrder);
        dest.writeDouble(QtyProduction);
        dest.writeDouble(QtyQuarantine);
        dest.writeDouble(QtyForward);
        dest.writeDouble(QtyInTransit);
        dest.writeDouble(UnitsFwd);
        dest.writeDouble(PurchFwd);
        dest.writeDouble(QtyWIP);
        dest.writeInt(CheckRequired);
        dest.writeDouble(QtyCounted);
        dest.writeInt(SttakeFlag);
        dest.writeString(BinPrefix);
        dest.writeString(PalletRef);
        dest.writeString(MPN);
        dest.writeInt(Stbatchid);
        dest.writeDouble(PalletQty);
        dest.writeDouble(Cost);
        dest.writeString(MainSupplier);
        dest.writeString(DateExpire);
        dest.writeInt(FlagKit);
        dest.writeString(Barcode);
        dest.writeString(CountNotes);
    }

    /**
     * Android finds this field by the name CREATOR when reading a StructStock back from a parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public StructStock createFromParcel(Parcel p) {
            return new StructStock(p);
        }

        // Returns an array of s null slots for the framework to fill; no records are created.
        public StructStock[] newArray(int s) {
            return new StructStock[s];
        }
    };

}
