/*
 * Binds a list of Favourites to rows that show a name, a device, an icon and a view switch. Each
 * bind detaches the switch listener, sets the checked state from isView, and then attaches a
 * listener. When BaseActivity.checkOfflineOrPhoneNo passes, that listener raises
 * MainActivity.updateFavourites and sends the row's id with the new state. The adapter keeps the
 * reference the caller passed in, so getItemCount and every bind read that list's current
 * contents.
 */
package com.renmevia.findfriends.invites;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.MainActivity;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.SettingsActivity;
import com.renmevia.findfriends.objects.Favourites;

import java.util.ArrayList;

public class InviteFavouritesListAdapter extends RecyclerView.Adapter<InviteFavouritesListAdapter.ViewHolder> {
    /**
     * Its only use is as the first argument of checkOfflineOrPhoneNo in the switch listener.
     */
    SettingsActivity settingsActivity;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView icon;
        public TextView deviceView;
        public Switch switchButton;

        public ViewHolder(View v) {
            super(v);
            icon =(ImageView) v.findViewById(R.id.iconImage);
            nameView = (TextView) v.findViewById(R.id.item_name);
            deviceView = (TextView) v.findViewById(R.id.item_device);
            switchButton=v.findViewById(R.id.view);
        }
    }

    ArrayList<Favourites> modelsArrayList ;

    public InviteFavouritesListAdapter(SettingsActivity settingsActivity, ArrayList<Favourites> freindsList) {
        this.modelsArrayList = freindsList;
        this.settingsActivity=settingsActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.invite_favourites_list_item, parent, false);
        InviteFavouritesListAdapter.ViewHolder viewHolder = new InviteFavouritesListAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final InviteFavouritesListAdapter.ViewHolder viewHolder, final int position) {

        viewHolder.nameView.setText(modelsArrayList.get(position).getName());
        viewHolder.deviceView.setText(modelsArrayList.get(position).getDevice());
        // A null live icon falls back to the offline icon; setImageBitmap is called in both
        // branches, so a recycled holder does not keep the previous row's bitmap.
        if(modelsArrayList.get(position).getIcon()!=null)viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getIcon());
        else viewHolder.icon.setImageBitmap(modelsArrayList.get(position).getOfflineIcon());
        // drop the listener of a recycled holder so setting the state does not trigger it
        viewHolder.switchButton.setOnCheckedChangeListener(null);
        if (modelsArrayList.get(position).isView()) {
            viewHolder.switchButton.setChecked(true);
        }
        else{
            viewHolder.switchButton.setChecked(false);
        }
        viewHolder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The check runs when the user flips the switch. The id comes from the list at the
                // bound position, and the state sent is read from the switch after the flip. When
                // the check fails, the switch is flipped back.
                if (BaseActivity.checkOfflineOrPhoneNo(settingsActivity,"Register your mobile no for do this action")) {
                    MainActivity.updateFavourites=true;
                    MainActivity.updateFavourites(modelsArrayList.get(position).getId(),viewHolder.switchButton.isChecked());
                }
                else viewHolder.switchButton.setChecked(!viewHolder.switchButton.isChecked());
            }
        });

    }

    @Override
    public int getItemCount() {
        return modelsArrayList.size();
    }
}
