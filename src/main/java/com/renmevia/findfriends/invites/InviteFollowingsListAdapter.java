/*
 * Fills each row of a list of Invite objects with an icon, a top line, a second line and a button
 * whose visibility follows the invite's isView flag. The adapter keeps the list reference given to
 * its constructor and reads it on every bind and count. Each bind formats the receiver number with
 * libphonenumber and hands both the raw and the formatted value to setNameAndEmailorPhoneNo, which
 * picks what the two text lines show.
 */
package com.renmevia.findfriends.invites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmevia.findfriends.R;
import com.renmevia.findfriends.objects.Invite;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class InviteFollowingsListAdapter extends RecyclerView.Adapter<InviteFollowingsListAdapter.ViewHolder> {
    /**
     * Holds the row's child views, looked up once when the row is inflated so each later bind
     * reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {


        public ImageView icon;
        public TextView nameView;
        public TextView emailView;
        public Button switchButton;

        public ViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.iconImage);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            emailView = (TextView) itemView.findViewById(R.id.item_email);
            switchButton = (Button) itemView.findViewById(R.id.view);
        }
    }

    Context context;
    ArrayList<Invite> modelsArrayList;
    public InviteFollowingsListAdapter(Context context, ArrayList<Invite> modelsArrayList) {
        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View contactView = inflater.inflate(R.layout.invite_followings_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // Falls back to the offline icon whenever getIcon is null.
        if (modelsArrayList.get(position).getIcon() != null) {
            viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getIcon());
        } else {
            viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getOfflineIcon());
        }
        if (modelsArrayList.get(position).isView()) {
            viewHolder.switchButton.setVisibility(View.GONE);
        } else {
            viewHolder.switchButton.setVisibility(View.VISIBLE);
        }
        // Disabled on every bind, so when the button is shown it cannot be tapped.
        viewHolder.switchButton.setEnabled(false);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phone;
        String receiver = null;
        try {
            if(modelsArrayList.get(position).getReceiverNo() != null) {
                // The stored number has no leading plus. With "+" added, parse reads the country
                // code from the digits, and countryCode serves only as a fallback region. For
                // example "14155552671" parses as a US number and formats as "+1 415-555-2671".
                phone = phoneUtil.parse("+"+modelsArrayList.get(position).getReceiverNo(), InviteActivity.countryCode);
                boolean isValid = phoneUtil.isValidNumber(phone);
                if (isValid) {
                    receiver = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            }
        } catch (NumberParseException e) {
            // An unparsable or invalid number leaves receiver null.
            e.printStackTrace();
        }
        setNameAndEmailorPhoneNo(position,viewHolder,modelsArrayList.get(position).getReceiverNo(),receiver);
    }

    /**
     * With a non-empty name, the name goes on top, and the second line shows the formatted number
     * when the raw number is non-empty, else the email. Without a name, the email goes on top, and
     * the second line shows the formatted number or nothing. A raw number that failed to format
     * passes null, which TextView shows as empty text.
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
                // Cleared explicitly because rows are recycled and would otherwise keep the
                // previous invite's text.
                viewHolder.emailView.setText("");
            }
        }
    }
    @Override
    public int getItemCount() {
        return modelsArrayList.size();
    }
}
