/*
 * Holds one header record of fifteen fields (three int ids and twelve strings) that can be passed
 * between Android components as a Parcel. writeToParcel and the Parcel constructor, reached
 * through CREATOR, handle the fields in one shared order, and that order is the only thing tying
 * each stored value to its field. Each field defaults to 0 or an empty string, and the accessors
 * assign and return values directly without validation.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructRethead implements Parcelable {
    private int Retheadid = 0;
    private String  ReturnsOrder = "";
    private String InvAccount = "";
    private String  InvName = "";
    private String  InvAdd1 = "";
    private String  InvAdd2 = "";
    private String  InvCity = "";
    private String  InvCounty = "";
    private String  InvCountry = "";
    private String  InvPostcode = "";
    /**
     * The date is kept as a plain string, so this class does no parsing or formatting and stores
     * whatever text a setter or the Parcel supplies.
     */
    private String  DateRaised = "";
    private int Ainvheadid = 0;
    private String  Invoice = "";
    private int Slcnameid = 0;
    private String ContactName = "";

    /**
     * Leaves every field at its declared default of 0 or an empty string, ready to be filled in
     * through the setters.
     */
    public StructRethead(){

    }
    /**
     * Reads values in the exact order writeToParcel wrote them: an int, ten strings, an int, a
     * string, an int, a string. Adding a field means inserting its read and its write at the same
     * position, or every later field loads the wrong value.
     */
    public StructRethead(Parcel source) {
        Retheadid = source.readInt();
        ReturnsOrder = source.readString();
        InvAccount = source.readString();
        InvName = source.readString();
        InvAdd1 = source.readString();
        InvAdd2 = source.readString();
        InvCity = source.readString();
        InvCounty = source.readString();
        InvCountry = source.readString();
        InvPostcode = source.readString();
        DateRaised = source.readString();
        Ainvheadid = source.readInt();
        Invoice = source.readString();
        Slcnameid = source.readInt();
        ContactName = source.readString();
    }


    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence of writes here is the layout the Parcel constructor expects; the flags
        // argument does not alter it.
        dest.writeInt(Retheadid);
        dest.writeString(ReturnsOrder);
        dest.writeString(InvAccount);
        dest.writeString(InvName);
        dest.writeString(InvAdd1);
        dest.writeString(InvAdd2);
        dest.writeString(InvCity);
        dest.writeString(InvCounty);
        dest.writeString(InvCountry);
        dest.writeString(InvPostcode);
        dest.writeString(DateRaised);
        dest.writeInt(Ainvheadid);
        dest.writeString(Invoice);
        dest.writeInt(Slcnameid);
        dest.writeString(ContactName);
    }
    /**
     * Android looks this up by name when rebuilding the object, so it must remain public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public StructRethead createFromParcel(Parcel source) {
            return new StructRethead(source);
        }

        // Returns an array of nulls of the given size for Android to fill when unparcelling
        // several headers.
        public StructRethead[] newArray(int size) {
            return new StructRethead[size];
        }
    };
    public int getRetheadid(){
        return Retheadid;
    }
    public void setRetheadid(int Retheadid){
        this.Retheadid = Retheadid;
    }
    public String getReturnsOrder(){
        return ReturnsOrder;
    }
    public void setReturnsOrder(String ReturnsOrder){
        this.ReturnsOrder = ReturnsOrder;
    }
    public String getInvAccount(){
        return InvAccount;
    }
    public void setInvAccount(String InvAccount){
        this.InvAccount = InvAccount;
    }
    public String getInvName(){
        return InvName;
    }
    public void setInvName(String InvName){
        this.InvName = InvName;
    }
    public String getInvAdd1(){
        return InvAdd1;
    }
    public void setInvAdd1(String InvAdd1){
        this.InvAdd1 = InvAdd1;
    }
    public String getInvAdd2(){
        return InvAdd2;
    }
    public void setInvAdd2(String InvAdd2){
        this.InvAdd2 = InvAdd2;
    }
    public String getInvCity(){
        return InvCity;
    }
    public void setInvCity(String InvCity){
        this.InvCity = InvCity;
    }
    public String getInvCounty(){
        return InvCounty;
    }
    public void setInvCounty(String InvCounty){
        this.InvCounty = InvCounty;
    }
    public String getInvCountry(){
        return InvCountry;
    }
    public void setInvCountry(String InvCountry){
        this.InvCountry = InvCountry;
    }
    public String getInvPostcode(){
        return InvPostcode;
    }
    public void setInvPostcode(String InvPostcode){
        this.InvPostcode = InvPostcode;
    }
    public String getDateRaised(){
        return DateRaised;
    }
    public void setDateRaised(String DateRaised){
        // Stores the text unchanged; no check is made that it holds a date.
        this.DateRaised = DateRaised;
    }
    public int getAinvheadid(){
        return Ainvheadid;
    }
    public void setAinvheadid(int Ainvheadid){
        this.Ainvheadid = Ainvheadid;
    }
    public String getInvoice(){
        return Invoice;
    }
    public void setInvoice(String Invoice){
        this.Invoice = Invoice;
    }
    public int getSlcnameid(){
        return Slcnameid;
    }
    public void setSlcnameid(int Slcnameid){
        this.Slcnameid = Slcnameid;
    }
    public String getContactName(){
        return ContactName;
    }
    /**
     * Setting null here is allowed, and the value is passed straight to writeString when
     * parcelled.
     */
    public void setContactName(String ContactName){
        this.ContactName = ContactName;
    }
}
