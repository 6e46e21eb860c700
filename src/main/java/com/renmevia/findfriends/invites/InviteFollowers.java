/*
 * Shows the followers list and lets a long press remove a follower. onCreateView takes the host as
 * InviteActivity, builds one dialog builder that every open call reuses, and wires a touch
 * listener. A long press on a non-header row greys it and opens a yes/no dialog. Yes leads to
 * removeFriend, which deletes the first matching invite through InviteAsync and from
 * MainActivity.Invites, then refreshes the invite lists; No, cancelling or a failed check restores
 * the row colour.
 */
package com.renmevia.findfriends.invites;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmevia.findfriends.App;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.MainActivity;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.async.InviteAsync;

@SuppressLint("ValidFragment")
public class InviteFollowers extends Fragment {

    /**
     * Static, so code outside the fragment can reach the list and its adapter; both are null until
     * assigned.
     */
    public static RecyclerView followersView;
    public static InviteFollowersListAdapter adapter;
    InviteActivity inviteActivity;
    AlertDialog.Builder alertDialogBuilder;


    public InviteFollowers() {
        // Required empty public constructor
    }

    /**
     * When the system recreates this fragment through the empty constructor, onCreateView takes
     * the activity from the host.
     */
    @SuppressLint("ValidFragment")
    public InviteFollowers(InviteActivity inviteActivity) {
        this.inviteActivity = inviteActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inviteActivity = (InviteActivity) getActivity();
        // Built once per view. Each open call overwrites its message and buttons before creating a
        // new dialog, so the callbacks refer to the row pressed last.
        alertDialogBuilder = new AlertDialog.Builder(getContext());

        View v = inflater.inflate(R.layout.invite_followers, container, false);

        followersView = v.findViewById(R.id.followersListView);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        followersView.setLayoutManager(mLayoutManager);

        followersView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        App.InviteActivityRunning();
        if(inviteActivity!=null)inviteActivity.updateInvitesFragmentsForInstantRun(false,false,true,false,false);

        followersView.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
                followersView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, int position) {
                // Header rows hold no follower, so long presses on them are ignored. The row is
                // read from the static adapter at the pressed position.
                if (!adapter.modelsArrayList.get(position).isGroupHeader()) {
                    view.setBackgroundColor(Color.GRAY);
                    open(adapter.modelsArrayList.get(position).getEmail(), adapter.modelsArrayList.get(position).getName(), view);
                }
            }
        }));

        return v;
    }




    public void open(final String email,final String name, final View view) {

        alertDialogBuilder.setMessage("Remove '" + name + "' from follower list?");
        alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                removeFriend(email,name,view);
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                view.setBackgroundColor(InviteActivity.bgColor);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                view.setBackgroundColor(InviteActivity.bgColor);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }




    public void removeFriend(String email, String name, View view) {
        // The check uses the static InviteActivity.inviteActivity, while the refresh below goes
        // through this fragment's own field.
        if (BaseActivity.checkOfflineOrPhoneNo(InviteActivity.inviteActivity,"Register your mobile no for remove follower")) {
            for (int i = 0; i < MainActivity.Invites.size(); i++) {
                if (MainActivity.Invites.get(i).getTo().toLowerCase().contentEquals(BaseActivity.email)
                        && MainActivity.Invites.get(i).getFrom().toLowerCase().contentEquals(email)
                        && MainActivity.Invites.get(i).getReceiverName().contentEquals(BaseActivity.userName)
                        && MainActivity.Invites.get(i).getSenderName().contentEquals(name)) {
                    // The delete uses the stored From and To without lowercasing. The break right
                    // after remove stops the scan before indexes shift, so at most one invite is
                    // removed.
                    InviteAsync.deleteInvite(MainActivity.Invites.get(i).getFrom(), MainActivity.Invites.get(i).getTo(), BaseActivity.lambdaInterface);
                    MainActivity.Invites.remove(i);
                    break;
                }
            }
            // The refresh runs even when no invite matched.
            inviteActivity.updateInvitesFragments(true, false, true, false, false);
        }
        else view.setBackgroundColor(InviteActivity.bgColor);
    }
}
