/*
 * RecyclerView adapter that shows one row per Friends entry, with an icon, a name and a distance.
 * The row whose position equals MainActivity.currentIndex gets a selection marker. Tapping a row
 * sends its position to MainActivity.setCurrentFriendInMap. The list is used by reference, so
 * whoever changes it must notify the adapter.
 */
package com.renmevia.findfriends;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmevia.findfriends.objects.Friends;

import java.util.ArrayList;

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.ViewHolder> {

    /**
     * This is the caller's own list instance, and getItemCount reads its size on every call.
     */
    ArrayList<Friends> modelsArrayList;
    Context context;
    MainActivity mainActivity;

    public FriendListAdapter(Context context, ArrayList<Friends> modelsArrayList, MainActivity mainActivity) {
        this.context = context;
        this.modelsArrayList = modelsArrayList;
        this.mainActivity = mainActivity;
    }

    @Override
    public FriendListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.friend_list_item, parent, false);


        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Holders are recycled, so both branches set both views explicitly; otherwise a reused row
        // would keep the previous row's marker. The spinner is hidden in every case.
        if (position == MainActivity.currentIndex) {
            holder.spinner.setVisibility(View.GONE);
            holder.iconSelected.setVisibility(View.VISIBLE);
        } else {
            holder.spinner.setVisibility(View.GONE);
            holder.iconSelected.setVisibility(View.GONE);
        }

        // Falls back to the offline icon whenever the live icon is null.
        if (modelsArrayList.get(position).getIcon() != null)
            holder.icon.setImageBitmap(modelsArrayList.get(position).getIcon());
        else
            holder.icon.setImageBitmap(modelsArrayList.get(position).getOfflineIcon());

        holder.nameView.setText(modelsArrayList.get(position).getName());
        holder.distanceView.setText(modelsArrayList.get(position).getDistance());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time, so list changes must trigger a rebind for
                // clicks to report the right friend.
                mainActivity.setCurrentFriendInMap(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return modelsArrayList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public ImageView iconSelected;
        public TextView nameView;
        public TextView distanceView;
        public ProgressBar spinner;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iconImage);
            iconSelected = (ImageView) itemView.findViewById(R.id.iconImageSelected);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            distanceView = (TextView) itemView.findViewById(R.id.item_distance);
            spinner = (ProgressBar) itemView.findViewById(R.id.item_progressBar);
            // Tints the indeterminate progress drawable red with MULTIPLY blending.
            spinner.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        }
    }
}
