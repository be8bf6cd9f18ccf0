/*
 * Holds one route record of eight fields and moves it through an Android Parcel, with
 * writeToParcel and the Parcel constructor keeping the same field order. The no-argument
 * constructor starts Company at 1, while every other number starts at 0 and every string starts
 * empty.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructRoute implements Parcelable {
    private int Routeheadid;
    private String Code;
    private String Name;
    private String Vehicle;
    private int Round;
    private int Company;
    private int Packages;
    private int LoadedPackages;

    /**
     * Routeheadid is not assigned here, so it takes Java's default of 0; Company starts at 1
     * rather than 0.
     */
    public StructRoute(){
        Code = "";
        Name = "";
        Vehicle = "";
        Round = 0;
        Company = 1;
        Packages = 0;
        LoadedPackages = 0;
    }
    /**
     * Each value comes from the Parcel, so Company takes whatever was written and the default of 1
     * does not apply; reads must mirror the writes in writeToParcel one for one.
     */
    public StructRoute(Parcel source) {
        Routeheadid = source.readInt();
        Code = source.readString();
        Name = source.readString();
        Vehicle = source.readString();
        Round = source.readInt();
        Company = source.readInt();
        Packages = source.readInt();
        LoadedPackages = source.readInt();
    }


    @Override
    public int describeContents() {
        // Zero means no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (int, three strings, four ints) must match the reads in the Parcel
        // constructor exactly.
        dest.writeInt(Routeheadid);
        dest.writeString(Code);
        dest.writeString(Name);
        dest.writeString(Vehicle);
        dest.writeInt(Round);
        dest.writeInt(Company);
        dest.writeInt(Packages);
        dest.writeInt(LoadedPackages);
    }
    /**
     * Found by name when Android unparcels a route, so the name and modifiers must not change.
     */
    public static final Creator CREATOR = new Creator() {

        public StructRoute createFromParcel(Parcel source) {
            return new StructRoute(source);
        }

        public StructRoute[] newArray(int size) {
            // Returns an array of the given size holding only nulls.
            return new StructRoute[size];
        }
    };

    public String getName(){
        return Name;
    }
    public void setName(String Name){
        this.Name = Name;
    }
    public int getRouteheadid(){
        return Routeheadid;
    }
    public void setRouteheadid(int Routeheadid){
        this.Routeheadid = Routeheadid;
    }
    public String getCode(){
        return Code;
    }
    public void setCode(String Code){
        this.Code = Code;
    }
    public String getVehicle(){
        return Vehicle;
    }
    public void setVehicle(String Vehicle){
        this.Vehicle = Vehicle;
    }
    public int getRound(){
        return Round;
    }
    public void setRound(int Round){
        this.Round = Round;
    }
    public int getCompany(){
        return Company;
    }
    public void setCompany(int Company){
        this.Company = Company;
    }
    public int getPackages(){
        return Packages;
    }
    public void setPackages(int Packages){
        this.Packages = Packages;
    }
    public int getLoadedPackages(){
        return LoadedPackages;
    }
    /**
     * Stores the count as given; nothing compares it with Packages or limits it to that value.
     */
    public void setLoadedPackages(int LoadedPackages){
        this.LoadedPackages = LoadedPackages;
    }

}
