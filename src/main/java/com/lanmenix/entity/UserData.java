package com.lanmenix.entity;

/**
 * Holds one value of an account; the key is the account number followed by the name of the value.
 */
public class UserData {
    private String key;
    private String value;

    public UserData() {
    }

    public UserData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
