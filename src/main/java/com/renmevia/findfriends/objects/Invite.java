/*
 * Represents one row of an invite list, which is either a group header or an invite entry. A fresh
 * object has all strings null and both flags false, so it counts as an entry until
 * setGroupHeader(true) is called. Unlike Invites, no id is derived here. The two bitmaps are
 * transient and kept out of serialization.
 */
package com.renmevia.findfriends.objects;

import android.graphics.Bitmap;

/**
 * A row of the invite tabs: either a group header (groupHeader set, category is its title) or an
 * invite shown under that category.
 */
public class Invite {

    private String id;
    private String name;
    private String email;
    private transient Bitmap icon;
    private transient Bitmap offlineIcon;
    /**
     * Primitive, so view defaults to false and cannot be null, unlike the Boolean in Invites.
     */
    private boolean view;
    private String receiverNo;
    private String senderNo;
    private String senderId;
    private String senderGoogle_Id;
    private String category;
    /**
     * A header row needs only category; its other fields may stay null, so readers check
     * isGroupHeader before using them.
     */
    private boolean groupHeader;

    public Invite() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getOfflineIcon() {
        return offlineIcon;
    }

    public void setOfflineIcon(Bitmap offlineIcon) {
        this.offlineIcon = offlineIcon;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public String getReceiverNo() {
        return receiverNo;
    }

    public void setReceiverNo(String receiverNo) {
        this.receiverNo = receiverNo;
    }

    public String getSenderNo() {
        return senderNo;
    }

    public void setSenderNo(String senderNo) {
        this.senderNo = senderNo;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderGoogle_Id() {
        return senderGoogle_Id;
    }

    public void setSenderGoogle_Id(String senderGoogle_Id) {
        this.senderGoogle_Id = senderGoogle_Id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isGroupHeader() {
        return groupHeader;
    }

    public void setGroupHeader(boolean groupHeader) {
        this.groupHeader = groupHeader;
    }
}
