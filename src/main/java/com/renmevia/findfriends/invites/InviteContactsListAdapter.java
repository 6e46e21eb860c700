/*
 * Binds a list of Contacts to RecyclerView rows, where an entry without a phone number becomes a
 * header row and every other entry a contact row with icon, name and a number formatted by
 * libphonenumber. Contacts that carry an email get a follow button that calls
 * BaseActivity.setInvite, and the rest get an invite button that opens an SMS app with a prefilled
 * message. The list is read directly, so it must not be null.
 */
package com.renmevia.findfriends.invites;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.objects.Contacts;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class InviteContactsListAdapter extends RecyclerView.Adapter<InviteContactsListAdapter.ViewHolder> {
    BaseActivity baseActivity;
    // contacts shown in the list
    ArrayList<Contacts> modelsArrayList;

    // get the model of the contacts list
    public InviteContactsListAdapter(BaseActivity baseActivity, ArrayList<Contacts> modelsArrayList) {
        // The list is kept by reference, so later changes by the caller appear on the next bind.
        this.modelsArrayList = modelsArrayList;
        this.baseActivity = baseActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_friends_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InviteContactsListAdapter.ViewHolder holder, final int position) {
        // bind each view model from the list to the holder

        if (modelsArrayList.get(position).getPhoneNo() == null) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundResource(R.drawable.transparent_rectangle);

            // INVISIBLE keeps the hidden views' space in the layout rather than collapsing it.
            holder.nameView.setVisibility(View.INVISIBLE);
            holder.phoneView.setVisibility(View.INVISIBLE);
            holder.follow.setVisibility(View.INVISIBLE);
            holder.invite.setVisibility(View.INVISIBLE);
            holder.icon.setVisibility(View.INVISIBLE);
        } else {
            holder.titleView.setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundColor(InviteActivity.bgColor);

            holder.nameView.setVisibility(View.VISIBLE);
            holder.phoneView.setVisibility(View.VISIBLE);
            holder.follow.setVisibility(View.VISIBLE);
            holder.invite.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);


            // Contacts without a picture fall back to the shared BaseActivity.contactIcon.
            if (modelsArrayList.get(position).getIcon() != null) {
                holder.icon.setImageBitmap(modelsArrayList.get(position).getIcon());
            } else {
                holder.icon.setImageBitmap(BaseActivity.contactIcon);
            }
            holder.nameView.setText(modelsArrayList.get(position).getName());
            String mobile = null;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Prefixing "+" makes the stored digits read as a full international number, so
                // the country calling code comes from the digits, not from countryCode; for
                // example "15551234567" becomes "+1 555-123-4567".
                Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+" + modelsArrayList.get(position).getPhoneNo(), InviteActivity.countryCode);
                if (phoneUtil.isValidNumber(phoneNumber)) {
                    mobile = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } else if (phoneUtil.isPossibleNumber(phoneNumber)) {
                    mobile = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            } catch (NumberParseException e) {
                // nothing to do
            }
            holder.phoneView.setText(mobile);
            // A non-null email marks a contact who has an account and can be followed; the others
            // can only be invited.
            if (modelsArrayList.get(position).getEmail() != null) {
                holder.invite.setVisibility(View.INVISIBLE);
                holder.follow.setVisibility(View.VISIBLE);
                holder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setInvite runs only when checkOfflineOrPhoneNo returns true; the message
                        // passed asks the user to register a mobile number.
                        if (BaseActivity.checkOfflineOrPhoneNo(baseActivity, "Register your mobile no for follow friend"))
                            baseActivity.setInvite(modelsArrayList.get(position).getEmail(), modelsArrayList.get(position).getAcName(),
                                    modelsArrayList.get(position).getUserId(), modelsArrayList.get(position).getGoogle_uid(), modelsArrayList.get(position).getPhoneNo());
                    }
                });
            } else {
                holder.follow.setVisibility(View.INVISIBLE);
                holder.invite.setVisibility(View.VISIBLE);
                holder.invite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The sms scheme with the contact's number opens a messaging app
                            // addressed to them, and sms_body prefills the text.
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.fromParts(
                                            "sms", modelsArrayList.get(position).getPhoneNo(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("sms_body", "Hey there!! I am using Find Friends app, Download now https://goo.gl/HqI516");
                            baseActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(baseActivity, "No sms app in your device", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    // get the size of the list
    @Override
    public int getItemCount() {
        return modelsArrayList.size();
    }

    // view holder class to get the items in UI layout xml
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each view is looked up once per holder, so binding does not search the view tree each
         * time.
         */
        public TextView titleView, nameView, phoneView;
        public ImageButton follow;
        public Button invite;
        public ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.contact_iconImage);
            titleView = (TextView) itemView.findViewById(R.id.contact_header);
            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            phoneView = (TextView) itemView.findViewById(R.id.contact_email);
            follow = (ImageButton) itemView.findViewById(R.id.contact_follow);
            invite = (Button) itemView.findViewById(R.id.contact_invite);
        }
    }
}
