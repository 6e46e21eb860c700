/*
 * Shows the favourites list as a vertical recycler view with dividers between rows. The list is
 * published through the static favouritesView field, which stays null until onCreateView runs; the
 * static adapter field is not assigned here. After the layout is set up, the fragment marks the
 * invite screen as running through App and asks the host activity to refresh with only the fifth
 * of its five flags raised.
 */
package com.renmevia.findfriends.invites;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmevia.findfriends.App;
import com.renmevia.findfriends.R;

@SuppressLint("ValidFragment")
public class InviteFavourites extends Fragment {

    public static InviteFavouritesListAdapter adapter;
    public static RecyclerView favouritesView;
    InviteActivity inviteActivity;

    public InviteFavourites() {
        // Required empty public constructor
    }

    @SuppressLint("ValidFragment")
    public InviteFavourites(InviteActivity activity) {
        this.inviteActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.invite_favourites, container, false);
        favouritesView = v.findViewById(R.id.favouritesListView);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        favouritesView.setLayoutManager(mLayoutManager);
        favouritesView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        App.InviteActivityRunning();
        // Only the constructor that takes the activity sets inviteActivity, so a fragment
        // recreated through the empty constructor skips this refresh.
        if(inviteActivity!=null)inviteActivity.updateInvitesFragmentsForInstantRun(false,false,false,false,true);
        return v;
    }



}
