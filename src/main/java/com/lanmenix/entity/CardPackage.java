/*
 * Mutable holder for a card package entry. It holds a package id, an account number, an EPID with
 * its EPName, and an IsSelf flag. The flag is kept as a String, not a boolean. Fields are set by
 * the five-argument constructor or the setters and read through the getters.
 */
package com.lanmenix.entity;

public class CardPackage {
    private String packageId;
    private String AccNum;
    private String EPID;
    private String EPName;
    /**
     * Stored as a String, so callers must compare its text rather than test a boolean.
     */
    private String IsSelf;

    /**
     * Creates an empty instance whose five fields stay null until set.
     */
    public CardPackage() {
    }

    /**
     * All parameters are Strings in the order id, account, EPID, EPName, IsSelf, and a misordered
     * call still compiles.
     */
    public CardPackage(String packageId, String accNum, String EPID, String EPName, String isSelf) {
        this.packageId = packageId;
        AccNum = accNum;
        this.EPID = EPID;
        this.EPName = EPName;
        IsSelf = isSelf;
    }

    public String getAccNum() {
        return AccNum;
    }

    public String getEPID() {
        return EPID;
    }

    public String getEPName() {
        return EPName;
    }

    public String getIsSelf() {
        return IsSelf;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setAccNum(String accNum) {
        AccNum = accNum;
    }

    public void setEPID(String EPID) {
        this.EPID = EPID;
    }

    public void setEPName(String EPName) {
        this.EPName = EPName;
    }

    public void setIsSelf(String isSelf) {
        IsSelf = isSelf;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
}
