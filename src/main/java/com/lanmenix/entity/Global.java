/*
 * Mutable key/value pair of Strings. Values are set at construction or through the setters, with
 * no check for null or duplicate keys.
 */
package com.lanmenix.entity;

public class Global {
    private String globalKey;
    private String globalValue;

    public Global() {
    }

    public Global(String globalKey, String globalValue) {
        this.globalKey = globalKey;
        this.globalValue = globalValue;
    }

    public String getGlobalKey() {
        return globalKey;
    }

    public String getGlobalValue() {
        return globalValue;
    }

    public void setGlobalKey(String globalKey) {
        this.globalKey = globalKey;
    }

    public void setGlobalValue(String globalValue) {
        this.globalValue = globalValue;
    }
}
