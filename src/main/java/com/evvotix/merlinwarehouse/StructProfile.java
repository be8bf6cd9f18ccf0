/*
 * Holds a profile's Name, URL, DSN, DocmanDSN and ProfileID as a plain mutable bean with no
 * validation.
 */
package com.evvotix.merlinwarehouse;

public class StructProfile {


    /**
     * These fields have no initializers, so after the no-argument constructor the strings are null
     * and ProfileID is 0.
     */
    private String Name;
    private String URL;
    private String DSN;
    private String DocmanDSN;
    private int ProfileID;


    public StructProfile() {

    }

    /**
     * Sets four of the five fields; DocmanDSN stays null until setDocmanDSN is called.
     */
    public StructProfile(String name, String URL, String DSN, int ProfileID) {
        this.Name = name;
        this.DSN = DSN;
        this.URL = URL;
        this.ProfileID = ProfileID;

    }

    public int getProfileID() {
        return ProfileID;
    }

    public void setProfileID(int profileID) {
        this.ProfileID = profileID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String url) {
        this.URL = url;
    }

    public String getDSN() {
        return DSN;
    }

    public void setDSN(String DSN) {
        this.DSN = DSN;
    }

    public String getDocmanDSN() {
        return DocmanDSN;
    }

    public void setDocmanDSN(String docmanDSN) {
        this.DocmanDSN = docmanDSN;
    }


}
