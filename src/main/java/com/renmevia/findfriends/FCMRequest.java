/*
 * Posts one FCM send request off the main thread. The JSON body holds the registration ids and a
 * data object carrying the message, and it is authorised by "key=" plus the given key. The reply
 * body is logged with its status code and returned.
 */
package com.renmevia.findfriends;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one FCM data message ({"message": text}) to the given registration ids. The endpoint is
 * the system property fcm.url when set, else FCM's own.
 */
public class FCMRequest extends AsyncTask<Void, Void, String> {

    public static final String FCM_URL = "https://fcm.googleapis.com/fcm/send";

    JsonArray registration_ids;
    String key;
    String message;

    /**
     * Only stores the arguments; nothing is sent until execute() runs doInBackground on a worker
     * thread.
     */
    public FCMRequest(JsonArray registration_ids, String key, String message) {
        this.registration_ids = registration_ids;
        this.key = key;
        this.message = message;
    }

    /**
     * Returns FCM's reply, or null when the request could not be sent.
     */
    @Override
    protected String doInBackground(Void... params) {
        JsonObject data = new JsonObject();
        data.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("registration_ids", registration_ids);
        body.add("data", data);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("fcm.url", FCM_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + key);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Replies with status 400 or above are read from the error stream, which may be null;
            // the loop's null check then leaves the reply empty.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                reply.write(buffer, 0, n);
            BaseActivity.print("FCMRequest " + connection.getResponseCode() + " " + reply);
            // Error replies are returned too, so a non-null result does not mean the send
            // succeeded; only an IOException yields null.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
