/*
 * Sends invite changes, keyed by the from and to values, to the Lambda interface. Each request
 * runs on a new thread that only prints an AmazonClientException. putInvite and updateInviteStatus
 * pass the caller's Invites object straight to the worker. The other update methods copy just the
 * keys and the changed fields into a fresh Invites on the calling thread, so later edits to the
 * caller's object do not reach the request. deleteInvite builds its object inside the worker.
 */
package com.renmevia.findfriends.async;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Invites;

public class InviteAsync {

    /**
     * Sends the caller's object itself. Its fields are read when the worker runs, so edits made
     * after this call can change what is written.
     */
    public static void putInvite(final Invites invite, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.putInvite(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void deleteInvite(final String from, final String to, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the update methods, this one builds the request on the worker thread,
                    // setting only from and to.
                    Invites invite =new Invites();
                    invite.setFrom(from);
                    invite.setTo(to);
                    lambdaInterface.deleteInvite(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updateInviteView(final Invites invites, final LambdaInterface lambdaInterface){
        // The getters run on the calling thread, so a null invites throws NullPointerException
        // here before any thread starts. Only from, to and view are copied, so a full Invites can
        // be passed and just these fields are sent.
        final Invites invite=new Invites();
        invite.setFrom(invites.getFrom());
        invite.setTo(invites.getTo());
        invite.setView(invites.isView());
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteView(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Unlike the other update methods, this one forwards the whole object, so every field it holds
     * goes to updateInviteStatus, not only a status value.
     */
    public static void updateInviteStatus(final Invites invite, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteStatus(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Copies the three receiver fields alongside the keys; the copied values are sent as they are,
     * nulls included.
     */
    public static void updateInviteReceiverDetails(final Invites invites, final LambdaInterface lambdaInterface) {
        final Invites invite =new Invites();
        invite.setFrom(invites.getFrom());
        invite.setTo(invites.getTo());
        invite.setReceiverName(invites.getReceiverName());
        invite.setReceiverId(invites.getReceiverId());
        invite.setReceiverNo(invites.getReceiverNo());

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteReceiverDetails(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updateInviteSenderNo(final Invites invites, final LambdaInterface lambdaInterface){
        final Invites invite =new Invites();
        invite.setFrom(invites.getFrom());
        invite.setTo(invites.getTo());
        invite.setSenderNo(invites.getSenderNo());
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteSenderNo(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Both the sender and receiver ids are copied, so a call meant to change one still sends the
     * current value of the other.
     */
    public static void updateInviteGoogleId(final Invites invites, final LambdaInterface lambdaInterface){
        final Invites invite=new Invites();
        invite.setFrom(invites.getFrom());
        invite.setTo(invites.getTo());
        invite.setSenderGoogle_Id(invites.getSenderGoogle_Id());
        invite.setReceiverGoogle_Id(invites.getReceiverGoogle_Id());
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteGoogleId(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Takes plain values rather than an Invites, so no copy step is needed; the request holds
     * from, to and the new flag.
     */
    public static void updateInviteFView(final String from, final String to, final boolean fView, final LambdaInterface lambdaInterface){
        final Invites invite=new Invites();
        invite.setFrom(from);
        invite.setTo(to);
        invite.setF_view(fView);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateInviteFView(invite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
