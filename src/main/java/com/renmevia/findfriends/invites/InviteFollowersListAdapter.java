/*
 * Binds follower invites to two kinds of row. A header row carries one switch that turns location
 * sharing on or off for all followers. Each follower row has an icon, a name line, a second line
 * for phone or email, its own sharing switch, and a follow button shown when
 * InviteActivity.getInvite returns false for that email. A switch change that passes
 * BaseActivity.checkOfflineOrPhoneNo shows InviteActivity's spinner and wait text and calls
 * updateInviteFView with the follower's email, the user's own email and the new state; turning the
 * header off asks for confirmation first. Follower rows format the sender's number with
 * libphonenumber before setNameAndEmailorPhoneNo fills the text lines.
 */
package com.renmevia.findfriends.invites;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.async.InviteAsync;
import com.renmevia.findfriends.objects.Invite;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class InviteFollowersListAdapter extends RecyclerView.Adapter<InviteFollowersListAdapter.ViewHolder> {
    /**
     * Used for the offline/phone check, for the header colour resource and for setInvite on the
     * follow button.
     */
    BaseActivity baseActivity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView emailView;
        public ImageView icon;
        public TextView headerView;
        public ImageButton follow;
        public Switch switchButton;

        public ViewHolder(View v) {
            super(v);
            icon =(ImageView) v.findViewById(R.id.iconImage);
            nameView = (TextView) v.findViewById(R.id.item_name);
            emailView = (TextView) v.findViewById(R.id.item_email);
            headerView = (TextView) v.findViewById(R.id.item_header);
            follow= v.findViewById(R.id.follow);
            switchButton=v.findViewById(R.id.view);
        }
    }

    /**
     * The same list object the caller passed in. Position 0 is expected to hold the header, since
     * the header switch updates only indexes from 1 on.
     */
    ArrayList<Invite> modelsArrayList ;

    public InviteFollowersListAdapter(BaseActivity baseActivity, ArrayList<Invite> followersList) {
        this.modelsArrayList = followersList;
        this.baseActivity = baseActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.invite_followers_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // drop the listener of a recycled holder so setting the state does not trigger it
        viewHolder.switchButton.setOnCheckedChangeListener(null);
        // Both branches set every view's visibility and the background, because a recycled holder
        // may last have shown the other kind of row.
        if (modelsArrayList.get(position).isGroupHeader()) {
            viewHolder.itemView.setBackgroundColor(baseActivity.getResources().getColor(R.color.colorPrimary));
            viewHolder.follow.setVisibility(View.GONE);
            viewHolder.headerView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.GONE);
            viewHolder.emailView.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.GONE);
            boolean send = false;
            // The header shows sharing as on when any row in the list, the header row included,
            // has isView set. For example, one sharing follower out of five is enough to show
            // 'Turn off Location Sharing' with the switch checked.
            for (int i = 0; i < modelsArrayList.size(); i++) {
                if (modelsArrayList.get(i).isView()){
                    send=true;
                    break;
                }
            }
            if (send) {
                viewHolder.headerView.setText("Turn off Location Sharing");
                viewHolder.switchButton.setChecked(true);
            }
            else{
                viewHolder.headerView.setText("Turn on Location Sharing");
                viewHolder.switchButton.setChecked(false);}

            viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (BaseActivity.checkOfflineOrPhoneNo(baseActivity,"Register your mobile no for do this action")) {
                        // Turning sharing on needs no confirmation; turning it off asks first, and
                        // the state sent is read from the switch when yes is pressed.
                        if (viewHolder.switchButton.isChecked()) {
                            InviteActivity.spinner.setVisibility(View.VISIBLE);
                            InviteActivity.pleasewait.setVisibility(View.VISIBLE);
                            // Starts at 1 to skip the header, then sends one request per follower,
                            // all with the same new state.
                            for (int i = 1; i < modelsArrayList.size(); i++) {
                                InviteAsync.updateInviteFView(modelsArrayList.get(i).getEmail(), BaseActivity.email, viewHolder.switchButton.isChecked(), InviteActivity.lambdaInterface);
                            }
                        } else {
                            // The dialog uses the row's context and is built fresh each time the
                            // header switch is turned off.
                            AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
                            builder.setMessage("Turn off sharing your location to all followers?");
                            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The switch is read again at this point and still holds the
                                    // unchecked state the user chose.
                                    InviteActivity.spinner.setVisibility(View.VISIBLE);
                                    InviteActivity.pleasewait.setVisibility(View.VISIBLE);
                                    for (int i = 1; i < modelsArrayList.size(); i++) {
                                        InviteAsync.updateInviteFView(modelsArrayList.get(i).getEmail(), BaseActivity.email, viewHolder.switchButton.isChecked(), InviteActivity.lambdaInterface);
                                    }
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining or dismissing binds the row again, which sets the
                                    // switch back from the rows without firing its listener, and
                                    // hides the progress views.
                                    notifyItemChanged(position);
                                    InviteActivity.spinner.setVisibility(View.GONE);
                                    InviteActivity.pleasewait.setVisibility(View.GONE);
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    notifyItemChanged(position);
                                    InviteActivity.spinner.setVisibility(View.GONE);
                                    InviteActivity.pleasewait.setVisibility(View.GONE);
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                    else viewHolder.switchButton.setChecked(!viewHolder.switchButton.isChecked());
                }
            });
        } else {
            viewHolder.itemView.setBackgroundColor(InviteActivity.bgColor);
            viewHolder.headerView.setVisibility(View.GONE);
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.emailView.setVisibility(View.VISIBLE);
            // The follow button is offered only when InviteActivity.getInvite returns false for
            // this email; otherwise it is hidden.
            if(!InviteActivity.getInvite(modelsArrayList.get(position).getEmail())) {
                viewHolder.follow.setVisibility(View.VISIBLE);
                viewHolder.follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BaseActivity.checkOfflineOrPhoneNo(baseActivity,"Register your mobile no for invite friends")) {
                            // Hands setInvite the follower's email, name, sender id, Google id and
                            // number from this row.
                            baseActivity.setInvite(modelsArrayList.get(position).getEmail(), modelsArrayList.get(position).getName(), modelsArrayList.get(position).getSenderId(), modelsArrayList.get(position).getSenderGoogle_Id(), modelsArrayList.get(position).getSenderNo());
                        }
                    }
                });
            }
            else viewHolder.follow.setVisibility(View.GONE);
            // Uses the offline icon when getIcon returns null.
            if(modelsArrayList.get(position).getIcon()!=null)viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getIcon());
            else viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getOfflineIcon());
            if (modelsArrayList.get(position).isView()) {
                viewHolder.switchButton.setChecked(true);
            }
            else{
                viewHolder.switchButton.setChecked(false);
            }
            viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A row switch change sends one update for this follower only; a failed check
                    // flips the switch back to its earlier state.
                    if (BaseActivity.checkOfflineOrPhoneNo(baseActivity,"Register your mobile no for do this action")) {
                        InviteActivity.spinner.setVisibility(View.VISIBLE);
                        InviteActivity.pleasewait.setVisibility(View.VISIBLE);
                        InviteAsync.updateInviteFView(modelsArrayList.get(position).getEmail(), BaseActivity.email, viewHolder.switchButton.isChecked(), InviteActivity.lambdaInterface);
                    }
                    else viewHolder.switchButton.setChecked(!viewHolder.switchButton.isChecked());
                }
            });
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String phoneNoFormatted = null;
            try {
                // A null number skips parsing and leaves phoneNoFormatted null. The plus sign is
                // prepended so the stored digits are read as beginning with a country code, rather
                // than as a number local to InviteActivity.countryCode.
                if (modelsArrayList.get(position).getSenderNo() != null) {
                    final Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse("+" + modelsArrayList.get(position).getSenderNo(), InviteActivity.countryCode);
                    boolean isValid = phoneUtil.isValidNumber(swissNumberProto);
                    // Only a number that libphonenumber judges valid gets the international
                    // format. An invalid number, or a parse failure (which is only logged), leaves
                    // phoneNoFormatted null.
                    if (isValid)
                        phoneNoFormatted = phoneUtil.format(swissNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
            // The raw number decides which text goes on the second line, while the formatted
            // number is what gets displayed.
            setNameAndEmailorPhoneNo(position, viewHolder, modelsArrayList.get(position).getSenderNo(), phoneNoFormatted);
        }

    }
    /**
     * Fills the two text lines. With a non-empty name, the first line shows the name and the
     * second shows the formatted number if a raw number exists, else the email. With a null or
     * empty name, the email moves to the first line and the second shows the formatted number or
     * nothing. For example, name '' with number null gives the email on top and an empty second
     * line; name 'Ann' with number '' gives 'Ann' over the email.
     */
    private void setNameAndEmailorPhoneNo(int position, ViewHolder viewHolder, String phoneNo, String phoneNoFormatted) {
        if (modelsArrayList.get(position).getName() != null && !modelsArrayList.get(position).getName().contentEquals("")) {
            viewHolder.nameView.setText(modelsArrayList.get(position).getName());
            // A non-empty raw number selects the formatted value even when that value is null
            // because parsing failed or the number was invalid.
            if (phoneNo != null && !phoneNo.contentEquals("")) {
                viewHolder.emailView.setText(phoneNoFormatted);
            }
            else
                viewHolder.emailView.setText(modelsArrayList.get(position).getEmail());
        }
        else {
            viewHolder.nameView.setText(modelsArrayList.get(position).getEmail());
            if (phoneNo != null && !phoneNo.contentEquals("")) {
                viewHolder.emailView.setText(phoneNoFormatted);
            }
            else
                viewHolder.emailView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return modelsArrayList.size();
    }
}
