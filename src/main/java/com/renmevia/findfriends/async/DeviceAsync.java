/*
 * Sends device-record changes to the remote Lambda interface without blocking the caller. Each
 * static method either forwards a Devices object or list supplied by the caller, or builds a fresh
 * Devices on the calling thread. A built object has only the userId and serialNo keys plus the
 * fields that call changes. The method then starts a new thread that makes one LambdaInterface
 * call. Nothing is returned and no callback fires, so callers cannot learn whether an update
 * landed. An AmazonClientException is only printed, and back-to-back calls run on separate threads
 * with no ordering between them.
 */
package com.renmevia.findfriends.async;

import android.location.Location;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Devices;

import java.util.ArrayList;

public class DeviceAsync {

    /**
     * The caller's own object is handed to the worker thread. Its fields are read when the call
     * runs, not when putDevice is invoked, so changing it afterwards can alter what is sent.
     */
    public static void putDevice(final Devices device, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.putDevice(device);
                } catch(AmazonClientException e){
                    // Failures end here: the thread finishes after printing, with no retry.
                    // Exceptions other than AmazonClientException are not caught and escape run()
                    // on the new thread.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * The request is built on the calling thread, so the worker never reads the parameters
     * themselves. The object carries only the two keys and the new update time.
     */
    public static void updateLocationUpdateTime(final String userId, final String serialNo, final int locationUpdateTime, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setLocationUpdateTime(locationUpdateTime);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateLocationUpdateTime(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Only the userId and serialNo keys are set; this method supplies no date value.
     */
    public static void updateJoiningDate(final String userId, final String serialNo, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateJoiningDate(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the same key-only request as updateJoiningDate, to a different interface method.
     */
    public static void updateLocationTime(final String userId, final String serialNo, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateLocationTime(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * The list is passed without copying, so the worker reads it when the call runs. Adding to or
     * removing from it after this call races with that read.
     */
    public static void updateUsersTime(final ArrayList<Devices> devices, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateUsersTime(devices);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * The flag is always sent as false; there is no parameter for any other value.
     */
    public static void updateDeviceAvailable(final String userId, final String serialNo, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setDeviceAvailable(false);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateDeviceAvailable(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updateAllOtherSawandAppOpen(final ArrayList<Devices> devices, final LambdaInterface lambdaInterface){
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateAllOtherSawandAppOpen(devices);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends status fields with no coordinates. updateLocationDetails sends these same fields plus
     * position and place name.
     */
    public static void updateExtraDetails(final String userId, final String serialNo, final long appVersion, final boolean gps, final boolean locationPermission, final String battery, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setAppVersion(appVersion);
        device.setGps(gps);
        device.setLocationPermission(locationPermission);
        device.setBattery(battery);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run()  {
                try {
                    lambdaInterface.updateExtraDetails(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updateLocationDetails(final String userId, final String serialNo, final long appVersion, final Location location, final String locationName, final boolean gps, final boolean locationPermission, final String battery, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setAppVersion(appVersion);
        // location is read here on the calling thread, so a null Location throws
        // NullPointerException to the caller and no thread is started. Latitude, longitude and
        // accuracy are copied as they are, with no check of range or age.
        device.setLat(location.getLatitude());
        device.setLng(location.getLongitude());
        device.setAccuracy(location.getAccuracy());
        device.setLocation(locationName);
        device.setGps(gps);
        device.setLocationPermission(locationPermission);
        device.setBattery(battery);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateLocationDetails(device);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Changes only the stored place name for the key pair and leaves coordinates out of the
     * request.
     */
    public static void updateDeviceLocationName(final String userId, final String serialNo, final String locationName, final LambdaInterface lambdaInterface){
        final Devices device=new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setLocation(locationName);
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updateDeviceLocationName(device);
                }catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
