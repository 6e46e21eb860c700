/*
 * Sends favourite changes to the Lambda interface, on a new thread for each call.
 * updateFavouriteView and deleteFavourite build a Favourites keyed by myId and dId on the calling
 * thread, while putFavourite forwards the caller's object. Each worker checks
 * BaseActivity.networkConnected before calling, and does nothing if it is false.
 */
package com.renmevia.findfriends.async;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Favourites;

public class FavouriteAsync {

    public static void putFavourite(final Favourites favourite, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is read when the worker runs, not when the method is called. If it
                    // is false, the request is dropped with no retry, log or callback.
                    if(BaseActivity.networkConnected)
                        lambdaInterface.putFavourite(favourite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updateFavouriteView(final String myId, final String dId, final boolean view, final LambdaInterface lambdaInterface){
        final Favourites favourite=new Favourites();
        favourite.setMyId(myId);
        favourite.setdId(dId);
        favourite.setView(view);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(BaseActivity.networkConnected)
                        lambdaInterface.updateFavouriteView(favourite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void deleteFavourite(final String myId, final String dId, final LambdaInterface lambdaInterface){
        // Only the two ids are set, and they are all the delete call receives to find the entry.
        final Favourites favourite =new Favourites();
        favourite.setMyId(myId);
        favourite.setdId(dId);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(BaseActivity.networkConnected)
                        lambdaInterface.deleteFavourite(favourite);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
