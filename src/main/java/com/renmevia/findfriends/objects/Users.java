package com.renmevia.findfriends.objects;

/**
 * A user record of the backend; countryCode is the ISO region ("US"), phoneNo the digits.
 */
public class Users {

    private String userId;
    private String name;
    private String email;
    private String google_uid;
    private String provider;
    private String countryCode;
    private String phoneNo;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGoogle_uid() {
        return google_uid;
    }

    public void setGoogle_uid(String google_uid) {
        this.google_uid = google_uid;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
