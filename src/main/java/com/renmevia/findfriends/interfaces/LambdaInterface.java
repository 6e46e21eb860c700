package com.renmevia.findfriends.interfaces;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.renmevia.findfriends.objects.Contacts;
import com.renmevia.findfriends.objects.Devices;
import com.renmevia.findfriends.objects.Favourites;
import com.renmevia.findfriends.objects.Fcm;
import com.renmevia.findfriends.objects.Invites;
import com.renmevia.findfriends.objects.LocationHistories;
import com.renmevia.findfriends.objects.PhoneNos;
import com.renmevia.findfriends.objects.Users;

import java.util.ArrayList;

// list of Amazon logical functions API mapped to this app
public interface LambdaInterface {
    /**
     * Invoke AWS Lambda function.
     *
     * @param user user input.
     * @return The function result.
     */
    // get user details by its email
    @LambdaFunction
    String getUserByEmail(final String user);

    // get user details by its userId
    @LambdaFunction
    String getUserByUserId(final String user);

    // add a new user
    @LambdaFunction
    String putUser(final Users user);

    // get the phone no document of this user
    @LambdaFunction
    String getPhoneNo(final String userId);

    // update phone no
    @LambdaFunction
    String updatePhoneNo(final Users user);


    // get devices
    @LambdaFunction
    String getDevices(final ArrayList<Devices> query);

    // get all my devices
    @LambdaFunction
    String getAllMyDevices(final String query);

    //  get data from device's table for the service
    @LambdaFunction
    String getDataforService(final Devices lastTime);

    // update device
    @LambdaFunction
    String putDevice(final Devices devices);

    // get latest app version
    @LambdaFunction
    String getAppVersion(final String versionCode);

    // get the app version for wearable
    @LambdaFunction
    String getWearAppVersion(final String versionCode);

    // get details about an app
    @LambdaFunction
    String getApp(final String code);

    // update whether this device is available or not
    @LambdaFunction
    String updateDeviceAvailable(final Devices available);

    // update new location details to db
    @LambdaFunction
    String updateLocationDetails(final Devices locationDetails);

    // update location time to db
    @LambdaFunction
    String updateLocationUpdateTime(final Devices locationDetails);

    // update location name to db
    @LambdaFunction
    String updateDeviceLocationName(final Devices locationName);

    // update other devices' saw and app open state
    @LambdaFunction
    String updateAllOtherSawandAppOpen(final ArrayList<Devices> devices);

    // put a location history to Amazon DB
    @LambdaFunction
    String putLocationHistory(final LocationHistories histories);

    // get location update time only
    @LambdaFunction
    String getLocationUpdateTime(final Devices devices);

    // get device's date and time
    @LambdaFunction
    String getDateAndTime(final Devices devices);

    // get user and service time
    @LambdaFunction
    String getUserAndServiceTime(final Devices devices);

    // update device's update time
    @LambdaFunction
    String updateLocationTime(final Devices deviceID);

    // update users' time
    @LambdaFunction
    String updateUsersTime(final ArrayList<Devices> deviceID);

    // get contact by mobile no
    @LambdaFunction
    String getContactByPhoneNo(String userId);

    // get contact by userId
    @LambdaFunction
    String getContactById(String userId);

    // get all people who I followed
    @LambdaFunction
    String getAllFavourites(String userId);

    // put a favourite to Amazon DB
    @LambdaFunction
    String putFavourite(final Favourites favourites);

    // update Favourites if I read it or seen it
    @LambdaFunction
    String updateFavouriteView(Favourites favourites);

    // delete a favourite if I unfollowed it
    @LambdaFunction
    String deleteFavourite(Favourites favourites);

    // get invites by from
    @LambdaFunction
    String getInvitesByFrom(String userFrom);

    // get invites by to
    @LambdaFunction
    String getInvitesByTo(String userTo);

    // get the specific invite
    @LambdaFunction
    String getInvite(Invites invites);

    // put an invite to Amazon DB
    @LambdaFunction
    String putInvite(final Invites invites);

    // update an invite to Amazon DB
    @LambdaFunction
    String updateInviteStatus(final Invites invites);

    // update an invite to Amazon DB
    @LambdaFunction
    String updateInviteView(final Invites invites);

    // update invites sender phone no
    @LambdaFunction
    String updateInviteSenderNo(final Invites invites);

    // update receiver details
    @LambdaFunction
    String updateInviteReceiverDetails(final Invites invites);

    // update invite Google ID
    @LambdaFunction
    String updateInviteGoogleId(final Invites invites);

    // update invites FView
    @LambdaFunction
    String updateInviteFView(final Invites invites);

    // delete an invite if I unfollowed it
    @LambdaFunction
    String deleteInvite(Invites invites);

    // update device's joining date
    @LambdaFunction
    String updateJoiningDate(Devices devices);

    // get multiple invites FView
    @LambdaFunction
    String getInvitesFView(final ArrayList<Invites> invites);

    // get all my data on start
    @LambdaFunction
    String getAllMyDataOnStart(final Users user);

    // get the GCM data for this user from the DB
    @LambdaFunction
    String getGcmToken(final String userId);

    // get the GCM Token for this device
    @LambdaFunction
    String getDeviceGcmToken(final Fcm token);

    // put the GCM tokens
    @LambdaFunction
    String putGcmToken(final Fcm token);

    /**
     * Every method here is invoked as the AWS Lambda function of the same name, because the
     * annotation sets no other name. Renaming a method changes which function is called. Replies
     * come back as raw JSON strings that callers parse themselves.
     */
    @LambdaFunction
    String deleteGcmToken(final Fcm token);

    /**
     * Takes plain number strings, unlike checkPhoneNos, which sends whole Contacts objects.
     */
    @LambdaFunction
    String getPhoneNos(final ArrayList<String> phoneNos);

    /**
     * The whole list is serialized as one JSON array and sent in a single invocation. A long
     * contact list therefore means one large request, not many small ones.
     */
    @LambdaFunction
    String checkPhoneNos(final ArrayList<Contacts> phoneNos);

    // put a phone no to Amazon DB
    @LambdaFunction
    String putPhoneNo(final PhoneNos phoneNo);

    /**
     * Sends one PhoneNos object, not a list.
     */
    @LambdaFunction
    String deletePhoneNo(final PhoneNos phoneNo);

    /**
     * Sends the full Contacts list in one call. The reply is a single JSON string for the whole
     * batch.
     */
    @LambdaFunction
    String updateContactsAcDetails(final ArrayList<Contacts> contacts);

    /**
     * The Devices object is serialized to JSON as the request payload, like every object argument
     * in this interface.
     */
    @LambdaFunction
    String updateExtraDetails(final Devices details);

    /**
     * Batch call: the list is sent as one JSON array, so it costs one invocation however many
     * contacts it holds.
     */
    @LambdaFunction
    String putContacts(final ArrayList<Contacts> contactsArray);

    @LambdaFunction
    String deleteContacts(final ArrayList<Contacts> contacts);
}
