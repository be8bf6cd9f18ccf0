/*
 * Holds one app image record and carries it between Android components as a Parcelable. The record
 * covers the owning company, depot and user, a document type, three reference strings, the image
 * size, the image data as a string and a status flag. Fields start at zero or as empty strings,
 * and the setters and getters replace or return them unchanged. The Parcel constructor and
 * writeToParcel form a pair that must stay in step, field for field.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructAppImage implements Parcelable{
	private int AppImageID;
	private int Company = 0;
	private String Depot = "";
	private int Usernum = 0;
	private int DocType = 0;
	private String Reference1 = "";
	private String Reference2 = "";
	private String Reference3 = "";
	private int ImageSize = 0;
	private String ImageData = "";
	private int FlagStatus = 0;

	public StructAppImage() {
		
	};
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, with ints and strings in
	 * the same sequence. Adding or moving a field in one method without the other shifts every
	 * later value, so an int would be read where a string was written.
	 */
	public StructAppImage(Parcel src) {
		AppImageID = src.readInt();
		Company = src.readInt();
		Depot = src.readString();
		Usernum = src.readInt();
		DocType = src.readInt();
		Reference1 = src.readString();
		Reference2 = src.readString();
		Reference3 = src.readString();
		ImageSize = src.readInt();
		ImageData = src.readString();
		FlagStatus = src.readInt();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(AppImageID);
		dest.writeInt(Company);
		dest.writeString(Depot);
		dest.writeInt(Usernum);
		dest.writeInt(DocType);
		dest.writeString(Reference1);
		dest.writeString(Reference2);
		dest.writeString(Reference3);
		dest.writeInt(ImageSize);
		dest.writeString(ImageData);
		dest.writeInt(FlagStatus);
	}

	/**
	 * Returns 0 because no field is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}	
	
	/**
	 * Android finds this public static field by name when rebuilding instances; createFromParcel
	 * delegates to the Parcel constructor, and newArray only allocates an empty array of the
	 * requested size.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public StructAppImage createFromParcel(Parcel in) {
            return new StructAppImage(in);
        }

        public StructAppImage[] newArray(int size) {
            return new StructAppImage[size];
        }
    };	
	
	public int getAppImageID() {
		return AppImageID;
	}
	public void setAppImageID(int appImageID) {
		this.AppImageID = appImageID;
	}
	public int getCompany() {
		return Company;
	}
	public void setCompany(int company) {
		this.Company = company;
	}
	public String getDepot() {
		return Depot;
	}
	public void setDepot(String depot) {
		this.Depot = depot;
	}
	public int getUsernum() {
		return Usernum;
	}
	public void setUsernum(int usernum) {
		this.Usernum = usernum;
	}
	public int getDocType() {
		return DocType;
	}
	public void setDocType(int docType) {
		this.DocType = docType;
	}
	public String getReference1() {
		return Reference1;
	}
	public void setReference1(String reference1) {
		this.Reference1 = reference1;
	}
	public String getReference2() {
		return Reference2;
	}
	public void setReference2(String reference2) {
		this.Reference2 = reference2;
	}
	public String getReference3() {
		return Reference3;
	}
	public void setReference3(String reference3) {
		this.Reference3 = reference3;
	}
	public int getImageSize() {
		return ImageSize;
	}
	public void setImageSize(int imageSize) {
		this.ImageSize = imageSize;
	}
	public String getImageData() {
		return ImageData;
	}
	public void setImageData(String imageData) {
		this.ImageData = imageData;
	}
	public int getFlagStatus() {
		return FlagStatus;
	}
	public void setFlagStatus(int flagStatus) {
		this.FlagStatus = flagStatus;
	}	
}
