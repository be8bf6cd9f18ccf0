/*
 * Holds a company's number together with a name and a five-part postal address, read and written
 * through plain getters and setters. Every string starts empty and the company number starts at
 * zero. No setter checks or changes its argument, so a null passed in is stored and returned as
 * is.
 */
package com.evvotix.merlinwarehouse;

public class StructCompanyaddress {
    /**
     * This is the only numeric field; the name and address parts are free text with no length or
     * format check.
     */
    private int Company             	                    = 0                             ;
    private String Name    		                    = ""                           ;
    private String Add1    		                    = ""                           ;
    private String Add2    		                    = ""                           ;
    private String City    		                    = ""                           ;
    private String County    		                    = ""                           ;
    private String Postcode    		                    = ""                           ;

    public int getCompany() {
        return Company;
    }

    public void setCompany(int company) {
        Company = company;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAdd1() {
        return Add1;
    }

    public void setAdd1(String add1) {
        Add1 = add1;
    }

    public String getAdd2() {
        return Add2;
    }

    public void setAdd2(String add2) {
        Add2 = add2;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getCounty() {
        return County;
    }

    public void setCounty(String county) {
        County = county;
    }

    public String getPostcode() {
        return Postcode;
    }

    public void setPostcode(String postcode) {
        Postcode = postcode;
    }
}
