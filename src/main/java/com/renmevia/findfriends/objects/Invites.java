/*
 * Describes one follow request between two users: each side's name, id, Google id and phone
 * number, a status text and two flags. The long constructor fills every stored field except id,
 * which stays null until setId is called. The two flags are Boolean, so a missing value is
 * possible, and their getters turn null into false. The bitmaps are transient and are set by
 * callers after construction.
 */
package com.renmevia.findfriends.objects;

import android.graphics.Bitmap;

/**
 * A follow request from one user to another, keyed by (from, to) emails; id = from + "-" + to.
 * view: the receiver has seen it; f_view: the receiver shares their location with the sender.
 */
public class Invites {

    private String id;
    private String from;
    private String to;
    private String senderName;
    private String receiverName;
    private String senderId;
    private String receiverId;
    private String senderGoogle_Id;
    private String receiverGoogle_Id;
    private String senderNo;
    private String receiverNo;
    /**
     * status is free text; this class checks no values.
     */
    private String status;
    private Boolean view;
    private Boolean f_view;
    private transient Bitmap icon;
    private transient Bitmap offlineIcon;

    public Invites() {
    }

    public Invites(String from, String to, String senderName, String receiverName, String senderId, String receiverId,
                   String senderGoogle_Id, String receiverGoogle_Id, String senderNo, String receiverNo, String status,
                   boolean view, boolean f_view) {
        this.from = from;
        this.to = to;
        this.senderName = senderName;
        this.receiverName = receiverName;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.senderGoogle_Id = senderGoogle_Id;
        this.receiverGoogle_Id = receiverGoogle_Id;
        this.senderNo = senderNo;
        this.receiverNo = receiverNo;
        this.status = status;
        this.view = view;
        this.f_view = f_view;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * senderName and senderId have no setters, so only the long constructor gives them a value;
     * the no-arg constructor leaves them null.
     */
    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getSenderGoogle_Id() {
        return senderGoogle_Id;
    }

    public void setSenderGoogle_Id(String senderGoogle_Id) {
        this.senderGoogle_Id = senderGoogle_Id;
    }

    public String getReceiverGoogle_Id() {
        return receiverGoogle_Id;
    }

    public void setReceiverGoogle_Id(String receiverGoogle_Id) {
        this.receiverGoogle_Id = receiverGoogle_Id;
    }

    public String getSenderNo() {
        return senderNo;
    }

    public void setSenderNo(String senderNo) {
        this.senderNo = senderNo;
    }

    public String getReceiverNo() {
        return receiverNo;
    }

    public void setReceiverNo(String receiverNo) {
        this.receiverNo = receiverNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isView() {
        // A null flag, as from the no-arg constructor or a record without it, reads as not seen.
        return view != null && view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isF_view() {
        // Uses the same null handling: a missing f_view means the receiver is treated as not
        // sharing location.
        return f_view != null && f_view;
    }

    public void setF_view(boolean f_view) {
        this.f_view = f_view;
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
}
