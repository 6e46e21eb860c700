/*
 * Shows the invite requests list and lets a long press remove one request after a confirmation
 * dialog. onCreateView builds the RecyclerView and asks the host to refresh. A long press then
 * goes through open, removeFriend and remove, which deletes the invite remotely. remove then calls
 * removeInviteData to drop the invite from MainActivity.Invites, its database and
 * MainActivity.currentInvites, and to refresh again. The static adapter must already hold this
 * list's adapter, since the touch listener reads items from it.
 */
package com.renmevia.findfriends.invites;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

/**
 * The lint check is suppressed because of the extra constructor. A fragment rebuilt by the
 * framework goes through the no-argument constructor, and onCreateView then takes inviteActivity
 * from the host.
 */
@SuppressLint("ValidFragment")
public class InviteRequests extends Fragment {
    InviteActivity inviteActivity;
    /**
     * Static, so shared across instances; each onCreateView replaces requestsView.
     */
    public static RecyclerView requestsView;
    public static InviteRequestsListAdapter adapter;
    /**
     * One builder is reused by every open call, and open rebinds its listeners each time so they
     * refer to the newly pressed row.
     */
    AlertDialog.Builder alertDialogBuilder;

    public InviteRequests() {
    }

    public InviteRequests(InviteActivity inviteActivity) {
        this.inviteActivity = inviteActivity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        inviteActivity = (InviteActivity) getActivity();
        alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage("Remove this request?");
        View view = inflater.inflate(R.layout.invite_requests, container, false);
        requestsView = (RecyclerView) view.findViewById(R.id.requsetListView);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        requestsView.setLayoutManager(layoutManager);
        requestsView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        App.InviteActivityRunning();
        if (inviteActivity != null) {
            // Only the first refresh flag is set here, while removeInviteData also sets the third
            // and fourth.
            inviteActivity.updateInvitesFragmentsForInstantRun(true, false, false, false, false);
        }
        requestsView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), requestsView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onLongClick(final View view, final int position) {
                // Header rows ignore long presses.
                if (!adapter.modelsArrayList.get(position).isGroupHeader()) {
                    // Grey marks the pending row. No, cancel or a failed check in removeFriend
                    // restores InviteActivity.bgColor.
                    view.setBackgroundColor(Color.GRAY);
                    open(adapter.modelsArrayList.get(position).getEmail(), adapter.modelsArrayList.get(position).getId(), adapter.modelsArrayList.get(position).getCategory(), view);
                }

            }

            @Override
            public void onClick(View view, int position) {

            }
        }));
        return view;
    }

    public void open(final String email, final String id, final String category, final View view) {

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        removeFriend(email, id, category, view);
                    }
                });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                view.setBackgroundColor(InviteActivity.bgColor);
            }
        });
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                view.setBackgroundColor(InviteActivity.bgColor);
            }
        });

        // A new dialog is built from the shared builder on each call.
        alertDialogBuilder.create().show();
    }

    public void removeFriend(final String email, String id, String category, View view) {

        // Removal goes ahead only when checkOfflineOrPhoneNo returns true.
        if (BaseActivity.checkOfflineOrPhoneNo(InviteActivity.inviteActivity, "Register your mobile no for remove request")) {
            // A received request was sent by the other user, so remove puts their email on the
            // sending side.
            if (category.contentEquals("Received Request")) {
                remove(email, id, true);
            } else {
                remove(email, id, false);
            }
        } else {
            view.setBackgroundColor(InviteActivity.bgColor);
        }
    }

    /**
     * deleteInvite takes the sender first and the recipient second, the same order the requests
     * adapter uses. A received request passes (other email, own email) and a sent one passes (own
     * email, other email). No result is checked, and local data is removed right after the call.
     */
    public void remove(String email, String id, boolean recieved) {
        if (recieved) {
            InviteAsync.deleteInvite(email, BaseActivity.email, BaseActivity.lambdaInterface);
        } else {
            InviteAsync.deleteInvite(BaseActivity.email, email, BaseActivity.lambdaInterface);
        }
        removeInviteData(id);
    }

    private void removeInviteData(String id) {
        // Removes at most one entry per list, the first whose id equals id; a null id matches
        // nothing.
        for (int i = 0; i < MainActivity.Invites.size(); i++) {
            if (MainActivity.Invites.get(i).getId() != null && id != null && MainActivity.Invites.get(i).getId().contentEquals(id)) {
                // The entry is deleted from the database before it leaves the list, since after
                // remove(i) get(i) would name the next entry.
                MainActivity.invitesDatabase.deleteInvite(MainActivity.Invites.get(i));
                MainActivity.Invites.remove(i);
                break;
            }
        }
        for (int i = 0; i < MainActivity.currentInvites.size(); i++) {
            if (MainActivity.currentInvites.get(i).getId() != null && id != null && MainActivity.currentInvites.get(i).getId().contentEquals(id)) {
                // currentInvites is only pruned in memory, with no database call.
                MainActivity.currentInvites.remove(i);
                break;
            }
        }
        inviteActivity.updateInvitesFragments(true, false, true, true, false);
    }
}
