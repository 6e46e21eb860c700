/*
 * Builds the first tab's view: a vertical, divided list of phone contacts and, when the contacts
 * permission is missing, a message with a giveAccess link that either asks again or sends the user
 * to app settings. Its static views let InviteActivity hide the message once permission arrives,
 * and each new view replaces them. The static adapter field is not assigned in this class.
 */
package com.renmevia.findfriends.invites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmevia.findfriends.App;
import com.renmevia.findfriends.R;

// this fragment shows the phone contacts to invite or follow


@SuppressLint("ValidFragment")
public class InviteContacts extends Fragment {


    public static InviteContactsListAdapter adapter;
    public static TextView message, giveAccess;
    public static RecyclerView contactsView;
    InviteActivity inviteActivity;

    /**
     * Used when the system re-creates the fragment. onCreateView then takes inviteActivity from
     * the host.
     */
    public InviteContacts() {
        super();
    }

    /**
     * Stores the host so the click handlers have it, though onCreateView replaces it with
     * getActivity().
     */
    public InviteContacts(InviteActivity inviteActivity) {
        super();
        this.inviteActivity = inviteActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taking the host from getActivity also covers the no-argument constructor, which leaves
        // inviteActivity null.
        inviteActivity = (InviteActivity) getActivity();
        View view = inflater.inflate(R.layout.invite_friends, container, false);
        contactsView = (RecyclerView) view.findViewById(R.id.contactListView);
        message = (TextView) view.findViewById(R.id.message);
        giveAccess = (TextView) view.findViewById(R.id.giveAccess);

        // With no host the permission branch is skipped and the message hidden.
        if (inviteActivity != null
                && ActivityCompat.checkSelfPermission(inviteActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            message.setVisibility(View.VISIBLE);
            giveAccess.setVisibility(View.VISIBLE);
            giveAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The rationale flag is true after an earlier refusal that still allows
                    // prompts, so the system dialog is shown again with code 2; when it is false,
                    // this code sends the user to the app settings screen instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(inviteActivity,
                            Manifest.permission.READ_CONTACTS)) {
                        ActivityCompat.requestPermissions(inviteActivity,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                2);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(inviteActivity);
                        builder.setMessage("Please allow Find Friends to access your contacts in app settings");
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Setting the flag before leaving makes InviteActivity.onResume
                                // recheck the permission and load contacts on return.
                                inviteActivity.permissionClicked = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", inviteActivity.getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 0);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        } else {
            message.setVisibility(View.GONE);
            giveAccess.setVisibility(View.GONE);
        }

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        contactsView.setLayoutManager(llm);

        DividerItemDecoration dividers = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        contactsView.addItemDecoration(dividers);

        App.InviteActivityRunning();
        if (inviteActivity != null)
            inviteActivity.updateInvitesFragmentsForInstantRun(false, false, false, true, false);
        return view;
    }

}
