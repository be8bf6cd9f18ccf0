/*
 * Holds one detail line in about forty mutable fields: part and stock ids, quantities, price and
 * cost, bins, lot, consignment, container, purchase and sales order references, and several int
 * flags. Each field has one getter and one setter, with no logic or validation between them. Every
 * field starts at 0, 0.0 or an empty string, so a fresh object returns no nulls until a setter
 * stores one. Unlike StructPackagedet and StructPophead, it has no Parcel code, so as it stands it
 * cannot travel through a Parcel.
 */
package com.evvotix.merlinwarehouse;

public class StructPopdet {

    /**
     * Keyfield, like the other id fields, is a plain int, and nothing here checks that it is
     * unique or positive.
     */
    private int Keyfield = 0;
    private String Part = "";
    private int Stockid = 0;
    private int StockType = 0;
    private String Desc = "";
    /**
     * Quantities, price, cost and the conversion factor are boxed Double rather than double. A
     * setter therefore accepts null, and any caller that unboxes a getter's result, for example in
     * getQtyOrder() * getPrice(), would then throw NullPointerException.
     */
    private Double QtyOrder = 0.0;
    private Double QtyAloc = 0.0;
    private Double QtyDesp = 0.0;
    private Double Price = 0.0;
    private String Bin = "";
    private String MPN = "";
    /**
     * WinesFlag, UOI, DP, FlagSerial, ShelfLife and Cubiscan are stored as raw ints. This class
     * gives their values no meaning and never checks their range.
     */
    private int WinesFlag = 0;
    private int UOI = 0;
    private int DP = 0;
    private int FlagSerial = 0;
    private String StockBin = "";
    private int ShelfLife = 0;
    private Double BarQty = 0.0;
    /**
     * DUOI is a String, while UOI is an int; the two are stored independently and nothing keeps
     * them in step.
     */
    private String DUOI = "";
    private String Lot = "";
    private Double Cost = 0.0;
    private int LineNo = 0;
    private String Message = "";
    private Double QtyAdvised = 0.0;
    private Double QtyReceived = 0.0;
    private int Consignmentid = 0;
    private String QuarantineBin = "";
    private String ConsignmentBatch = "";
    private String SalesOrder = "";
    private int Consignmentdetid = 0;
    private int GRNCurrentBatch = 0;
    /**
     * FlagProcessed is an int, not a boolean, so values other than 0 and 1 are stored without
     * complaint.
     */
    private int FlagProcessed = 0;
    private String PurchaseOrder = "";
    /**
     * DueDate is kept as a String. No parsing or format check happens here, so any text a caller
     * supplies is stored as is.
     */
    private String DueDate = "";
    private String GRNNote = "";
    private int Containerid = 0;
    private int Containerdetid = 0;
    private Double QtyPick = 0.0;
    private int Cubiscan = 0;
    /**
     * ConversionFactor starts at 0.0, not 1.0. Before it is set, multiplying by it gives 0,
     * dividing a non-zero value by it gives Infinity, and dividing 0 by it gives NaN.
     */
    private Double ConversionFactor = 0.0;
    /**
     * LockedOrders is a single String; this class never splits or parses it.
     */
    private String LockedOrders = "";



    public int getKeyfield() {
        return Keyfield;
    }

    public void setKeyfield(int keyfield) {
        Keyfield = keyfield;
    }

    public String getPart() {
        return Part;
    }

    public void setPart(String part) {
        Part = part;
    }

    public int getStockid() {
        return Stockid;
    }

    public void setStockid(int stockid) {
        Stockid = stockid;
    }

    public int getStockType() {
        return StockType;
    }

    public void setStockType(int stocktype) {
        StockType = stocktype;
    }


    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }

    /**
     * Returns the stored reference itself. Double is immutable, so a caller cannot change the
     * field through the returned value.
     */
    public Double getQtyOrder() {
        return QtyOrder;
    }

    public void setQtyOrder(Double qtyOrder) {
        QtyOrder = qtyOrder;
    }

    public Double getQtyAloc() {
        return QtyAloc;
    }

    public void setQtyAloc(Double qtyAloc) {
        QtyAloc = qtyAloc;
    }

    public Double getQtyDesp() {
        return QtyDesp;
    }

    public void setQtyDesp(Double qtyDesp) {
        QtyDesp = qtyDesp;
    }

    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        Price = price;
    }

    public String getBin() {
        return Bin;
    }

    public void setBin(String bin) {
        Bin = bin;
    }

    public String getMPN() {
        return MPN;
    }

    public void setMPN(String mpn) {
        MPN = mpn;
    }

    public int getWinesFlag() { return WinesFlag; }

    public void setWinesFlag(int winesFlag) { WinesFlag = winesFlag; }

    public int getUOI() {
        return UOI;
    }

    public void setUOI(int uoi) {
        UOI = uoi;
    }

    public int getDP() {
        return DP;
    }

    public void setDP(int dp) {
        DP = dp;
    }

    public int getFlagSerial() {
        return FlagSerial;
    }

    public void setFlagSerial(int flagSerial) {
        FlagSerial = flagSerial;
    }

    public String getStockBin() {
        return StockBin;
    }

    public void setStockBin(String stockBin) {
        StockBin = stockBin;
    }

    public int getShelfLife() {
        return ShelfLife;
    }

    public void setShelfLife(int shelfLife) {
        ShelfLife = shelfLife;
    }

    public Double getBarQty() {
        return BarQty;
    }

    public void setBarQty(Double barQty) {
        BarQty = barQty;
    }

    public String getDUOI() {
        return DUOI;
    }

    public void setDUOI(String DUOI) {
        this.DUOI = DUOI;
    }

    public String getLot() {
        return Lot;
    }

    public void setLot(String lot) {
        Lot = lot;
    }

    public Double getCost() {
        return Cost;
    }

    public void setCost(Double cost) {
        Cost = cost;
    }

    public int getLineNo() {
        return LineNo;
    }

    public void setLineNo(int lineNo) {
        LineNo = lineNo;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public Double getQtyAdvised() {
        return QtyAdvised;
    }

    public void setQtyAdvised(Double qtyAdvised) {
        QtyAdvised = qtyAdvised;
    }

    public Double getQtyReceived() {
        return QtyReceived;
    }

    public void setQtyReceived(Double qtyReceived) {
        QtyReceived = qtyReceived;
    }

    public int getConsignmentid() {
        return Consignmentid;
    }

    public void setConsignmentid(int consignmentid) {
        Consignmentid = consignmentid;
    }

    public String getQuarantineBin() {
        return QuarantineBin;
    }

    public void setQuarantineBin(String quarantineBin) {
        QuarantineBin = quarantineBin;
    }

    public String getConsignmentBatch() {
        return ConsignmentBatch;
    }

    public void setConsignmentBatch(String consignmentBatch) {
        ConsignmentBatch = consignmentBatch;
    }

    public String getSalesOrder() {
        return SalesOrder;
    }

    public void setSalesOrder(String salesOrder) {
        SalesOrder = salesOrder;
    }

    public int getConsignmentdetid() {
        return Consignmentdetid;
    }

    public void setConsignmentdetid(int consignmentdetid) {
        Consignmentdetid = consignmentdetid;
    }

    public int getGRNCurrentBatch() {
        return GRNCurrentBatch;
    }

    public void setGRNCurrentBatch(int GRNCurrentBatch) {
        this.GRNCurrentBatch = GRNCurrentBatch;
    }

    public int getFlagProcessed() {
        return FlagProcessed;
    }

    public void setFlagProcessed(int flagProcessed) {
        this.FlagProcessed = flagProcessed;
    }

    public String getPurchaseOrder() {
        return PurchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.PurchaseOrder = purchaseOrder;
    }
    public String getDueDate() {
        return DueDate;
    }

    public void setDueDate(String dueDate) {
        this.DueDate = dueDate;
    }

    public String getGRNNote() {
        return GRNNote;
    }

    public void setGRNNote(String GRNNote) {
        this.GRNNote = GRNNote;
    }

    public int getContainerid() {
        return Containerid;
    }

    public void setContainerid(int containerid) {
        this.Containerid = containerid;
    }

    public int getContainerdetid() {
        return Containerdetid;
    }

    public void setContainerdetid(int containerdetid) {
        this.Containerdetid = containerdetid;
    }

    public Double getQtyPick() { return QtyPick; }

    public void setQtyPick(Double qtyPick) {
        QtyPick = qtyPick;
    }

    public int getCubiscan() { return Cubiscan; }

    public void setCubiscan(int cubiscan) {
        Cubiscan = cubiscan;
    }

    public Double getConversionFactor() { return ConversionFactor; }

    /**
     * Stores factor unchanged, including null or 0.0.
     */
    public void setConversionFactor(Double factor) {
        ConversionFactor = factor;
    }

    public String getLockedOrders() { return LockedOrders; }

    public void setLockedOrders(String orders) { LockedOrders = orders; }
}
