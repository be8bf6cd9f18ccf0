/*
 * Holds one record of order-related values as plain fields (ints, Strings, boxed Doubles and
 * ArrayLists) and carries it between Android components through the Parcelable contract.
 * writeToParcel flattens the fields in one fixed sequence. The Parcel constructor, which CREATOR
 * calls, reads them back in that same sequence, so the two methods must always change together. A
 * copy constructor copies the value of each non-list field but gives the copy its own empty lists.
 * Every field starts with a non-null default, and the getters and setters read and assign fields
 * directly, with no checks or copying.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Field declaration order matches the sequence used by writeToParcel and the Parcel constructor,
 * so a new field declared at the end belongs at the end of both methods.
 */
public class StructSopdet implements Parcelable {

    /**
     * Every field starts as 0, 0.0, an empty string or an empty list, so a default-constructed
     * instance has no null fields until a setter or a parcel read stores one.
     */
    private int Sopdetid=0;
    private String SalesOrder="";
    private int Stockid=0;
    private String Part="";
    private String Desc="";
    private String Expiry ="";
    private String Bin="";
    /**
     * Quantities and other decimals are boxed Doubles, so their setters accept null; any caller
     * that unboxes one, for arithmetic or for writing, needs a non-null value.
     */
    private Double Qty=0.0;
    private int Wines=0;
    private int Uoi=0;
    private int Dp=0;
    private int OrderLine=0;
    private int StockType=0;
    private int SopAlocID=0;
    private String Duoi="";
    private String Lot="";
    private Double QtyPick=0.0;
    private Double TotalQty=0.0;
    private Double TotalQtyPick=0.0;
    private int AvailablePrimeBin=0;
    private int NewSopAlocID=0;
    /**
     * The list fields hold plain references: setters store the list they are given and getters
     * return the stored list, so code holding a list from a getter changes this object's contents.
     */
    private ArrayList<String> PickBins=new ArrayList();
    private ArrayList<Double> PickQtys=new ArrayList();
    private ArrayList<Integer> Sopalocids=new ArrayList();
    private ArrayList<Integer> Stbatchids=new ArrayList();
    private ArrayList<String> Serials=new ArrayList();
    private ArrayList<Double> AlocQtys=new ArrayList();
    private int CheckRequired=0;
    private int Stbatchid=0;
    private int Sopheadid=0;
    private int FlagSerial=0;
    private String PalletRef="";
    private int FlagFixed=0;
    private Double Weight=0.0;
    private String Reference="";
    private String MPN="";
    private String LineMessage="";
    private String DateDue="";
    private int FlagNegative=0;
    private Double QtyOS=0.0;
    private String DelAccount="";
    private String DelName="";
    private int FlagNSU=0;
    private String SopdetBin="";
    private int FlagKitParent=0;
    private int FlagLineComplete=0;
    private String PickingNote="";
    private Double QtyInner=0.0;
    private String DelPostcode="";
    private Double QtyPack=0.0;
    private Double QtyPallet=0.0;
    private String RouteName="";
    private int PackageType=0;
    private Double QtyOuter=0.0;
    private Double  TotalQty2=0.0;
    private String PickSequence="";
    private String Barcode="";
    private String MainSupplier="";
    private String MainSupplierName="";
    private String OverflowBins="";
    private Double Price=0.0;
    private ArrayList<Integer> Sopheadids=new ArrayList();
    private ArrayList<Double> CheckQtys=new ArrayList();
    private String Location="";
    private String SkipReason="";
    private ArrayList<Double> AllocatedQtys=new ArrayList();
    private int FlagChecked=0;
    private int FlagOrdertype=0;
    private ArrayList<Integer> Sopdetids=new ArrayList();
    private String LastPackages="";

    /**
     * Leaves every field at its declared default, to be filled in through the setters.
     */
    public StructSopdet() {
    }

    /**
     * Parcel values carry no names, only positions, so each read here must match the same-numbered
     * write in writeToParcel in both order and type. Moving, adding or dropping a read on one side
     * only makes every later read consume data meant for a different field.
     */
    public StructSopdet(Parcel in) {
        Sopdetid = in.readInt();
        // readString returns null when null was written, so a String field can come back as null
        // even though its declared default is an empty string.
        SalesOrder = in.readString();
        Stockid = in.readInt();
        Part = in.readString();
        Desc = in.readString();
        Expiry = in.readString();
        Bin = in.readString();
        // readDouble yields a primitive that is autoboxed into the Double field, so after a parcel
        // round trip the Double fields are never null.
        Qty = in.readDouble();
        Wines = in.readInt();
        Uoi = in.readInt();
        Dp = in.readInt();
        OrderLine = in.readInt();
        StockType = in.readInt();
        SopAlocID = in.readInt();
        Duoi = in.readString();
        Lot = in.readString();
        QtyPick = in.readDouble();
        TotalQty = in.readDouble();
        TotalQtyPick = in.readDouble();
        AvailablePrimeBin = in.readInt();
        NewSopAlocID = in.readInt();
        // readSerializable deserializes a new list, so the rebuilt object never shares list
        // instances with the one that was written. The cast is unchecked, so element types are not
        // verified until elements are used, and a list written as null is read back as null.
        PickBins=(ArrayList<String>) in.readSerializable();
        PickQtys=(ArrayList<Double>) in.readSerializable();
        Sopalocids=(ArrayList<Integer>) in.readSerializable();
        Stbatchids=(ArrayList<Integer>) in.readSerializable();
        Serials=(ArrayList<String>) in.readSerializable();
        AlocQtys=(ArrayList<Double>) in.readSerializable();
        CheckRequired = in.readInt();
        Stbatchid = in.readInt();
        Sopheadid = in.readInt();
        FlagSerial = in.readInt();
        PalletRef = in.readString();
        FlagFixed = in.readInt();
        Weight = in.readDouble();
        Reference = in.readString();
        MPN = in.readString();
        LineMessage = in.readString();
        DateDue = in.readString();
        FlagNegative = in.readInt();
        QtyOS = in.readDouble();
        DelAccount = in.readString();
        DelName = in.readString();
        FlagNSU = in.readInt();
        SopdetBin = in.readString();
        FlagKitParent = in.readInt();
        FlagLineComplete = in.readInt();
        PickingNote = in.readString();
        QtyInner = in.readDouble();
        DelPostcode = in.readString();
        QtyPack = in.readDouble();
        QtyPallet = in.readDouble();
        RouteName = in.readString();
        PackageType = in.readInt();
        QtyOuter = in.readDouble();
        TotalQty2 = in.readDouble();
        PickSequence = in.readString();
        Barcode = in.readString();
        MainSupplier = in.readString();
        MainSupplierName = in.readString();
        OverflowBins = in.readString();
        Price = in.readDouble();
        // Lists and scalars are interleaved in the sequence; these later lists sit between Price
        // and Location, exactly as in writeToParcel.
        Sopheadids=(ArrayList<Integer>) in.readSerializable();
        CheckQtys=(ArrayList<Double>) in.readSerializable();
        Location = in.readString();
        SkipReason = in.readString();
        AllocatedQtys=(ArrayList<Double>) in.readSerializable();
        FlagChecked = in.readInt();
        FlagOrdertype = in.readInt();
        Sopdetids=(ArrayList<Integer>) in.readSerializable();
        // LastPackages is the final value in the sequence; a field appended after it must be read
        // after this line and written after writeToParcel's matching line.
        LastPackages = in.readString();

    }

    // List fields are not copied; the copy starts with empty lists
    public StructSopdet(StructSopdet sopdet) {
        // Strings and Doubles are immutable, so copying their references gives the copy
        // independent values; ints are copied by value. A null argument throws
        // NullPointerException at this first getter call.
        Sopdetid = sopdet.getSopdetid();
        SalesOrder = sopdet.getSalesOrder();
        Stockid = sopdet.getStockid();
        Part = sopdet.getPart();
        Desc = sopdet.getDesc();
        Expiry = sopdet.getExpiry();
        Bin = sopdet.getBin();
        Qty = sopdet.getQty();
        Wines = sopdet.getWines();
        Uoi = sopdet.getUoi();
        Dp = sopdet.getDp();
        OrderLine = sopdet.getOrderLine();
        StockType = sopdet.getStockType();
        SopAlocID = sopdet.getSopAlocID();
        Duoi = sopdet.getDuoi();
        Lot = sopdet.getLot();
        QtyPick = sopdet.getQtyPick();
        TotalQty = sopdet.getTotalQty();
        TotalQtyPick = sopdet.getTotalQtyPick();
        AvailablePrimeBin = sopdet.getAvailablePrimeBin();
        NewSopAlocID = sopdet.getNewSopAlocID();
        // Because the lists start empty, parcelling a copy writes empty lists even when the
        // source's lists had entries.
        PickBins=new ArrayList<>();
        PickQtys=new ArrayList<>();
        Sopalocids=new ArrayList<>();
        Stbatchids=new ArrayList<>();
        Serials=new ArrayList<>();
        AlocQtys=new ArrayList<>();
        // getCheckRequired and getCheckrequired read the same field, so either would give this
        // value.
        CheckRequired = sopdet.getCheckRequired();
        Stbatchid = sopdet.getStbatchid();
        Sopheadid = sopdet.getSopheadid();
        FlagSerial = sopdet.getFlagSerial();
        PalletRef = sopdet.getPalletRef();
        FlagFixed = sopdet.getFlagFixed();
        Weight = sopdet.getWeight();
        Reference = sopdet.getReference();
        MPN = sopdet.getMPN();
        LineMessage = sopdet.getLineMessage();
        DateDue = sopdet.getDateDue();
        FlagNegative = sopdet.getFlagNegative();
        QtyOS = sopdet.getQtyOS();
        DelAccount = sopdet.getDelAccount();
        DelName = sopdet.getDelName();
        FlagNSU = sopdet.getFlagNSU();
        SopdetBin = sopdet.getSopdetBin();
        FlagKitParent = sopdet.getFlagKitParent();
        FlagLineComplete = sopdet.getFlagLineComplete();
        PickingNote = sopdet.getPickingNote();
        QtyInner = sopdet.getQtyInner();
        DelPostcode = sopdet.getDelPostcode();
        QtyPack = sopdet.getQtyPack();
        QtyPallet = sopdet.getQtyPallet();
        RouteName = sopdet.getRouteName();
        PackageType = sopdet.getPackageType();
        QtyOuter = sopdet.getQtyOuter();
        TotalQty2 = sopdet.getTotalQty2();
        PickSequence = sopdet.getPickSequence();
        Barcode = sopdet.getBarcode();
        MainSupplier = sopdet.getMainSupplier();
        MainSupplierName = sopdet.getMainSupplierName();
        OverflowBins = sopdet.getOverflowBins();
        Price = sopdet.getPrice();
        Sopheadids=new ArrayList<>();
        CheckQtys=new ArrayList<>();
        Location = sopdet.getLocation();
        SkipReason = sopdet.getSkipReason();
        AllocatedQtys=new ArrayList<>();
        FlagChecked = sopdet.getFlagChecked();
        FlagOrdertype = sopdet.getFlagOrdertype();
        Sopdetids=new ArrayList<>();
        LastPackages = sopdet.getLastPackages();
    }

    /**
     * Every field is written, in declaration order. The flags argument is not consulted, so the
     * output is the same whatever flags the caller passes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Sopdetid);
        // writeString accepts null, and the matching readString returns it as null.
        dest.writeString(SalesOrder);
        dest.writeInt(Stockid);
        dest.writeString(Part);
        dest.writeString(Desc);
        dest.writeString(Expiry);
        dest.writeString(Bin);
        // writeDouble takes a primitive, so Qty and every other Double field must be non-null when
        // this method runs, or unboxing throws NullPointerException.
        dest.writeDouble(Qty);
        dest.writeInt(Wines);
        dest.writeInt(Uoi);
        dest.writeInt(Dp);
        dest.writeInt(OrderLine);
        dest.writeInt(StockType);
        dest.writeInt(SopAlocID);
        dest.writeString(Duoi);
        dest.writeString(Lot);
        dest.writeDouble(QtyPick);
        dest.writeDouble(TotalQty);
        dest.writeDouble(TotalQtyPick);
        dest.writeInt(AvailablePrimeBin);
        dest.writeInt(NewSopAlocID);
        // writeSerializable writes the list and its elements with Java serialization; ArrayList,
        // String, Double and Integer are all Serializable, so these lists can be written as they
        // are.
        dest.writeSerializable(PickBins);
        dest.writeSerializable(PickQtys);
        dest.writeSerializable(Sopalocids);
        dest.writeSerializable(Stbatchids);
        dest.writeSerializable(Serials);
        dest.writeSerializable(AlocQtys);
        dest.writeInt(CheckRequired);
        dest.writeInt(Stbatchid);
        dest.writeInt(Sopheadid);
        dest.writeInt(FlagSerial);
        dest.writeString(PalletRef);
        dest.writeInt(FlagFixed);
        dest.writeDouble(Weight);
        dest.writeString(Reference);
        dest.writeString(MPN);
        dest.writeString(LineMessage);
        dest.writeString(DateDue);
        dest.writeInt(FlagNegative);
        dest.writeDouble(QtyOS);
        dest.writeString(DelAccount);
        dest.writeString(DelName);
        dest.writeInt(FlagNSU);
        dest.writeString(SopdetBin);
        dest.writeInt(FlagKitParent);
        dest.writeInt(FlagLineComplete);
        dest.writeString(PickingNote);
        dest.writeDouble(QtyInner);
        dest.writeString(DelPostcode);
        dest.writeDouble(QtyPack);
        dest.writeDouble(QtyPallet);
        dest.writeString(RouteName);
        dest.writeInt(PackageType);
        dest.writeDouble(QtyOuter);
        dest.writeDouble(TotalQty2);
        dest.writeString(PickSequence);
        dest.writeString(Barcode);
        dest.writeString(MainSupplier);
        dest.writeString(MainSupplierName);
        dest.writeString(OverflowBins);
        dest.writeDouble(Price);
        dest.writeSerializable(Sopheadids);
        dest.writeSerializable(CheckQtys);
        dest.writeString(Location);
        dest.writeString(SkipReason);
        dest.writeSerializable(AllocatedQtys);
        dest.writeInt(FlagChecked);
        dest.writeInt(FlagOrdertype);
        dest.writeSerializable(Sopdetids);
        // Last write in the sequence, matching the last read in the Parcel constructor.
        dest.writeString(LastPackages);
    }

    /**
     * Returning 0 declares that the parcelled contents include no file descriptors, which holds
     * because only ints, doubles, strings and serialized lists are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds an instance from
     * a parcel; createFromParcel passes the parcel to the Parcel constructor, which does all the
     * reading.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public StructSopdet createFromParcel(Parcel in) {
            return new StructSopdet(in);
        }

        @Override
        public StructSopdet[] newArray(int size) {
            return new StructSopdet[size];
        }
    };

    public int getSopdetid() {
        return Sopdetid;
    }

    public void setSopdetid(int sopdetid) {
        Sopdetid = sopdetid;
    }

    public String getSalesOrder() {
        return SalesOrder;
    }

    public void setSalesOrder(String salesOrder) {
        SalesOrder = salesOrder;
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

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    public String getExpiry() {
        return Expiry;
    }

    public void setExpiry(String expiry) {
        Expiry = expiry;
    }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        Bin = bin;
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

    public int getOrderLine() {
        return OrderLine;
    }

    public void setOrderLine(int orderLine) {
        OrderLine = orderLine;
    }

    public int getSopAlocID() {
        return SopAlocID;
    }

    public void setSopAlocID(int sopAlocID) {
        SopAlocID = sopAlocID;
    }

    public int getStockType() {
        return StockType;
    }

    public void setStockType(int stockType) {
        StockType = stockType;
    }

    public String getDuoi() {
        return Duoi;
    }

    public void setDuoi(String duoi) {
        Duoi = duoi;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    public Double getQtyPick() {
        return QtyPick;
    }

    public void setQtyPick(Double qtyPick) {
        QtyPick = qtyPick;
    }

    public Double getTotalQty() {
        return TotalQty;
    }

    public void setTotalQty(Double totalQty) {
        TotalQty = totalQty;
    }

    public Double getTotalQtyPick() {
        return TotalQtyPick;
    }

    public void setTotalQtyPick(Double totalQtyPick) {
        TotalQtyPick = totalQtyPick;
    }

    public int getAvailablePrimeBin() {
        return AvailablePrimeBin;
    }

    public void setAvailablePrimeBin(int availablePrimeBin) {
        AvailablePrimeBin = availablePrimeBin;
    }

    public int getNewSopAlocID() {
        return NewSopAlocID;
    }

    public void setNewSopAlocID(int newSopAlocID) {
        NewSopAlocID = newSopAlocID;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it appear here and are
     * included by writeToParcel.
     */
    public void setPickBins(ArrayList<String> pickBins) { PickBins = pickBins; }

    public void setPickQtys(ArrayList<Double> pickQtys) { PickQtys = pickQtys; }

    /**
     * Returns the stored list, which is null only after setPickBins(null) or a parcel read of a
     * null list; callers that iterate it depend on one of those not having happened.
     */
    public ArrayList<String> getPickBins() {
        return PickBins;
    }

    public ArrayList<Double> getPickQtys() { return PickQtys; }

    /**
     * Reads the same CheckRequired field as getCheckRequired, so the two spellings are
     * interchangeable.
     */
    public int getCheckrequired() { return CheckRequired;
    }

    /**
     * This setter and setCheckRequired write the same field, so whichever runs last decides the
     * value.
     */
    public void setCheckrequired(int checkrequired) {
        CheckRequired = checkrequired;
    }

    public int getStbatchid() {
        return Stbatchid;
    }

    public void setStbatchid(int stbatchid) {
        Stbatchid = stbatchid;
    }

    public int getSopheadid() {
        return Sopheadid;
    }

    public void setSopheadid(int sopheadid) {
        Sopheadid = sopheadid;
    }

    public ArrayList<Integer> getSopalocids() {
        return Sopalocids;
    }

    public void setSopalocids(ArrayList<Integer> sopalocids) {
        Sopalocids = sopalocids;
    }

    public ArrayList<String> getSerials() {
        return Serials;
    }

    public void setSerials(ArrayList<String> serials) {
        Serials = serials;
    }

    /**
     * Same field as getCheckrequired.
     */
    public int getCheckRequired() {
        return CheckRequired;
    }

    public void setCheckRequired(int checkRequired) {
        CheckRequired = checkRequired;
    }

    public int getFlagSerial() {
        return FlagSerial;
    }

    public void setFlagSerial(int flagSerial) {
        FlagSerial = flagSerial;
    }

    public ArrayList<Integer> getStbatchids() {
        return Stbatchids;
    }

    public void setStbatchids(ArrayList<Integer> stbatchids) {
        Stbatchids = stbatchids;
    }

    public ArrayList<Double> getAlocQtys() {
        return AlocQtys;
    }

    public void setAlocQtys(ArrayList<Double> alocQtys) {
        AlocQtys = alocQtys;
    }

    public String getPalletRef() {
        return PalletRef;
    }

    public void setPalletRef(String palletRef) {
        PalletRef = palletRef;
    }

    public int getFlagFixed() {
        return FlagFixed;
    }

    public void setFlagFixed(int flagFixed) {
        FlagFixed = flagFixed;
    }

    public Double getWeight() {
        return Weight;
    }

    public void setWeight(Double weight) {
        Weight = weight;
    }

    public String getReference() {
        return Reference;
    }

    public void setReference(String reference) {
        Reference = reference;
    }

    public String getMPN() {
        return MPN;
    }

    /**
     * The parameter has the field's name, so this. is needed; without it the assignment would set
     * the parameter to itself and leave the field unchanged.
     */
    public void setMPN(String MPN) {
        this.MPN = MPN;
    }

    public String getLineMessage() {
        return LineMessage;
    }

    public void setLineMessage(String lineMessage) {
        LineMessage = lineMessage;
    }

    public String getDateDue() {
        return DateDue;
    }

    public void setDateDue(String dateDue) {
        DateDue = dateDue;
    }

    public int getFlagNegative() {
        return FlagNegative;
    }

    public void setFlagNegative(int flagNegative) {
        FlagNegative = flagNegative;
    }

    public Double getQtyOS() {
        return QtyOS;
    }

    public void setQtyOS(Double qtyOS) {
        QtyOS = qtyOS;
    }

    public String getDelAccount() {
        return DelAccount;
    }

    public void setDelAccount(String delAccount) {
        DelAccount = delAccount;
    }

    public String getDelName() {
        return DelName;
    }

    public void setDelName(String delName) {
        DelName = delName;
    }

    public int getFlagNSU() {
        return FlagNSU;
    }

    public void setFlagNSU(int flagNSU) {
        FlagNSU = flagNSU;
    }

    public String getSopdetBin() {
        return SopdetBin;
    }

    public void setSopdetBin(String sopdetBin) {
        SopdetBin = sopdetBin;
    }

    public int getFlagKitParent() {
        return FlagKitParent;
    }

    public void setFlagKitParent(int flagKitParent) {
        FlagKitParent = flagKitParent;
    }

    public int getFlagLineComplete() {
        return FlagLineComplete;
    }

    public void setFlagLineComplete(int flagLineComplete) {
        FlagLineComplete = flagLineComplete;
    }

    public String getPickingNote() {
        return PickingNote;
    }

    public void setPickingNote(String pickingNote) {
        PickingNote = pickingNote;
    }

    public Double getQtyInner() {
        return QtyInner;
    }

    public void setQtyInner(Double qtyInner) {
        QtyInner = qtyInner;
    }

    public String getDelPostcode() {
        return DelPostcode;
    }

    public void setDelPostcode(String delPostcode) {
        DelPostcode = delPostcode;
    }

    public Double getQtyPack() {
        return QtyPack;
    }

    public void setQtyPack(Double qtyPack) {
        QtyPack = qtyPack;
    }

    public Double getQtyPallet() {
        return QtyPallet;
    }

    public void setQtyPallet(Double qtyPallet) {
        QtyPallet = qtyPallet;
    }

    public String getRouteName() {
        return RouteName;
    }

    public void setRouteName(String routeName) {
        RouteName = routeName;
    }

    public int getPackageType() {
        return PackageType;
    }

    public void setPackageType(int packageType) {
        PackageType = packageType;
    }

    public Double getQtyOuter() {
        return QtyOuter;
    }

    public void setQtyOuter(Double qtyOuter) {
        QtyOuter = qtyOuter;
    }

    public Double getTotalQty2() {
        return TotalQty2;
    }

    public void setTotalQty2(Double totalQty2) {
        TotalQty2 = totalQty2;
    }

    public String getPickSequence() {
        return PickSequence;
    }

    public void setPickSequence(String pickSequence) {
        PickSequence = pickSequence;
    }

    public String getBarcode() {
        return Barcode;
    }

    public void setBarcode(String barcode) {
        Barcode = barcode;
    }

    public String getMainSupplier() {
        return MainSupplier;
    }

    public void setMainSupplier(String mainSupplier) {
        MainSupplier = mainSupplier;
    }

    public String getMainSupplierName() {
        return MainSupplierName;
    }

    public void setMainSupplierName(String mainSupplierName) {
        MainSupplierName = mainSupplierName;
    }

    public String getOverflowBins() {
        return OverflowBins;
    }

    public void setOverflowBins(String overflowBins) {
        OverflowBins = overflowBins;
    }

    /**
     * Returns the boxed value; a caller that unboxes it, for example in a price calculation, needs
     * Price to be non-null.
     */
    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        Price = price;
    }

    public ArrayList<Integer> getSopheadids() {
        return Sopheadids;
    }

    /**
     * Keeps a reference to the given list, not a copy; the copy constructor does not carry this
     * list over, but writeToParcel does.
     */
    public void setSopheadids(ArrayList<Integer> sopheadids) {
        Sopheadids = sopheadids;
    }

    public ArrayList<Double> getCheckQtys() {
        return CheckQtys;
    }

    public void setCheckQtys(ArrayList<Double> checkQtys) {
        CheckQtys = checkQtys;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getSkipReason() {
        return SkipReason;
    }

    public void setSkipReason(String skipReason) {
        SkipReason = skipReason;
    }

    /**
     * Returns the live list, so adding to it changes what writeToParcel writes for AllocatedQtys.
     */
    public ArrayList<Double> getAllocatedQtys() {
        return AllocatedQtys;
    }

    public void setAllocatedQtys(ArrayList<Double> allocatedQtys) {
        AllocatedQtys = allocatedQtys;
    }

    public int getFlagChecked() {
        return FlagChecked;
    }

    public void setFlagChecked(int flagChecked) {
        FlagChecked = flagChecked;
    }

    public int getFlagOrdertype() {
        return FlagOrdertype;
    }

    public void setFlagOrdertype(int flagOrdertype) {
        FlagOrdertype = flagOrdertype;
    }

    public ArrayList<Integer> getSopdetids() {
        return Sopdetids;
    }

    /**
     * Stores the given list by reference; passing null makes writeToParcel write null, and the
     * Parcel constructor reads null back for this field.
     */
    public void setSopdetids(ArrayList<Integer> sopdetids) {
        Sopdetids = sopdetids;
    }

    public String getLastPackages() {
        return LastPackages;
    }

    /**
     * LastPackages is the last value in the parcel sequence, so a new field added after it goes
     * after it in both parcel methods.
     */
    public void setLastPackages(String lastPackages) {
        LastPackages = lastPackages;
    }
}
