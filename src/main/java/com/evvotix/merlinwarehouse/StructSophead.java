/*
 * Carries one sales order header as a Parcelable so it can move between Android components: ids,
 * delivery address, due date, route, picking counters, notes and two string lists. writeToParcel
 * writes all 35 fields in declaration order, mixing ints, doubles, strings and two serialized
 * ArrayLists. The Parcel constructor, called through CREATOR, reads them back in that same order.
 * Any added or moved field must therefore sit at the same position in both methods. The getters
 * and setters just read and replace fields, and the two list getters hand out the stored list
 * itself.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StructSophead implements Parcelable {
    private int Sopheadid = 0;
    private String SalesOrder = "";
    private String DelAccount = "";
    private String DelName = "";
    private String DelAdd1 = "";
    private String DelAdd2 = "";
    private String DelCity = "";
    private String DelCounty = "";
    private String DelPostcode = "";
    private String DueDate = "";
    private int DeliveryCode = 0;
    private int Sldeliveryid = 0;
    private String PickingNotes = "";
    /**
     * Packages is the only counter that starts at 1 instead of 0, so an order built with the
     * no-argument constructor reports one package until a setter or a parcel changes it.
     */
    private int Packages = 1;
    private int Picked = 0;
    private String RouteName = "";
    /**
     * TotalWeight and TotalQty are doubles and go through the parcel with writeDouble/readDouble,
     * so fractional quantities survive the round trip.
     */
    private double TotalWeight = 0;
    private double TotalQty = 0;
    /**
     * Both list fields start as empty ArrayLists. They travel through the parcel with Java
     * serialization, so the rebuilt object holds a newly deserialized list rather than the
     * sender's instance.
     */
    private ArrayList<String> PackageRefs = new ArrayList<>();
    private String OrderNotes = "";
    private String DelNotes = "";
    private int HHTFlag = 0;
    private int PalletDetails = 0;
    private int PartPicked = 0;
    private ArrayList<String> LabelFields = new ArrayList<>();
    private int TotalLocations = 0;
    private int PickedLocations = 0;
    private String Delivery = "";
    private int LinesChecked = 0;
    private String RouteCode = "";
    private String DefaultRouteCode = "";
    private String RouteDate = "";
    private int Routedetid = 0;
    private String InvAccount = "";
    private String SkippedSopaloc = "";

    public StructSophead() {
        super();
    }

    /**
     * Android finds this static field by the name CREATOR when unparcelling. createFromParcel
     * builds a StructSophead through the Parcel constructor, and newArray returns an array of
     * nulls of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        public StructSophead createFromParcel(Parcel Swwages) {
            return new StructSophead(Swwages);
        }

        public StructSophead[] newArray(int size) {
            return new StructSophead[size];
        }
    };

    /**
     * The read sequence must mirror writeToParcel value for value. For example, ints sit at
     * positions 1, 11 and 12 (Sopheadid, DeliveryCode, Sldeliveryid) and doubles at 17 and 18. If
     * one read is skipped or reordered, every later value lands in the wrong field, or the cast of
     * a serialized list fails.
     */
    public StructSophead(Parcel Swwages) {
        super();
        Sopheadid = Swwages.readInt();
        SalesOrder = Swwages.readString();
        DelAccount = Swwages.readString();
        DelName = Swwages.readString();
        DelAdd1 = Swwages.readString();
        DelAdd2 = Swwages.readString();
        DelCity = Swwages.readString();
        DelCounty= Swwages.readString();
        DelPostcode = Swwages.readString();
        DueDate = Swwages.readString();
        DeliveryCode = Swwages.readInt();
        Sldeliveryid = Swwages.readInt();
        PickingNotes = Swwages.readString();
        Packages = Swwages.readInt();
        Picked = Swwages.readInt();
        RouteName = Swwages.readString();
        TotalWeight = Swwages.readDouble();
        TotalQty = Swwages.readDouble();
        // readSerializable returns a plain Serializable, so the cast to ArrayList<String> is
        // unchecked. It holds because writeToParcel writes an ArrayList<String> at this position,
        // and a null list written there comes back as null.
        PackageRefs = (ArrayList<String>)Swwages.readSerializable();
        OrderNotes = Swwages.readString();
        DelNotes = Swwages.readString();
        HHTFlag = Swwages.readInt();
        PalletDetails = Swwages.readInt();
        PartPicked = Swwages.readInt();
        LabelFields = (ArrayList<String>)Swwages.readSerializable();
        TotalLocations = Swwages.readInt();
        PickedLocations = Swwages.readInt();
        Delivery = Swwages.readString();
        LinesChecked = Swwages.readInt();
        RouteCode = Swwages.readString();
        DefaultRouteCode = Swwages.readString();
        RouteDate = Swwages.readString();
        Routedetid = Swwages.readInt();
        InvAccount = Swwages.readString();
        SkippedSopaloc = Swwages.readString();
    }

    public int getSopheadid() {
        return Sopheadid;
    }
    public void setSopheadid(int x) {Sopheadid = x;}
    public String getSalesOrder() {
        return SalesOrder;
    }
    public void setSalesOrder(String x) {SalesOrder = x;}
    public String getDelAccount() {
        return DelAccount;
    }
    public void setDelAccount(String x) {DelAccount = x;}
    public String getDelName() {
        return DelName;
    }
    public void setDelName(String x) {DelName = x;}
    public String getDelAdd1() {
        return DelAdd1;
    }
    public void setDelAdd1(String x) {DelAdd1 = x;}
    public String getDelAdd2() {
        return DelAdd2;
    }
    public void setDelAdd2(String x) {DelAdd2 = x;}
    public String getDelCity() {
        return DelCity;
    }
    public void setDelCity(String x) {DelCity = x;}
    public String getDelCounty() {
        return DelCounty;
    }
    public void setDelCounty(String x) {DelCounty = x;}
    public String getDelPostcode() {
        return DelPostcode;
    }
    public void setDelPostcode(String x) {DelPostcode = x;}
    public String getDueDate() {
        return DueDate;
    }
    public void setDueDate(String x) {DueDate = x;}
    public int getDeliveryCode() {
        return DeliveryCode;
    }
    public void setDeliveryCode(int x) {DeliveryCode = x;}
    public int getSldeliveryid() {
        return Sldeliveryid;
    }
    public void setSldeliveryid(int x) {Sldeliveryid = x;}
    public String getPickingNotes() {
        return PickingNotes;
    }
    public void setPickingNotes(String x) {PickingNotes = x;}
    public int getPackages() {
        return Packages;
    }
    public void setPackages(int x) {Packages = x;}
    public int getPicked() {
        return Picked;
    }
    public void setPicked(int x) {Picked = x;}
    public String getRouteName() {
        return RouteName;
    }
    public void setRouteName(String x) {RouteName = x;}
    public double getTotalWeight() {
        return TotalWeight;
    }
    public void setTotalWeight(double x) {TotalWeight = x;}
    public double getTotalQty() {return TotalQty;}
    public void setTotalQty(double x) {TotalQty = x;}
    /**
     * Returns the stored list, not a copy, so adding or removing entries through the result
     * changes this object and what the next writeToParcel sends.
     */
    public ArrayList<String> getPackageRefs() {return PackageRefs;}
    /**
     * Stores the given reference as is, so later changes the caller makes to that list show up
     * here, and passing null leaves the field null.
     */
    public void setPackageRefs(ArrayList<String> x) {PackageRefs = x;}
    public String getOrderNotes() {return OrderNotes;}
    public void setOrderNotes(String x) {OrderNotes = x;}
    public String getDelNotes() {return DelNotes;}
    public void setDelNotes(String x) {DelNotes = x;}
    public int getHHTFlag() {return HHTFlag;}
    public void setHHTFlag(int x) {HHTFlag = x;}
    public int getPalletDetails() {return PalletDetails;}
    public void setPalletDetails(int x) {PalletDetails = x;}
    public int getPartPicked() {return PartPicked;}
    public void setPartPicked(int x) {PartPicked = x;}
    public ArrayList<String> getLabelFields() {return LabelFields;}
    public void setLabelFields(ArrayList<String> x) {LabelFields = x;}
    public int getTotalLocations() {return TotalLocations;}
    public void setTotalLocations(int x) {TotalLocations = x;}
    public int getPickedLocations() {return PickedLocations;}
    public void setPickedLocations(int x) {PickedLocations = x;}
    public String getDelivery() {return Delivery;}
    public void setDelivery(String x) {Delivery = x;}
    public int getLinesChecked() {return LinesChecked;}
    public void setLinesChecked(int x) {LinesChecked = x;}
    public String getRouteCode() {return RouteCode;}
    public void setRouteCode(String x) {RouteCode = x;}
    public String getDefaultRouteCode() {return DefaultRouteCode;}
    public void setDefaultRouteCode(String x) {DefaultRouteCode = x;}
    public String getRouteDate() {return RouteDate;}
    public void setRouteDate(String x) {RouteDate = x;}
    public int getRoutedetid() {return Routedetid;}
    public void setRoutedetid(int x) {Routedetid = x;}
    public String getInvAccount() {return InvAccount;}
    public void setInvAccount(String x) {InvAccount = x;}
    public String getSkippedSopaloc() {return SkippedSopaloc;}
    public void setSkippedSopaloc(String x) {SkippedSopaloc = x;}

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used. Strings and lists set to null by a setter are written as
     * null and come back as null from the Parcel constructor, rather than reverting to their empty
     * defaults.
     */
    @Override
    public void writeToParcel(Parcel Swwages, int i) {
        Swwages.writeInt(Sopheadid);
        Swwages.writeString(SalesOrder);
        Swwages.writeString(DelAccount);
        Swwages.writeString(DelName);
        Swwages.writeString(DelAdd1);
        Swwages.writeString(DelAdd2);
        Swwages.writeString(DelCity);
        Swwages.writeString(DelCounty);
        Swwages.writeString(DelPostcode);
        Swwages.writeString(DueDate);
        Swwages.writeInt(DeliveryCode);
        Swwages.writeInt(Sldeliveryid);
        Swwages.writeString(PickingNotes);
        Swwages.writeInt(Packages);
        Swwages.writeInt(Picked);
        Swwages.writeString(RouteName);
        Swwages.writeDouble(TotalWeight);
        Swwages.writeDouble(TotalQty);
        Swwages.writeSerializable(PackageRefs);
        Swwages.writeString(OrderNotes);
        Swwages.writeString(DelNotes);
        Swwages.writeInt(HHTFlag);
        Swwages.writeInt(PalletDetails);
        Swwages.writeInt(PartPicked);
        Swwages.writeSerializable(LabelFields);
        Swwages.writeInt(TotalLocations);
        Swwages.writeInt(PickedLocations);
        Swwages.writeString(Delivery);
        Swwages.writeInt(LinesChecked);
        Swwages.writeString(RouteCode);
        Swwages.writeString(DefaultRouteCode);
        Swwages.writeString(RouteDate);
        Swwages.writeInt(Routedetid);
        Swwages.writeString(InvAccount);
        Swwages.writeString(SkippedSopaloc);
    }
}
