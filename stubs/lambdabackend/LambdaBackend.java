// Stands in for the app's AWS Lambda backend (the functions of LambdaInterface and the DynamoDB tables
// behind them): a working in-memory replacement, reached through the stand-in LambdaInvokerFactory. It
// also sends the change notices of invites, devices and users over FCM.
package lambdabackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tables of JSON items, keyed as the app's callers imply. Every access is synchronized on the class.
 * Replies: single gets {"Item": {...}} ({} when missing), queries {"Items": [...]}, getDevices
 * [{"Item": {...}}, ...], writes {}. Times are server times in ms.
 */
public final class LambdaBackend {

    public static final String USERS = "users", DEVICES = "devices", INVITES = "invites",
            FAVOURITES = "favourites", FCM = "fcm", PHONENOS = "phoneNos",
            HISTORIES = "locationHistories", APPS = "apps";

    /** Key attributes of each table; invites' keys are compared lowercase; histories are appended. */
    private static final Map<String, String[]> KEYS = new HashMap<>();
    private static final Map<String, LinkedHashMap<String, JsonObject>> TABLES = new HashMap<>();
    private static long historySeq;
    /** Tables whose changes are announced to the users concerned by FCM data messages. */
    private static final String[] NOTIFIED = {INVITES, DEVICES, USERS};
    /** The backend's own FCM server key; the real one lives in the backend's configuration. */
    private static final String SERVER_KEY = "YOUR_FCM_SERVER_KEY";

    static {
        KEYS.put(USERS, new String[]{"userId"});
        KEYS.put(DEVICES, new String[]{"userId", "serialNo"});
        KEYS.put(INVITES, new String[]{"from", "to"});
        KEYS.put(FAVOURITES, new String[]{"myId", "dId"});
        KEYS.put(FCM, new String[]{"userId", "serialNo"});
        KEYS.put(PHONENOS, new String[]{"id"});
        KEYS.put(HISTORIES, new String[]{});
        KEYS.put(APPS, new String[]{"name"});
        reset();
    }

    private LambdaBackend() {
    }

    // ---- test access ----

    /** Empties every table and reloads the app rows from lambdabackend/apps.json. */
    public static synchronized void reset() {
        TABLES.clear();
        for (String table : KEYS.keySet()) {
            TABLES.put(table, new LinkedHashMap<String, JsonObject>());
        }
        historySeq = 0;
        InputStream in = LambdaBackend.class.getResourceAsStream("/lambdabackend/apps.json");
        if (in == null) {
            System.err.println("LambdaBackend: lambdabackend/apps.json not on the classpath, no app rows");
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement apps = JsonParser.parseReader(reader);
            if (apps.isJsonArray()) {
                for (JsonElement app : apps.getAsJsonArray()) {
                    put(APPS, app.getAsJsonObject());
                }
            } else {
                put(APPS, apps.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the item with these key values (in the table's key order; histories: 1, 2, ...), or null. */
    public static synchronized JsonObject get(String table, String... keyParts) {
        JsonObject item = byKey(table, keyParts);
        return item == null ? null : copy(item);
    }

    /** Copies of all items of a table, in insertion order. */
    public static synchronized List<JsonObject> all(String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject item : table(table).values()) {
            list.add(copy(item));
        }
        return list;
    }

    /** Stores (replaces) a copy of the item under its key. */
    public static synchronized void put(String table, JsonObject item) {
        item = copy(item);
        if (table.equals(HISTORIES)) {
            table(table).put(joinKey(table, String.valueOf(++historySeq)), item);
        } else {
            table(table).put(key(table, item), item);
        }
    }

    /** Removes the item with these key values. */
    public static synchronized void remove(String table, String... keyParts) {
        table(table).remove(joinKey(table, keyParts));
    }

    // ---- the functions ----

    /**
     * Runs one function with its JSON payload and returns the JSON reply. Unknown functions and bad
     * payloads throw IllegalArgumentException (the invoker turns it into AmazonClientException).
     * The change notices go out once the change is stored, before the reply.
     */
    public static String invoke(String function, String payloadJson) {
        JsonElement in = payloadJson == null ? JsonNull.INSTANCE : JsonParser.parseString(payloadJson);
        JsonElement out;
        List<JsonObject> notices;
        synchronized (LambdaBackend.class) {
            Map<String, Map<String, JsonObject>> before = snapshot();
            out = call(function, in);
            notices = notices(before);
        }
        for (JsonObject notice : notices) {
            send(notice);
        }
        return out == null ? null : out.toString();
    }

    private static JsonElement call(String function, JsonElement in) {
        long now = System.currentTimeMillis();
        JsonObject d;
        switch (function) {
            // users
            case "getUserByEmail":
                return item(first(USERS, "email", str(in)));
            case "getUserByUserId":
                return item(byKey(USERS, str(in)));
            case "putUser":
                merge(USERS, obj(in));
                return ok();
            case "updatePhoneNo": {
                JsonObject user = obj(in);
                d = find(USERS, user);
                if (d == null) {
                    d = merge(USERS, keyOnly(USERS, user));
                    if (user.has("email")) d.add("email", user.get("email"));
                }
                for (String f : new String[]{"countryCode", "phoneNo"}) {
                    if (user.has(f) && !user.get(f).isJsonNull() && !user.get(f).getAsString().isEmpty()) {
                        d.add(f, user.get(f));
                    } else {
                        d.remove(f);
                    }
                }
                return ok();
            }
            // phone numbers
            case "getPhoneNo":
                return item(first(PHONENOS, "userId", str(in)));
            case "putPhoneNo":
                put(PHONENOS, obj(in));
                return ok();
            case "deletePhoneNo":
                table(PHONENOS).remove(key(PHONENOS, obj(in)));
                return ok();
            case "checkPhoneNos": {
                JsonArray items = new JsonArray();
                for (JsonElement e : arr(in)) {
                    JsonObject contact = copy(e.getAsJsonObject());
                    JsonObject phone = contact.has("phoneNo") ? phoneNo(contact.get("phoneNo").getAsString()) : null;
                    if (phone == null) continue;
                    JsonObject user = phone.has("userId") ? byKey(USERS, phone.get("userId").getAsString()) : null;
                    copyFields(phone, contact, "userId");
                    copyAs(user, "name", phone, "name", contact, "acName");
                    copyAs(user, "email", phone, "email", contact, "email");
                    copyAs(user, "google_uid", phone, "google_uid", contact, "google_uid");
                    items.add(contact);
                }
                return items(items);
            }
            // devices
            case "getDevices": {
                JsonArray reply = new JsonArray();
                for (JsonElement e : arr(in)) {
                    reply.add(item(find(DEVICES, e.getAsJsonObject())));
                }
                return reply;
            }
            case "getAllMyDevices":
                return items(filter(DEVICES, "userId", str(in)));
            case "getDateAndTime":
            case "getDataforService":
                return items(single(find(DEVICES, obj(in))));
            case "getUserAndServiceTime": {
                // user_time: when a watcher last refreshed the device (updateUsersTime);
                // serviceTime: the server's time now, so the difference is the age of user_time
                d = find(DEVICES, obj(in));
                JsonObject times = null;
                if (d != null) {
                    times = new JsonObject();
                    copyFields(d, times, "user_time");
                    times.addProperty("serviceTime", now);
                }
                return items(single(times));
            }
            case "putDevice":
                merge(DEVICES, obj(in));
                return ok();
            case "updateDeviceAvailable":
                update(DEVICES, obj(in), "deviceAvailable");
                return ok();
            case "updateLocationDetails":
                d = update(DEVICES, obj(in));
                if (d != null) {
                    d.addProperty("time", now);
                    d.addProperty("serviceTime", now);
                }
                return ok();
            case "updateExtraDetails":
                d = update(DEVICES, obj(in));
                if (d != null) d.addProperty("serviceTime", now);
                return ok();
            case "updateLocationUpdateTime":
                update(DEVICES, obj(in), "locationUpdateTime");
                return ok();
            case "updateDeviceLocationName":
                update(DEVICES, obj(in), "location");
                return ok();
            case "updateAllOtherSawandAppOpen":
                for (JsonElement e : arr(in)) {
                    update(DEVICES, e.getAsJsonObject(), "appOpen", "otherSaw");
                }
                return ok();
            case "updateLocationTime":
                d = find(DEVICES, obj(in));
                if (d != null) d.addProperty("time", now);
                return ok();
            case "updateUsersTime":
                for (JsonElement e : arr(in)) {
                    d = find(DEVICES, e.getAsJsonObject());
                    if (d != null) d.addProperty("user_time", now);
                }
                return ok();
            case "updateJoiningDate":
                d = find(DEVICES, obj(in));
                if (d != null) d.addProperty("joiningDate", now);
                return ok();
            case "putLocationHistory": {
                JsonObject history = obj(in);
                history.addProperty("time", now);
                put(HISTORIES, history);
                return ok();
            }
            // apps
            case "getApp":
                return item(byKey(APPS, str(in)));
            case "getWearAppVersion":
                return items(single(byKey(APPS, str(in))));
            // favourites
            case "getAllFavourites":
                return items(filter(FAVOURITES, "myId", str(in)));
            case "putFavourite":
                merge(FAVOURITES, obj(in));
                return ok();
            case "updateFavouriteView":
                update(FAVOURITES, obj(in), "view");
                return ok();
            case "deleteFavourite":
                table(FAVOURITES).remove(key(FAVOURITES, obj(in)));
                return ok();
            // invites
            case "getInvitesByFrom":
                return items(filter(INVITES, "from", str(in)));
            case "getInvitesByTo":
                return items(filter(INVITES, "to", str(in)));
            case "getInvite":
                return item(find(INVITES, obj(in)));
            case "getInvitesFView": {
                JsonArray items = new JsonArray();
                for (JsonElement e : arr(in)) {
                    d = find(INVITES, e.getAsJsonObject());
                    if (d != null) items.add(copy(d));
                }
                return items(items);
            }
            case "putInvite": {
                JsonObject invite = obj(in);
                if (!invite.has("status")) invite.addProperty("status", "Pending");
                if (!invite.has("f_view")) invite.addProperty("f_view", true);
                put(INVITES, invite);
                return ok();
            }
            case "updateInviteStatus":
                update(INVITES, obj(in), "status");
                return ok();
            case "updateInviteView":
                update(INVITES, obj(in), "view");
                return ok();
            case "updateInviteFView":
                update(INVITES, obj(in), "f_view");
                return ok();
            case "updateInviteSenderNo":
                update(INVITES, obj(in), "senderNo");
                return ok();
            case "updateInviteReceiverDetails":
                update(INVITES, obj(in), "receiverName", "receiverId", "receiverNo");
                return ok();
            case "updateInviteGoogleId":
                update(INVITES, obj(in), "senderGoogle_Id", "receiverGoogle_Id");
                return ok();
            case "deleteInvite":
                table(INVITES).remove(key(INVITES, obj(in)));
                return ok();
            // push tokens
            case "getGcmToken": {
                // callers pass the userId; rows of that userId (or of that email) are returned
                String who = str(in);
                JsonArray items = new JsonArray();
                for (JsonObject row : table(FCM).values()) {
                    if (who.equals(string(row, "userId")) || who.equalsIgnoreCase(string(row, "email"))) {
                        items.add(copy(row));
                    }
                }
                return items(items);
            }
            case "getDeviceGcmToken":
                return item(find(FCM, obj(in)));
            case "putGcmToken":
                put(FCM, obj(in));
                return ok();
            case "deleteGcmToken":
                table(FCM).remove(key(FCM, obj(in)));
                return ok();
            // everything the main screen needs on start
            case "getAllMyDataOnStart":
                return allMyData(obj(in), now);
            default:
                throw new IllegalArgumentException("Function not found: " + function);
        }
    }

    /**
     * {"Invites": invites from or to the user's email, "Devices": the user's own devices and those of
     * the users who share with them (the "to" users of the user's Accepted invites with f_view true),
     * "Favourites": the user's favourites, "Time": server now}.
     */
    private static JsonObject allMyData(JsonObject user, long now) {
        String userId = string(user, "userId");
        String email = string(user, "email");
        JsonArray invites = new JsonArray();
        JsonArray devices = new JsonArray();
        List<String> ids = new ArrayList<>();
        if (userId != null) ids.add(userId);
        for (JsonObject invite : table(INVITES).values()) {
            String from = string(invite, "from"), to = string(invite, "to");
            boolean fromMe = email != null && email.equalsIgnoreCase(from);
            if (fromMe || (email != null && email.equalsIgnoreCase(to))) {
                invites.add(copy(invite));
            }
            if (fromMe && sharing(invite)) {
                JsonObject friend = first(USERS, "email", to);
                if (friend != null && !ids.contains(string(friend, "userId"))) {
                    ids.add(string(friend, "userId"));
                }
            }
        }
        for (String id : ids) {
            devices.addAll(filter(DEVICES, "userId", id));
        }
        JsonObject reply = new JsonObject();
        reply.add("Invites", invites);
        reply.add("Devices", devices);
        reply.add("Favourites", userId == null ? new JsonArray() : filter(FAVOURITES, "myId", userId));
        reply.addProperty("Time", now);
        return reply;
    }

    // ---- change notices ----

    /** Copies of the items of the tables whose changes are announced, by key. */
    private static Map<String, Map<String, JsonObject>> snapshot() {
        Map<String, Map<String, JsonObject>> tables = new HashMap<>();
        for (String table : NOTIFIED) {
            Map<String, JsonObject> items = new HashMap<>();
            for (Map.Entry<String, JsonObject> e : table(table).entrySet()) {
                items.put(e.getKey(), copy(e.getValue()));
            }
            tables.put(table, items);
        }
        return tables;
    }

    /**
     * An FCM send request for each item added (INSERT), changed (MODIFY) or removed (REMOVE) since
     * the snapshot, to the tokens of the users concerned; none for an item that concerns no token.
     */
    private static List<JsonObject> notices(Map<String, Map<String, JsonObject>> before) {
        List<JsonObject> notices = new ArrayList<>();
        for (String table : NOTIFIED) {
            Map<String, JsonObject> old = before.get(table);
            Set<String> keys = new LinkedHashSet<>(old.keySet());
            keys.addAll(table(table).keySet());
            for (String key : keys) {
                JsonObject was = old.get(key), is = table(table).get(key);
                String event = was == null ? "INSERT" : is == null ? "REMOVE" : was.equals(is) ? null : "MODIFY";
                if (event == null) continue;
                JsonObject item = is == null ? was : is;
                JsonObject data = new JsonObject();
                if (table.equals(INVITES)) {
                    data.addProperty("message", "Invite " + event);
                    data.addProperty("f", string(item, "from"));
                    data.addProperty("t", string(item, "to"));
                } else if (table.equals(DEVICES)) {
                    data.addProperty("message", "Device " + event);
                    copyFields(item, data, "userId", "serialNo");
                } else {
                    data.addProperty("message", "User " + event);
                    data.addProperty("id", string(item, "userId"));
                }
                JsonArray tokens = tokens(concerned(table, item));
                if (tokens.size() == 0) continue;
                JsonObject notice = new JsonObject();
                notice.add("registration_ids", tokens);
                notice.add("data", data);
                notices.add(notice);
            }
        }
        return notices;
    }

    /**
     * The ids of the users an item concerns: an invite's sender and receiver; a device's owner and
     * the users it is shared with; a user and everyone with an invite from or to them.
     */
    private static Set<String> concerned(String table, JsonObject item) {
        Set<String> emails = new HashSet<>();
        Set<String> ids = new HashSet<>();
        if (table.equals(INVITES)) {
            emails.add(string(item, "from"));
            emails.add(string(item, "to"));
        } else {
            ids.add(string(item, "userId"));
            JsonObject user = table.equals(USERS) ? item : byKey(USERS, string(item, "userId"));
            String email = user == null ? null : string(user, "email");
            for (JsonObject invite : table(INVITES).values()) {
                if (matches(string(invite, "to"), email, "to") && (table.equals(USERS) || sharing(invite))) {
                    emails.add(string(invite, "from"));
                } else if (table.equals(USERS) && matches(string(invite, "from"), email, "from")) {
                    emails.add(string(invite, "to"));
                }
            }
        }
        for (String email : emails) {
            JsonObject user = first(USERS, "email", email);
            if (user != null) ids.add(string(user, "userId"));
        }
        return ids;
    }

    private static JsonArray tokens(Set<String> userIds) {
        JsonArray tokens = new JsonArray();
        for (JsonObject row : table(FCM).values()) {
            if (userIds.contains(string(row, "userId")) && string(row, "token") != null) tokens.add(row.get("token"));
        }
        return tokens;
    }

    /** An Accepted invite whose receiver shares their location with its sender. */
    private static boolean sharing(JsonObject invite) {
        return "Accepted".equals(string(invite, "status")) && invite.has("f_view") && invite.get("f_view").getAsBoolean();
    }

    /** Posts one FCM send request to the endpoint the fcm.url setting names; nothing when unset. */
    private static void send(JsonObject notice) {
        String url = System.getProperty("fcm.url");
        if (url == null) return;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + SERVER_KEY);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(notice.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                System.err.println("LambdaBackend: FCM answered " + connection.getResponseCode() + " to " + notice);
            }
            connection.disconnect();
        } catch (IOException e) {
            System.err.println("LambdaBackend: notice not sent: " + e);
        }
    }

    // ---- keyed-table helpers ----

    private static LinkedHashMap<String, JsonObject> table(String name) {
        LinkedHashMap<String, JsonObject> table = TABLES.get(name);
        if (table == null) throw new IllegalArgumentException("No table " + name);
        return table;
    }

    private static String joinKey(String table, String... parts) {
        StringBuilder key = new StringBuilder();
        for (String part : parts) {
            if (part == null) throw new IllegalArgumentException("Missing key of " + table);
            key.append(table.equals(INVITES) ? part.toLowerCase() : part).append('\u0000');
        }
        return key.toString();
    }

    private static String key(String table, JsonObject item) {
        String[] names = KEYS.get(table);
        String[] parts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            parts[i] = string(item, names[i]);
        }
        return joinKey(table, parts);
    }

    private static JsonObject keyOnly(String table, JsonObject item) {
        JsonObject key = new JsonObject();
        copyFields(item, key, KEYS.get(table));
        return key;
    }

    /** The stored item with these key values, or null. */
    private static JsonObject byKey(String table, String... keyParts) {
        return table(table).get(joinKey(table, keyParts));
    }

    /** The stored item with the key of the given object, or null. */
    private static JsonObject find(String table, JsonObject keyObject) {
        return table(table).get(key(table, keyObject));
    }

    /** Inserts the item, or adds its fields to the stored one (fields it lacks are kept). */
    private static JsonObject merge(String table, JsonObject item) {
        JsonObject stored = find(table, item);
        if (stored == null) {
            stored = copy(item);
            table(table).put(key(table, item), stored);
        } else {
            copyFields(item, stored);
        }
        return stored;
    }

    /**
     * Sets the named fields (all non-key fields when none are named) of an existing item; an absent
     * item stays absent. Returns the stored item or null.
     */
    private static JsonObject update(String table, JsonObject change, String... fields) {
        JsonObject stored = find(table, change);
        if (stored == null) return null;
        if (fields.length == 0) {
            for (Map.Entry<String, JsonElement> e : change.entrySet()) {
                if (!Arrays.asList(KEYS.get(table)).contains(e.getKey())) {
                    stored.add(e.getKey(), e.getValue());
                }
            }
        } else {
            copyFields(change, stored, fields);
        }
        return stored;
    }

    /** Copies of the items whose field equals the value (ignoring case for emails and invites). */
    private static JsonArray filter(String table, String field, String value) {
        JsonArray items = new JsonArray();
        for (JsonObject item : table(table).values()) {
            if (matches(string(item, field), value, field)) items.add(copy(item));
        }
        return items;
    }

    private static JsonObject first(String table, String field, String value) {
        for (JsonObject item : table(table).values()) {
            if (matches(string(item, field), value, field)) return item;
        }
        return null;
    }

    private static boolean matches(String actual, String wanted, String field) {
        if (actual == null || wanted == null) return false;
        boolean email = field.equals("email") || field.equals("from") || field.equals("to");
        return email ? actual.equalsIgnoreCase(wanted) : actual.equals(wanted);
    }

    /** The phoneNos row of a number, compared by its digits. */
    private static JsonObject phoneNo(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return null;
        for (JsonObject row : table(PHONENOS).values()) {
            String id = string(row, "id");
            if (id != null && id.replaceAll("[^0-9]", "").equals(digits)) return row;
        }
        return null;
    }

    // ---- JSON helpers ----

    private static void copyFields(JsonObject from, JsonObject to, String... fields) {
        if (fields.length == 0) {
            for (Map.Entry<String, JsonElement> e : from.entrySet()) {
                to.add(e.getKey(), e.getValue());
            }
        }
        for (String f : fields) {
            if (from.has(f)) to.add(f, from.get(f));
        }
    }

    /** to[toField] = primary[field] if present, else fallback[fallbackField] if present. */
    private static void copyAs(JsonObject primary, String field, JsonObject fallback, String fallbackField,
                               JsonObject to, String toField) {
        if (primary != null && primary.has(field)) {
            to.add(toField, primary.get(field));
        } else if (fallback.has(fallbackField)) {
            to.add(toField, fallback.get(fallbackField));
        }
    }

    private static JsonObject copy(JsonObject o) {
        return o.deepCopy();
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String str(JsonElement in) {
        if (in == null || in.isJsonNull()) throw new IllegalArgumentException("Missing argument");
        return in.getAsString();
    }

    private static JsonObject obj(JsonElement in) {
        if (in == null || !in.isJsonObject()) throw new IllegalArgumentException("Expected an object: " + in);
        return copy(in.getAsJsonObject());
    }

    private static JsonArray arr(JsonElement in) {
        if (in == null || !in.isJsonArray()) throw new IllegalArgumentException("Expected an array: " + in);
        return in.getAsJsonArray();
    }

    private static JsonObject item(JsonObject stored) {
        JsonObject reply = new JsonObject();
        if (stored != null) reply.add("Item", copy(stored));
        return reply;
    }

    private static JsonArray single(JsonObject stored) {
        JsonArray array = new JsonArray();
        if (stored != null) array.add(copy(stored));
        return array;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject reply = new JsonObject();
        reply.add("Items", items);
        reply.addProperty("Count", items.size());
        return reply;
    }

    private static JsonObject ok() {
        return new JsonObject();
    }
}
