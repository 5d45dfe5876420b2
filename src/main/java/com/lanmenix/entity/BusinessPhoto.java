/*
 * Mutable holder pairing a business number with a photo string and its version string. Values come
 * from the constructor or the setters. No field is validated, so any of them may be null.
 */
package com.lanmenix.entity;

public class BusinessPhoto {
    private String BusinessNum;
    private String Photo;
    private String PhotoVersion;

    /**
     * Leaves every field null; callers must set the values before reading them.
     */
    public BusinessPhoto() {
    }

    /**
     * All three parameters are Strings, so swapping their order still compiles but stores the
     * values in the wrong fields.
     */
    public BusinessPhoto(String businessNum, String photo, String photoVersion) {
        BusinessNum = businessNum;
        Photo = photo;
        PhotoVersion = photoVersion;
    }

    public String getBusinessNum() {
        return BusinessNum;
    }

    public String getPhoto() {
        return Photo;
    }

    public String getPhotoVersion() {
        return PhotoVersion;
    }

    public void setBusinessNum(String businessNum) {
        BusinessNum = businessNum;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public void setPhotoVersion(String photoVersion) {
        PhotoVersion = photoVersion;
    }
}
