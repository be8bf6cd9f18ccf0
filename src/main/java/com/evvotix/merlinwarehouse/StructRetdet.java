/*
 * Carries one detail record of 29 fields as a mutable value object that Android can flatten into a
 * Parcel and rebuild, for example when handing it between activities or through an Intent.
 * writeToParcel writes every field in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two lists must stay aligned field for field.
 * Each field starts at zero or an empty string, and the getters and setters only read and assign,
 * with no range or null checks.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructRetdet implements Parcelable {
    private int Retdetid = 0;
    private int Ainvdetid = 0;
    private String Depot = "";
    private String Part = "";
    private String Desc = "";
    /**
     * Quantities are boxed Double rather than double, so they can hold null; the 0.0 default keeps
     * writeToParcel, which unboxes them, from throwing on a record that was never filled in.
     */
    private Double Qty = 0.0;
    private int Wines = 0;
    private int UOI = 0;
    private int DP = 0;
    private int OrderLine = 0;
    private int StockType = 0;
    private String DUOI = "";
    private String Lot = "";
    private String Bin = "";
    private String QuarantineBin = "";
    private int Action = 0;
    private int Status = 0;
    private Double QtyGRN = 0.0;
    private Double SupplierQtyGRN = 0.0;
    private String Reason = "";
    private String Notes = "";
    private int FlagNSU = 0;
    private String SupplierAccount = "";
    private String SupplierName = "";
    private int Stockid = 0;
    private int FlagQuarantine = 0;
    private Double QtyThisGRN = 0.0;
    private Double QtyOS = 0.0;
    private int FlagCredit = 0;

    /**
     * Leaves every field at its declared default, so a caller can build a record and fill it in
     * through the setters.
     */
    public StructRetdet(){

    }
    /**
     * Parcel stores values without names, so each read must match the type and position of the
     * matching write below; swapping, for example, the Depot and Part reads would load each value
     * into the other field, and a missing read shifts every later field.
     */
    public StructRetdet(Parcel source){
        Retdetid = source.readInt();
        Ainvdetid = source.readInt();
        Depot = source.readString();
        Part = source.readString();
        Desc = source.readString();
        // readDouble returns a primitive that is autoboxed here, so a record rebuilt from a Parcel
        // never holds a null quantity.
        Qty = source.readDouble();
        Wines = source.readInt();
        UOI = source.readInt();
        DP = source.readInt();
        OrderLine = source.readInt();
        StockType = source.readInt();
        DUOI = source.readString();
        Lot = source.readString();
        Bin = source.readString();
        QuarantineBin = source.readString();
        Action = source.readInt();
        Status = source.readInt();
        QtyGRN = source.readDouble();
        SupplierQtyGRN = source.readDouble();
        Reason = source.readString();
        Notes = source.readString();
        FlagNSU = source.readInt();
        SupplierAccount = source.readString();
        SupplierName = source.readString();
        Stockid = source.readInt();
        FlagQuarantine = source.readInt();
        QtyThisGRN = source.readDouble();
        QtyOS = source.readDouble();
        FlagCredit = source.readInt();
    }


    @Override
    public int describeContents() {
        // Zero signals that the flattened form contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Retdetid);
        dest.writeInt(Ainvdetid);
        dest.writeString(Depot);
        dest.writeString(Part);
        dest.writeString(Desc);
        // Unboxing happens here, so a Qty set to null through setQty throws NullPointerException
        // at this point rather than being written.
        dest.writeDouble(Qty);
        dest.writeInt(Wines);
        dest.writeInt(UOI);
        dest.writeInt(DP);
        dest.writeInt(OrderLine);
        dest.writeInt(StockType);
        dest.writeString(DUOI);
        dest.writeString(Lot);
        dest.writeString(Bin);
        dest.writeString(QuarantineBin);
        dest.writeInt(Action);
        dest.writeInt(Status);
        // QtyGRN and SupplierQtyGRN are unboxed in turn, so both must be non-null when the record
        // is parcelled.
        dest.writeDouble(QtyGRN);
        dest.writeDouble(SupplierQtyGRN);
        dest.writeString(Reason);
        dest.writeString(Notes);
        dest.writeInt(FlagNSU);
        dest.writeString(SupplierAccount);
        dest.writeString(SupplierName);
        dest.writeInt(Stockid);
        dest.writeInt(FlagQuarantine);
        // QtyThisGRN and QtyOS are also unboxed, with the same non-null rule as the other
        // quantities.
        dest.writeDouble(QtyThisGRN);
        dest.writeDouble(QtyOS);
        dest.writeInt(FlagCredit);
    }
    /**
     * Android finds this field by its name when unparcelling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public StructRetdet createFromParcel(Parcel source) {
            return new StructRetdet(source);
        }

        // Returns an array of the requested size filled with nulls, for Android to populate when
        // it unparcels an array of records.
        public StructRetdet[] newArray(int size) {
            return new StructRetdet[size];
        }
    };
    public int getRetdetid(){
        return Retdetid;
    }
    public void setRetdetid(int Retdetid){
        this.Retdetid = Retdetid;
    }
    public int getAinvdetid(){
        return Ainvdetid;
    }
    public void setAinvdetid(int Ainvdetid){
        this.Ainvdetid = Ainvdetid;
    }
    public String getDepot(){
        return Depot;
    }
    public void setDepot(String Depot){
        this.Depot = Depot;
    }
    public String getPart(){
        return Part;
    }
    public void setPart(String Part){
        this.Part = Part;
    }
    public String getDesc(){
        return Desc;
    }
    public void setDesc(String Desc){
        this.Desc = Desc;
    }
    public Double getQty(){
        return Qty;
    }
    /**
     * Accepts null without complaint, but a null quantity makes a later writeToParcel fail.
     */
    public void setQty(Double Qty){
        this.Qty = Qty;
    }
    public int getWines(){
        return Wines;
    }
    public void setWines(int Wines){
        this.Wines = Wines;
    }
    public int getUOI(){
        return UOI;
    }
    public void setUOI(int UOI){
        this.UOI = UOI;
    }
    public int getDP(){
        return DP;
    }
    public void setDP(int DP){
        this.DP = DP;
    }
    public int getOrderLine(){
        return OrderLine;
    }
    public void setOrderLine(int OrderLine){
        this.OrderLine = OrderLine;
    }
    public int getStockType(){
        return StockType;
    }
    public void setStockType(int StockType){
        this.StockType = StockType;
    }
    public String getDUOI(){
        return DUOI;
    }
    public void setDUOI(String DUOI){
        this.DUOI = DUOI;
    }
    public String getLot(){
        return Lot;
    }
    public void setLot(String Lot){
        this.Lot = Lot;
    }
    public String getBin(){
        return Bin;
    }
    public void setBin(String Bin){
        this.Bin = Bin;
    }
    public String getQuarantineBin(){
        return QuarantineBin;
    }
    public void setQuarantineBin(String QuarantineBin){
        this.QuarantineBin = QuarantineBin;
    }
    public int getStatus(){
        return Status;
    }
    public void setStatus(int Status){
        this.Status = Status;
    }
    public Double getQtyGRN(){
        return QtyGRN;
    }
    public void setQtyGRN(Double QtyGRN){
        this.QtyGRN = QtyGRN;
    }
    public Double getSupplierQtyGRN(){
        return SupplierQtyGRN;
    }
    public void setSupplierQtyGRN(Double SupplierQtyGRN){
        this.SupplierQtyGRN= SupplierQtyGRN;
    }
    public String getReason(){
        return Reason;
    }
    public void setReason(String Reason){
        this.Reason = Reason;
    }
    public String getNotes(){
        return Notes;
    }
    public void setNotes(String Notes){
        this.Notes = Notes;
    }
    public int getFlagNSU(){
        return FlagNSU;
    }
    public void setFlagNSU(int FlagNSU){
        this.FlagNSU = FlagNSU;
    }
    public String getSupplierAccount(){
        return SupplierAccount;
    }
    public void setSupplierAccount(String SupplierAccount){
        this.SupplierAccount = SupplierAccount;
    }
    public String getSupplierName(){
        return SupplierName;
    }
    public void setSupplierName(String SupplierName){
        this.SupplierName = SupplierName;
    }
    /**
     * Action is written and read between QuarantineBin and Status; its position in the Parcel
     * follows the field declarations, not where these accessors sit.
     */
    public int getAction(){
        return Action;
    }
    public void setAction(int Action){
        this.Action = Action;
    }
    public int getStockid(){
        return Stockid;
    }
    public void setStockid(int Stockid){
        this.Stockid = Stockid;
    }
    public int getFlagQuarantine(){
        return FlagQuarantine;
    }
    public void setFlagQuarantine(int FlagQuarantine){
        this.FlagQuarantine = FlagQuarantine;
    }
    public Double getQtyThisGRN(){
        return QtyThisGRN;
    }
    public void setQtyThisGRN(Double QtyThisGRN){
        this.QtyThisGRN = QtyThisGRN;
    }
    public Double getQtyOS(){
        return QtyOS;
    }
    /**
     * The same null rule applies to QtyOS as to Qty, since it is unboxed when parcelled.
     */
    public void setQtyOS(Double QtyOS){
        this.QtyOS = QtyOS;
    }
    public int getFlagCredit(){
        return FlagCredit;
    }
    public void setFlagCredit(int FlagCredit){
        this.FlagCredit = FlagCredit;
    }

    }
