/*
 * Holds one shift pattern record (two integer ids, a shift code and description, a day number, and
 * eight break start/end string pairs) and lets Android pass it between components as a Parcelable.
 * writeToParcel flattens the 21 values in declaration order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two lists must always be changed
 * together. The no-argument constructor plus setters builds a record by hand, and the getters and
 * setters only read and replace fields without any checks.
 */
package com.evvotix.merlinwarehouse;

import android.os.Parcel;
import android.os.Parcelable;

public class StructShiftPattern implements Parcelable {
    /**
     * Every field starts at 0 or an empty string, so a record built with the no-argument
     * constructor never returns null from a getter until a setter stores one.
     */
    private int Shiftpatternid = 0;
    private int Company = 0;
    private String Shift = "";
    private String Description = "";
    private int DayNo = 0;
    /**
     * Breaks are kept as eight separate start/end string pairs rather than a list. Nothing ties a
     * start to its end or orders the pairs, and a pair left unset reads as two empty strings.
     */
    private String Break1Start = "";
    private String Break1End = "";
    private String Break2Start = "";
    private String Break2End = "";
    private String Break3Start = "";
    private String Break3End = "";
    private String Break4Start = "";
    private String Break4End = "";
    private String Break5Start = "";
    private String Break5End = "";
    private String Break6Start = "";
    private String Break6End = "";
    private String Break7Start = "";
    private String Break7End = "";
    private String Break8Start = "";
    private String Break8End = "";

    public StructShiftPattern() {
        super();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild objects from a Parcel.
     * createFromParcel delegates to the Parcel constructor, and newArray only allocates an array
     * of nulls of the given length.
     */
    public static final Creator CREATOR = new Creator() {
        public StructShiftPattern createFromParcel(Parcel Swwages) {
            return new StructShiftPattern(Swwages);
        }

        public StructShiftPattern[] newArray(int size) {
            return new StructShiftPattern[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: int, int, string, string, int, then the
     * sixteen break strings from Break1Start to Break8End. Parcel values carry no names, so
     * reading a string where an int was written, or swapping two breaks, silently shifts or
     * corrupts every later field instead of failing.
     */
    public StructShiftPattern(Parcel Swwages) {
        super();
        Shiftpatternid = Swwages.readInt();
        Company = Swwages.readInt();
        Shift = Swwages.readString();
        Description = Swwages.readString();
        DayNo = Swwages.readInt();
        Break1Start = Swwages.readString();
        Break1End = Swwages.readString();
        Break2Start = Swwages.readString();
        Break2End = Swwages.readString();
        Break3Start = Swwages.readString();
        Break3End = Swwages.readString();
        Break4Start = Swwages.readString();
        Break4End = Swwages.readString();
        Break5Start = Swwages.readString();
        Break5End = Swwages.readString();
        Break6Start = Swwages.readString();
        Break6End = Swwages.readString();
        Break7Start = Swwages.readString();
        Break7End = Swwages.readString();
        Break8Start = Swwages.readString();
        Break8End = Swwages.readString();
    }

    public int getShiftpatternid() {
        return Shiftpatternid;
    }
    public void setShiftpatternid(int x) {Shiftpatternid = x;}
    public int getCompany() {
        return Company;
    }
    public void setCompany(int x) {Company = x;}
    public String getShift() {return Shift;}
    public void setShift(String x) {Shift = x;}
    public String getDescription() {return Description;}
    public void setDescription(String x) {Description = x;}
    public int getDayNo() {return DayNo;}
    public void setDayNo(int x) {DayNo = x;}
    public String getBreak1Start() {return Break1Start;}
    public void setBreak1Start(String x) {Break1Start = x;}
    public String getBreak1End() {return Break1End;}
    public void setBreak1End(String x) {Break1End = x;}
    public String getBreak2Start() {return Break2Start;}
    public void setBreak2Start(String x) {Break2Start = x;}
    public String getBreak2End() {return Break2End;}
    public void setBreak2End(String x) {Break2End = x;}
    public String getBreak3Start() {return Break3Start;}
    public void setBreak3Start(String x) {Break3Start = x;}
    public String getBreak3End() {return Break3End;}
    public void setBreak3End(String x) {Break3End = x;}
    public String getBreak4Start() {return Break4Start;}
    public void setBreak4Start(String x) {Break4Start = x;}
    public String getBreak4End() {return Break4End;}
    public void setBreak4End(String x) {Break4End = x;}
    public String getBreak5Start() {return Break5Start;}
    public void setBreak5Start(String x) {Break5Start = x;}
    public String getBreak5End() {return Break5End;}
    public void setBreak5End(String x) {Break5End = x;}
    public String getBreak6Start() {return Break6Start;}
    public void setBreak6Start(String x) {Break6Start = x;}
    public String getBreak6End() {return Break6End;}
    public void setBreak6End(String x) {Break6End = x;}
    public String getBreak7Start() {return Break7Start;}
    public void setBreak7Start(String x) {Break7Start = x;}
    public String getBreak7End() {return Break7End;}
    public void setBreak7End(String x) {Break7End = x;}
    public String getBreak8Start() {return Break8Start;}
    public void setBreak8Start(String x) {Break8Start = x;}
    public String getBreak8End() {return Break8End;}
    public void setBreak8End(String x) {Break8End = x;}

    /**
     * Zero tells Android the flattened record contains no file descriptors or other special
     * objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored, so the output is the same for every call context. A string
     * set to null through a setter is written as null and read back as null, not as an empty
     * string.
     */
    @Override
    public void writeToParcel(Parcel Swwages, int i) {
        Swwages.writeInt(Shiftpatternid);
        Swwages.writeInt(Company);
        Swwages.writeString(Shift);
        Swwages.writeString(Description);
        Swwages.writeInt(DayNo);
        Swwages.writeString(Break1Start);
        Swwages.writeString(Break1End);
        Swwages.writeString(Break2Start);
        Swwages.writeString(Break2End);
        Swwages.writeString(Break3Start);
        Swwages.writeString(Break3End);
        Swwages.writeString(Break4Start);
        Swwages.writeString(Break4End);
        Swwages.writeString(Break5Start);
        Swwages.writeString(Break5End);
        Swwages.writeString(Break6Start);
        Swwages.writeString(Break6End);
        Swwages.writeString(Break7Start);
        Swwages.writeString(Break7End);
        Swwages.writeString(Break8Start);
        Swwages.writeString(Break8End);
    }
}
