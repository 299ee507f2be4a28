/*
 * Holds the number and network name of a first and a second SIM as a plain mutable bean. All four
 * fields start null, and each getter returns exactly what its setter last stored, with no checks,
 * trimming or formatting. Storage, PhoneUtil and MainActivity all pass SIM data around in this one
 * shape.
 */
package com.jalvavo.myphonenumber.model;

/**
 * Number and network name of up to two SIMs; the second pair is for the second SIM.
 */
public class SIMInfo {

    private String phoneNumber;
    private String networkName;
    private String phoneNumber2;
    private String networkName2;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getPhoneNumber2() {
        return phoneNumber2;
    }

    public void setPhoneNumber2(String phoneNumber2) {
        this.phoneNumber2 = phoneNumber2;
    }

    public String getNetworkName2() {
        return networkName2;
    }

    public void setNetworkName2(String networkName2) {
        this.networkName2 = networkName2;
    }
}
