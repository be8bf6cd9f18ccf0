/*
 * Holds the values for one receipt line: the detail id and line number, quantity and cost, lot,
 * bin, expiry, batch and several reference strings, serial data, a label count, a consignment id
 * and two flags. It is a plain holder, filled through setters and read through getters, with no
 * logic and no parcel support. Each string starts empty, each int starts at zero, Qty and Cost
 * start at 0.0, and Dekit starts false. AFR starts true, so a fresh object already has AFR set.
 */
package com.evvotix.merlinwarehouse;

public class StructGRNReceipt {
    private int Popdetid                                = 0                             ;
    /**
     * Qty and Cost are boxed Doubles; the setters store null as given, and the getters return it
     * unchanged.
     */
    private Double Qty                                  = Double.valueOf(0)             ;
    private Double Cost                                 = Double.valueOf(0)             ;
    private String Lot                                  = ""                            ;
    private String Bin           		                = ""                            ;
    /**
     * Expiry is kept as a String, with no date parsing or format check.
     */
    private String Expiry       		                = ""                            ;
    private String SuppRef    		                    = ""                            ;
    private String Batch    		                    = ""                            ;
    private String Ref    		                        = ""                            ;
    private String Manufacture    		                = ""                            ;
    private String GRNRef    		                    = ""                            ;
    /**
     * AFR is the only field that defaults to true; to turn it off, a caller must call
     * setAFR(false).
     */
    private boolean AFR                                 = true                          ;
    /**
     * SerialQtys and Serials are single Strings. Nothing here splits or checks them, so any list
     * format is up to the code that builds and reads them.
     */
    private String SerialQtys    		                = ""                            ;
    private String Serials    		                    = ""                            ;
    /**
     * Labels is a plain count with no lower bound, so a negative value is stored unchanged.
     */
    private int Labels                                  = 0                             ;
    private int Consignmentid                           = 0                             ;
    private boolean Dekit                               = false                         ;
    private String AuditFields    		                = ""                             ;
    /**
     * LineNo starts at zero and is stored as set; this class keeps no uniqueness or ordering
     * across receipt lines.
     */
    private int LineNo                                  = 0                             ;
    private String Order                                = ""                            ;

    public int getPopdetid() {  return Popdetid;    }

    public void setPopdetid(int popdetid) {    Popdetid = popdetid;    }

    public Double getQty() {
        return Qty;
    }

    public void setQty(Double qty) {        Qty = qty;    }

    public Double getCost() {
        return Cost;
    }

    public void setCost(Double cost) {        Cost = cost;    }

    public String getLot() {        return Lot;    }

    public void setLot(String lot) {
        Lot = lot;    }

    public String getBin() {
        return Bin;    }

    public void setBin(String bin) {
        Bin = bin;    }

    public String getExpiry() {
        return Expiry;    }

    public void setExpiry(String expiry) {
        Expiry = expiry;    }

    public String getSuppRef() {
        return SuppRef;    }

    public void setSuppRef(String suppRef) {
        SuppRef = suppRef;    }

    public String getBatch() {
        return Batch;    }

    public void setBatch(String batch) {
        Batch = batch;    }

    public String getRef() {
        return Ref;    }

    public void setRef(String ref) {
        Ref = ref;    }

    public String getManufacture() {
        return Manufacture;    }

    public void setManufacture(String manufacture) {
        Manufacture = manufacture;    }

    public String getGRNRef() {
        return GRNRef;    }

    public void setGRNRef(String GRNRef) {
        this.GRNRef = GRNRef;    }

    public boolean getAFR() {
        return AFR;    }

    public void setAFR(boolean AFR) {
        this.AFR = AFR;    }

    public String getSerialQtys() {
        return SerialQtys;    }

    public void setSerialQtys(String serialQtys) {
        SerialQtys = serialQtys;    }

    public String getSerials() {
        return Serials;    }

    public void setSerials(String serials) {
        Serials = serials;    }

    public int getLabels() {
        return Labels;    }

    public void setLabels(int labels) {
        Labels = labels;    }

    public int getConsignmentid() {
        return Consignmentid;    }

    public void setConsignmentid(int consignmentid) {
        Consignmentid = consignmentid;    }

    public boolean getDekit() {
        return Dekit;    }

    public void setDekit(boolean dekit) {
        Dekit = dekit;    }

    public String getAuditFields() {
        return AuditFields;    }

    public void setAuditFields(String auditFields) {
        AuditFields = auditFields;    }

    public int getLineNo() {
        return LineNo;    }

    public void setLineNo(int lineNo) {
        LineNo = lineNo;    }

    public String getOrder() {
        return Order;    }

    public void setOrder(String order) {
        Order = order;    }

}
