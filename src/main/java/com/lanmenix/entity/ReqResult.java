package com.lanmenix.entity;

/**
 * Holds the whole reply of one request, keyed by the request's action name.
 */
public class ReqResult {
    private String requestId;
    private String result;

    public ReqResult() {
    }

    public ReqResult(String requestId, String result) {
        this.requestId = requestId;
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResult() {
        return result;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
