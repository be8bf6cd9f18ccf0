/*
 * Holds the definition of one configurable field: the company and table it belongs to, its field
 * name, type, size and DP, a default value, a label and display position, a required setting, a
 * validation string and a level. It is a plain bean with no parcelling, so every value starts at 0
 * or empty and changes only through the setters.
 */
package com.evvotix.merlinwarehouse;

public class StructUserFields {
    private int userfieldsid=0;
    private int Company=0;
    private String TableName = "";
    private String FieldName = "";
    /**
     * Type, Required and Level are stored as ints and are never checked against a range here, so
     * whatever the caller sets is kept.
     */
    private int Type=0;
    private int Size=0;
    private int DP=0;
    private String DefaultValue = "";
    private String Label = "";
    private int DisplayIndex=0;
    private int Required=0;
    /**
     * Validation is an opaque string; this class never applies it to DefaultValue or to any other
     * value.
     */
    private String Validation = "";
    private int Level=0;

    public int getUserfieldsid() {
        return userfieldsid;
    }

    public void setUserfieldsid(int userfieldsid) {
        this.userfieldsid = userfieldsid;
    }

    public int getCompany() {
        return Company;
    }

    public void setCompany(int company) {
        Company = company;
    }

    public String getTableName() {
        return TableName;
    }

    public void setTableName(String tableName) {
        TableName = tableName;
    }

    public String getFieldName() {
        return FieldName;
    }

    public void setFieldName(String fieldName) {
        FieldName = fieldName;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getSize() {
        return Size;
    }

    public void setSize(int size) {
        Size = size;
    }

    public int getDP() {
        return DP;
    }

    public void setDP(int DP) {
        this.DP = DP;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        DefaultValue = defaultValue;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public int getDisplayIndex() {
        return DisplayIndex;
    }

    public void setDisplayIndex(int displayIndex) {
        DisplayIndex = displayIndex;
    }

    public int getRequired() {
        return Required;
    }

    public void setRequired(int required) {
        Required = required;
    }

    public String getValidation() {
        return Validation;
    }

    public void setValidation(String validation) {
        Validation = validation;
    }

    public int getLevel() {
        return Level;
    }

    public void setLevel(int level) {
        Level = level;
    }


}
