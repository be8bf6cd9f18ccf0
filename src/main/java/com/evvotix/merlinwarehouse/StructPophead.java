/*
 * Holds the header of an order: a key, invoice name and address lines, references, order number
 * and type, a lock flag, a GRN note, supplier reference, account and due date. It implements
 * Parcelable so it can be handed between Android components. writeToParcel writes the int
 * Keyfield, then nine strings, then the int FlagLock, then five more strings. The Parcel
 * constructor reads them back in that exact order, and CREATOR calls that constructor.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructPophead implements Parcelable {


    /**
     * Every field starts at 0 or an empty string. A Parcel round trip keeps these values, and it
     * also keeps any null a setter stored.
     */
    private int Keyfield = 0 ;
    private String InvName = "";
    private String InvAdd1 = "";
    private String InvAdd2 = "";
    private String InvCity = "";
    private String InvCounty = "";
    private String InvCountry = "";
    private String InvPostcode = "";
    private String Ref = "";
    private String Order = "";
    private int FlagLock = 0 ;
    private String OrderType = "";
    private String GRNNote = "";
    private String SupplierRef = "";
    private String InvAccount = "";
    /**
     * DueDate is text here, with no date parsing or format check.
     */
    private String DueDate = "";




    public StructPophead(){

    }

    /**
     * Must mirror writeToParcel read for read. FlagLock is an int sitting between the Order and
     * OrderType strings. Moving it in one method but not the other would make every later read
     * take the wrong value.
     */
    public StructPophead(Parcel in) {
        this.Keyfield = in.readInt();
        this.InvName = in.readString();
        this.InvAdd1 = in.readString();
        this.InvAdd2 = in.readString();
        this.InvCity = in.readString();
        this.InvCounty = in.readString();
        this.InvCountry = in.readString();
        this.InvPostcode = in.readString();
        this.Ref = in.readString();
        this.Order = in.readString();
        this.FlagLock = in.readInt();
        this.OrderType = in.readString();
        this.GRNNote = in.readString();
        this.SupplierRef = in.readString();
        this.InvAccount = in.readString();
        this.DueDate = in.readString();


    }


    /**
     * Android looks up this static field by name to rebuild objects, and newArray to size typed
     * arrays.
     */
    public static final Creator CREATOR = new Creator() {

        public StructPophead createFromParcel(Parcel in) {
            return new StructPophead(in);
        }

        public StructPophead[] newArray(int size) {
            return new StructPophead[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Parcel.writeString accepts null, so a string field set to null is written
     * as null and read back as null rather than as an empty string.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.Keyfield);
        out.writeString(this.InvName);
        out.writeString(this.InvAdd1);
        out.writeString(this.InvAdd2);
        out.writeString(this.InvCity);
        out.writeString(this.InvCounty);
        out.writeString(this.InvCountry);
        out.writeString(this.InvPostcode);
        out.writeString(this.Ref);
        out.writeString(this.Order);
        out.writeInt(this.FlagLock);
        out.writeString(this.OrderType);
        out.writeString(this.GRNNote);
        out.writeString(this.SupplierRef);
        out.writeString(this.InvAccount);
        out.writeString(this.DueDate);

    }


    public int getKeyfield() {
        return Keyfield;
    }

    public void setKeyfield(int keyfield) {
        Keyfield = keyfield;
    }

    public String getInvName() {
        return InvName;
    }

    public void setInvName(String invName) {
        InvName = invName;
    }
    public String getInvAdd1() {
        return InvAdd1;
    }

    public void setInvAdd1(String InvAdd1) {
        this.InvAdd1 = InvAdd1;
    }
    public String getInvAdd2() {
        return InvAdd2;
    }

    public void setInvAdd2(String InvAdd2) {
        this.InvAdd2 = InvAdd2;
    }
    public String getInvCity() {
        return InvCity;
    }

    public void setInvCity(String InvCity) {
        this.InvCity = InvCity;
    }
    public String getInvCounty() {
        return InvCounty;
    }

    public void setInvCounty(String InvCounty) {
        this.InvCounty = InvCounty;
    }
    public String getInvCountry() {
        return InvCountry;
    }

    public void setInvCountry(String InvCountry) {
        this.InvCountry = InvCountry;
    }
    public String getInvPostcode() {
        return InvPostcode;
    }

    public void setInvPostcode(String InvPostcode) {
        this.InvPostcode = InvPostcode;
    }
    public String getRef() {
        return Ref;
    }

    public void setRef(String Ref) {
        this.Ref = Ref;
    }
    public String getOrder() {
        return Order;
    }

    public void setOrder(String Order) {
        this.Order = Order;
    }
    /**
     * FlagLock is an int, not a boolean, so any value is stored and returned unchanged.
     */
    public int getFlagLock() {
        return FlagLock;
    }

    public void setFlagLock(int FlagLock) {
        this.FlagLock = FlagLock;
    }
    public String getOrderType() {
        return OrderType;
    }

    public void setOrderType(String OrderType) {
        this.OrderType = OrderType;
    }
    public String getGRNNote() {
        return GRNNote;
    }

    public void setGRNNote(String GRNNote) {
        this.GRNNote = GRNNote;
    }
    public String getSupplierRef() {
        return SupplierRef;
    }

    public void setSupplierRef(String SupplierRef) {
        this.SupplierRef = SupplierRef;
    }
    public String getInvAccount() {
        return InvAccount;
    }

    public void setInvAccount(String InvAccount) {
        this.InvAccount = InvAccount;
    }
    public String getDueDate() {
        return DueDate;
    }

    public void setDueDate(String DueDate) {
        this.DueDate = DueDate;
    }


}
