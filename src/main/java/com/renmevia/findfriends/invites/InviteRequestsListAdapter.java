/*
 * Binds a mixed list of category header rows and invite rows, where the Accept and Reject buttons
 * on received requests start server calls. Header rows show only their category text, "Sent
 * Request" rows show the recipient with no buttons, and "Received Request" rows show the sender
 * with both buttons. Accept and Reject first run the offline-or-phone check and show the
 * activity's spinner. They then fetch the invite from InviteActivity.lambdaInterface on a
 * background thread and act only if it still carries a status. Accept notifies each of the
 * sender's push tokens and marks the invite "Accepted", while Reject deletes it, and network or
 * JSON failures on these threads are printed and otherwise dropped.
 */
package com.renmevia.findfriends.invites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.FCMRequest;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.async.InviteAsync;
import com.renmevia.findfriends.objects.Invite;
import com.renmevia.findfriends.objects.Invites;
import com.google.gson.JsonArray;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteRequestsListAdapter extends RecyclerView.Adapter<InviteRequestsListAdapter.ViewHolder> {
    /**
     * Header rows and invite rows share this holder; onBindViewHolder shows or hides its views per
     * row type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView emailView;
        public Button accept;
        public Button reject;
        public TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_header);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            emailView = (TextView) itemView.findViewById(R.id.item_email);
            accept = (Button) itemView.findViewById(R.id.accept);
            reject = (Button) itemView.findViewById(R.id.reject);
        }
    }

    /**
     * Used only by the button listeners for the offline-or-phone check; inflation takes the
     * parent's context instead.
     */
    Context context;
    /**
     * Held by reference; header rows and invite rows share this list and are told apart by
     * isGroupHeader.
     */
    ArrayList<Invite> modelsArrayList;
    public InviteRequestsListAdapter(Context context, ArrayList<Invite> modelsArrayList) {
        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.invite_requests_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }
    /**
     * Every branch resets visibility and background because rows are recycled between headers and
     * invites. position is the bind-time index, and the listeners below capture it to read the
     * list later.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        if (!modelsArrayList.get(position).isGroupHeader()) {
            viewHolder.itemView.setBackgroundColor(InviteActivity.bgColor);
            // INVISIBLE keeps the header view's space in the layout, unlike the GONE used for
            // hidden views elsewhere.
            viewHolder.titleView.setVisibility(View.INVISIBLE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.emailView.setVisibility(View.VISIBLE);
            // Non-header rows must have a non-null category, since contentEquals is called on it.
            // A category other than the two checked gets only the visibility changes above.
            if (modelsArrayList.get(position).getCategory().contentEquals("Sent Request")) {
                viewHolder.accept.setVisibility(View.GONE);
                viewHolder.reject.setVisibility(View.GONE);
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phone;
                String receiver = null;
                try {
                    if(modelsArrayList.get(position).getReceiverNo() != null) {
                        // A plus is added so the digits are read as an international number, and
                        // countryCode is only a fallback region. A number that fails to parse or
                        // validate leaves receiver null.
                        phone = phoneUtil.parse("+"+modelsArrayList.get(position).getReceiverNo(), InviteActivity.countryCode);
                        boolean isValid = phoneUtil.isValidNumber(phone);
                        if (isValid) {
                            receiver = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        }
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                setNameAndEmailorPhoneNo(position,viewHolder,modelsArrayList.get(position).getReceiverNo(),receiver);
            } else {
                if (modelsArrayList.get(position).getCategory().contentEquals("Received Request")) {
                    viewHolder.accept.setVisibility(View.VISIBLE);
                    viewHolder.accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Nothing happens when the check returns false.
                            if (InviteActivity.checkOfflineOrPhoneNo(context, "Register your mobile no for accept request")) {
                                InviteActivity.spinner.setVisibility(View.VISIBLE);
                                InviteActivity.pleasewait.setVisibility(View.VISIBLE);
                                // The network calls run off the main thread, and the click handler
                                // returns as soon as it starts the thread.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The invite is keyed by sender email (the other user)
                                            // and recipient email (this user), the same pair used
                                            // later for the status update and in Reject's delete.
                                            Invites invites = new Invites();
                                            invites.setFrom(modelsArrayList.get(position).getEmail());
                                            invites.setTo(BaseActivity.email);
                                            String statusCurrent = InviteActivity.lambdaInterface.getInvite(invites);
                                            if (statusCurrent != null) {
                                                JSONObject jsonObject = new JSONObject(statusCurrent);
                                                // Acts only when the response has an Item with a
                                                // status, so a request already removed on the server
                                                // is not accepted.
                                                if (jsonObject.has("Item") && jsonObject.getJSONObject("Item").has("status")) {
                                                    // A second thread does the token lookup and
                                                    // notifications; the outer thread ends after
                                                    // starting it.
                                                    Thread thread = new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Tokens are looked up by the sender's id, while the
                                                                // invite itself is keyed by email.
                                                                String gcmToken = InviteActivity.lambdaInterface.getGcmToken(modelsArrayList.get(position).getSenderId());
                                                                if (gcmToken != null) {
                                                                    JSONObject gcm = new JSONObject(gcmToken);
                                                                    if (gcm.has("Items")) {
                                                                        // Items is parsed with the activity's Gson parser
                                                                        // and cast to JsonArray, and each element is turned
                                                                        // back into text so org.json can read its token.
                                                                        JsonArray gcmTokens = (JsonArray) InviteActivity.parser.parse(gcm.getString("Items"));
                                                                        for (int i = 0; i < gcmTokens.size(); i++) {
                                                                            JSONObject tokenObj = new JSONObject(gcmTokens.get(i).toString());
                                                                            if (tokenObj.has("token")) {
                                                                                // A new single-entry array per token, so each token
                                                                                // gets its own FCMRequest; three tokens mean three
                                                                                // requests.
                                                                                JsonArray registration_ids = new JsonArray();
                                                                                registration_ids.add(tokenObj.getString("token"));
                                                                                // The message names this user by
                                                                                // InviteActivity.userName and InviteActivity.email.
                                                                                new FCMRequest(registration_ids, "YOUR_FCM_SERVER_KEY", InviteActivity.userName + " (" + InviteActivity.email + ") accepted your friend request").execute();
                                                                            }
                                                                        }
                                                                        // The status update sits inside the Items check. A
                                                                        // token response without Items leaves the invite
                                                                        // unaccepted, while an empty Items array sends no
                                                                        // message but still updates the status.
                                                                        Invites invites = new Invites();
                                                                        invites.setFrom(modelsArrayList.get(position).getEmail());
                                                                        invites.setTo(BaseActivity.email);
                                                                        invites.setStatus("Accepted");
                                                                        InviteAsync.updateInviteStatus(invites, InviteActivity.lambdaInterface);
                                                                    }
                                                                }
                                                            } catch (AmazonClientException | JSONException e) {
                                                                // An AmazonClientException from the service calls or
                                                                // a JSONException ends this thread after printing
                                                                // the trace.
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    thread.start();
                                                }
                                            }
                                        } catch (AmazonClientException | JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }
                    });
                    viewHolder.reject.setVisibility(View.VISIBLE);
                    viewHolder.reject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (InviteActivity.checkOfflineOrPhoneNo(context, "Register your mobile no for reject request")) {
                                InviteActivity.spinner.setVisibility(View.VISIBLE);
                                InviteActivity.pleasewait.setVisibility(View.VISIBLE);
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Invites invites = new Invites();
                                            invites.setFrom(modelsArrayList.get(position).getEmail());
                                            invites.setTo(BaseActivity.email);
                                            String statusCurrent = InviteActivity.lambdaInterface.getInvite(invites);
                                            if (statusCurrent != null) {
                                                JSONObject jsonObject = new JSONObject(statusCurrent);
                                                if (jsonObject.has("Item") && jsonObject.getJSONObject("Item").has("status")) {
                                                    // Reject deletes the invite record rather than
                                                    // setting a status, and only if the record still has
                                                    // one.
                                                    InviteAsync.deleteInvite(modelsArrayList.get(position).getEmail(), BaseActivity.email, InviteActivity.lambdaInterface);
                                                }
                                            }
                                        } catch (AmazonClientException | JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }
                    });
                    // Received rows show the sender's number and sent rows the receiver's, so each
                    // row shows the other party.
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phone;
                    String sender = null;
                    try {
                        if(modelsArrayList.get(position).getSenderNo() != null) {
                            phone = phoneUtil.parse("+"+modelsArrayList.get(position).getSenderNo(), InviteActivity.countryCode);
                            boolean isValid = phoneUtil.isValidNumber(phone);
                            if (isValid) {
                                sender = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                            }
                        }

                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                    setNameAndEmailorPhoneNo(position,viewHolder,modelsArrayList.get(position).getSenderNo(),sender);

                }
            }
        } else {
            // Header rows show only the category as title, with the name, details and both buttons
            // removed from the layout.
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.GONE);
            viewHolder.emailView.setVisibility(View.GONE);
            viewHolder.accept.setVisibility(View.GONE);
            viewHolder.reject.setVisibility(View.GONE);
            viewHolder.titleView.setText(modelsArrayList.get(position).getCategory());
            // Header rows get a transparent background and invite rows InviteActivity.bgColor, so
            // a recycled row never keeps the other type's background.
            viewHolder.itemView.setBackgroundResource(R.drawable.transparent_rectangle);
        }

    }

    /**
     * Picks the two text lines. A non-empty name goes on top, with the formatted number below when
     * the raw number is non-empty, else the email. With no name, the email goes on top and the
     * second line shows the formatted number or is cleared. An unformattable number passes null
     * and shows as empty.
     */
    private void setNameAndEmailorPhoneNo(int position,ViewHolder viewHolder,String phoneNumber,String phoneNoFormatted) {
        if (modelsArrayList.get(position).getName() != null && !modelsArrayList.get(position).getName().contentEquals("")) {
            viewHolder.nameView.setText(modelsArrayList.get(position).getName());
            if (phoneNumber != null && !phoneNumber.contentEquals("")) {
                viewHolder.emailView.setText(phoneNoFormatted);
            } else {
                viewHolder.emailView.setText(modelsArrayList.get(position).getEmail());
            }
        } else {
            viewHolder.nameView.setText(modelsArrayList.get(position).getEmail());
            if (phoneNumber != null && !phoneNumber.contentEquals("")) {
                viewHolder.emailView.setText(phoneNoFormatted);
            } else {
                viewHolder.emailView.setText("");
            }
        }
    }
    @Override
    public int getItemCount() {
        // Headers count as items, so this is the number of invite rows plus header rows.
        return modelsArrayList.size();
    }
}
