/*
 * Mutable holder for one complaint record: its number, registration date and complaint text as
 * strings, plus an org.json JSONObject with further data. Every field starts null, and each getter
 * returns what its setter last stored.
 */
package com.lorriro.models;

import org.json.JSONObject;

public class ComplainsItem {

    private String complaintNumber;
    private String registeredDate;
    private String complaint;
    /**
     * setData keeps the caller's JSONObject reference, so later edits to that object show through
     * getData.
     */
    private JSONObject data;

    public String getComplaintNumber() {
        return complaintNumber;
    }

    public void setComplaintNumber(String complaintNumber) {
        this.complaintNumber = complaintNumber;
    }

    public String getRegisteredDate() {
        return registeredDate;
    }

    public void setRegisteredDate(String registeredDate) {
        this.registeredDate = registeredDate;
    }

    public String getComplaint() {
        return complaint;
    }

    public void setComplaint(String complaint) {
        this.complaint = complaint;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
