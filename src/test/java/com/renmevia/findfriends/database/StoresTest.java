/*
 * Exercises the SQLite-backed local stores for friends, invites, favourites, contacts, followers,
 * followings and the user's own icons, each opened per user id with the test application context.
 * The tests check that a duplicate add keeps one row under its key, that each update method writes
 * only its own columns, that icon-free reads leave the icon null, and that dropTable and
 * dropDatabase affect only the store and user they belong to.
 */
package com.renmevia.findfriends.database;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.renmevia.findfriends.TestSupport;
import com.renmevia.findfriends.objects.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The local stores' rules that the main, invite and settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * A 4×3 bitmap, so both its width and its height can be checked separately after a round trip
     * through a store.
     */
    private static final Bitmap ICON = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);

    private final Context c = TestSupport.context();

    /**
     * Every friend built here shares dbId "u2-s1", so repeated adds hit the same key.
     */
    private static Friends friend(String name, boolean view) {
        Friends f = new Friends("u2", name, "b@x.com", "g2", "14155550123", view);
        f.setDbId("u2-s1");
        f.setSerialNo("s1");
        f.setIcon(ICON);
        return f;
    }

    @Test
    public void friendsStoreKeysByDbIdAndUpdatesOnlyItsColumns() {
        FriendsDatabase db = new FriendsDatabase(c, "u1");
        db.addFriend(friend("Bob", true));
        // The second add under the same dbId is ignored: the count stays 1 and the name stays
        // "Bob", not "Dup".
        db.addFriend(friend("Dup", true));
        assertEquals(1, db.getFriendsCount());
        assertEquals("Bob", db.getFriend("u2-s1").getName());

        Friends f = friend("Bobby", false);
        f.setLocation("Paris");
        // updateFriend writes the name and view; the name set afterwards is not written by
        // updateFriendDetails, which writes the distance.
        db.updateFriend(f);
        f.setName("Ignored");
        f.setDistance("5 m");
        f.setDetails("d");
        db.updateFriendDetails(f);
        db.updateFriendLocation("u2-s1", "Lyon");
        Friends stored = db.getAllFriends().get(0);
        assertEquals("Bobby", stored.getName());
        assertEquals("5 m", stored.getDistance());
        assertEquals("Lyon", stored.getLocation());
        assertFalse(stored.isView());
        // The icon survives every update, so none of these calls clears it.
        assertEquals(4, stored.getIcon().getWidth());

        f.setView(true);
        db.updateFriendView(f);
        // The icon-free read leaves the icon null but still fills view and the serial number.
        Friends light = db.getAllFriendsWithoutIcon().get(0);
        assertTrue(light.isView());
        assertNull(light.getIcon());
        assertEquals("s1", light.getSerialNo());

        // Another user id opens a separate store, which starts empty.
        assertEquals(0, new FriendsDatabase(c, "u3").getFriendsCount());
        db.dropTable();
        assertEquals(0, db.getFriendsCount());
    }

    @Test
    public void invitesFavouritesAndContactsKeepTheirKeys() {
        InvitesDatabase invites = new InvitesDatabase(c, "u1");
        Invites invite = new Invites("a@x.com", "b@x.com", "Ann", "Bob", "u1", "u2", "g1", "g2", "1", "2", "Accepted", true, false);
        invite.setId("a@x.com-b@x.com");
        invites.addInvite(invite);
        // The second add of the same id is ignored, as the count of 1 shows.
        invites.addInvite(invite);
        Invites read = invites.getAllInvites().get(0);
        assertEquals(1, invites.getInvitesCount());
        assertEquals("a@x.com-b@x.com", read.getId());
        assertEquals("Bob", read.getReceiverName());
        assertEquals("u2", read.getReceiverId());
        assertTrue(read.isView());
        assertFalse(read.isF_view());
        invites.deleteInvite(read);
        assertEquals(0, invites.getInvitesCount());

        FavouritesDatabase favourites = new FavouritesDatabase(c, "u1");
        Favourites favourite = new Favourites("u1", "u2-s1", "Bob", "Pixel", "s1", "b@x.com", null, true);
        favourites.addFavourite(favourite);
        // A duplicate favourite is ignored; its id is derived from the user id and device id as
        // "u1-u2-s1".
        favourites.addFavourite(favourite);
        favourite.setView(false);
        favourites.updateFavourite(favourite);
        Favourites fav = favourites.getAllFavourites().get(0);
        assertEquals(1, favourites.getFavouritesCount());
        assertEquals("u1-u2-s1", fav.getId());
        assertEquals("u2-s1", fav.getdId());
        assertFalse(fav.isView());
        favourites.dropTable();
        assertEquals(0, favourites.getFavouritesCount());

        ContactsDatabase contacts = new ContactsDatabase(c, "u1");
        // Both contacts share a phone number; the lookup by number returns "Bob" and the count
        // stays 1, so the second add is ignored.
        contacts.addContact(new Contacts("7", null, "Bob", "14155550123", null, null, null, null));
        contacts.addContact(new Contacts("8", null, "Bob 2", "14155550123", null, null, null, null));
        Contacts contact = contacts.getContact("14155550123");
        assertEquals("Bob", contact.getName());
        contact.setUserId("u2");
        contact.setEmail("b@x.com");
        contacts.updateContact(contact);
        Contacts updated = contacts.getAllContacts().get(0);
        assertEquals(1, contacts.getContactsCount());
        assertEquals("u2", updated.getUserId());
        assertEquals("b@x.com", updated.getEmail());
    }

    /** FollowersDatabase, FollowingsDatabase and MyDatabase: public calls no present job makes. */
    @Test
    public void followerFollowingAndIconTwins() {
        FollowersDatabase followers = new FollowersDatabase(c, "u1");
        FollowingsDatabase followings = new FollowingsDatabase(c, "u1");
        Friends f = new Friends("b@x.com", "Bob", "b@x.com", "g2", "1", true);
        f.setIcon(ICON);
        followers.addFollower(f);
        followings.addFollowing(f);
        followers.updateFollowerIcon(f);
        followings.updateFollowingIcon(f);
        f.setName("Other");
        f.setPhoneNo("2");
        f.setView(false);
        // The "ViewandOthers" updates write the phone number and view but not the name, which
        // stays "Bob"; the icon stays 3 pixels high.
        followers.updateFollowerViewandOthers(f);
        followings.updateFollowingViewandOthers(f);
        for (Friends read : new Friends[]{followers.getAllFollowers().get(0), followings.getAllFollowings().get(0)}) {
            assertEquals("Bob", read.getName());
            assertEquals("2", read.getPhoneNo());
            assertFalse(read.isView());
            assertEquals(3, read.getIcon().getHeight());
        }
        // updateFollower does write the name, and the icon survives it.
        followers.updateFollower(f);
        assertEquals("Other", followers.getFollower("b@x.com").getName());
        assertNotNull(followers.getFollower("b@x.com").getIcon());
        followers.deleteFollower(f);
        followings.dropTable();
        assertEquals(0, followers.getFollowersCount() + followings.getFollowingsCount());

        MyDatabase my = new MyDatabase(c, "u1");
        // An empty icon store returns null.
        assertNull(my.getIcon());
        my.addIcon("me", ICON, null);
        // The second add under "me" is ignored, so no offline icon exists until updateIcon writes
        // a null online icon and ICON as the offline one.
        my.addIcon("me", null, ICON);
        assertNull(my.getOfflineIcon());
        my.updateIcon("me", null, ICON);
        assertNull(my.getIcon());
        assertEquals(4, my.getAllOfflineIcons().get(0).getWidth());
        my.deleteIcon("me");
        assertEquals(0, my.getIconsCount());
    }

    /** Each store's dropDatabase deletes its own user's file, though another user's was opened later. */
    @Test
    public void dropDatabaseDeletesOnlyItsOwnFile() {
        FriendsDatabase friends = new FriendsDatabase(c, "a");
        InvitesDatabase invites = new InvitesDatabase(c, "a");
        FavouritesDatabase favourites = new FavouritesDatabase(c, "a");
        ContactsDatabase contacts = new ContactsDatabase(c, "a");
        FollowersDatabase followers = new FollowersDatabase(c, "a");
        FollowingsDatabase followings = new FollowingsDatabase(c, "a");
        MyDatabase my = new MyDatabase(c, "a");
        SQLiteOpenHelper[] dropped = {friends, invites, favourites, contacts, followers, followings, my};
        SQLiteOpenHelper[] kept = {new FriendsDatabase(c, "b"), new InvitesDatabase(c, "b"), new FavouritesDatabase(c, "b"),
                new ContactsDatabase(c, "b"), new FollowersDatabase(c, "b"), new FollowingsDatabase(c, "b"), new MyDatabase(c, "b")};
        for (int i = 0; i < dropped.length; i++) {
            // Opening the writable database forces each file to exist, since SQLiteOpenHelper
            // creates it only on first open.
            dropped[i].getWritableDatabase();
            kept[i].getWritableDatabase();
        }
        friends.dropDatabase();
        invites.dropDatabase();
        favourites.dropDatabase();
        contacts.dropDatabase();
        followers.dropDatabase();
        followings.dropDatabase();
        my.dropDatabase();
        for (int i = 0; i < dropped.length; i++) {
            // The database name is the failure message, so a failing store is named.
            assertFalse(dropped[i].getDatabaseName(), c.getDatabasePath(dropped[i].getDatabaseName()).exists());
            assertTrue(kept[i].getDatabaseName(), c.getDatabasePath(kept[i].getDatabaseName()).exists());
        }
    }
}
