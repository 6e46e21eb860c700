package com.renmevia.findfriends.objects;

/**
 * A registered mobile number; id is the number's digits with the country calling code, no "+".
 */
public class PhoneNos {

    private String id;
    private String userId;
    private String name;
    private String email;
    private String google_uid;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGoogle_uid(String google_uid) {
        this.google_uid = google_uid;
    }
}
