/*
 * Shows the followings list and lets a long press remove a person the user follows. onCreateView
 * takes the host as InviteActivity, builds one dialog builder that every open call reuses, and
 * wires a long press that greys the pressed row and opens a yes/no dialog. Yes calls removeFriend,
 * which deletes the first invite the user sent to that person through InviteAsync and from
 * MainActivity.Invites, then refreshes four of the five invite lists. No, cancelling or a failed
 * check restores the row colour.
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
public class InviteFollowings extends Fragment {

    /**
     * Static, so the list and its adapter are reachable outside the fragment. The long-press
     * handler reads the adapter, which must be assigned before a press.
     */
    public static RecyclerView followingsView;
    public static InviteFollowingsListAdapter adapter;
    InviteActivity inviteActivity;
    AlertDialog.Builder alertDialogBuilder;

    public InviteFollowings() {
        // Required empty public constructor
    }

    /**
     * When the system recreates this fragment through the empty constructor, onCreateView takes
     * the activity from the host.
     */
    @SuppressLint("ValidFragment")
    public InviteFollowings(InviteActivity inviteActivity) {
        this.inviteActivity = inviteActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inviteActivity = (InviteActivity) getActivity();
        alertDialogBuilder = new AlertDialog.Builder(getContext());

        View v = inflater.inflate(R.layout.invite_followings, container, false);

        followingsView = v.findViewById(R.id.followingsListView);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        followingsView.setLayoutManager(mLayoutManager);

        followingsView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        App.InviteActivityRunning();
        // Raises only the second of the five flags, where the followers fragment raises the third
        // and the favourites fragment the fifth.
        if(inviteActivity!=null)inviteActivity.updateInvitesFragmentsForInstantRun(false,true,false,false,false);

        followingsView.addOnItemTouchListener(new RecyclerTouchListener(getContext(),
                followingsView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {

            }

            @Override
            public void onLongClick(View view, int position) {
                // Unlike the followers list, no header check is made, so every row can be long
                // pressed.
                view.setBackgroundColor(Color.GRAY);
                open(adapter.modelsArrayList.get(position).getEmail(), adapter.modelsArrayList.get(position).getName(), view);

            }
        }));

        return v;
    }





    public void open(final String email,final String name, final View view) {

        alertDialogBuilder.setMessage("Remove '" + name + "' from following list?");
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
        if (BaseActivity.checkOfflineOrPhoneNo(InviteActivity.inviteActivity,"Register your mobile no for remove following")) {
            for (int i = 0; i < MainActivity.Invites.size(); i++) {
                if (MainActivity.Invites.get(i).getFrom().toLowerCase().contentEquals(BaseActivity.email)
                        && MainActivity.Invites.get(i).getTo().toLowerCase().contentEquals(email)
                        && MainActivity.Invites.get(i).getSenderName().contentEquals(BaseActivity.userName)
                        && MainActivity.Invites.get(i).getReceiverName().contentEquals(name)) {
                    // Deletes with the stored From and To as they are; the break right after
                    // remove stops the scan, so at most one invite is removed.
                    InviteAsync.deleteInvite(MainActivity.Invites.get(i).getFrom(), MainActivity.Invites.get(i).getTo(), BaseActivity.lambdaInterface);
                    MainActivity.Invites.remove(i);
                    break;
                }
            }
            // Refreshes every list flag but the fifth, whether or not an invite matched.
            inviteActivity.updateInvitesFragments(true, true, true, true, false);
        }
        else view.setBackgroundColor(InviteActivity.bgColor);
    }


}
