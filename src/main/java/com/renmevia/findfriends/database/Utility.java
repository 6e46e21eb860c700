package com.renmevia.findfriends.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Conversions between the blob/byte columns the databases store and the objects the app uses.
 */
public class Utility {

    // bitmap to PNG bytes; a null bitmap gives null, which stores a null blob
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    // bytes to bitmap; a null or empty blob gives null
    public static Bitmap getImage(byte[] image) {
        if (image == null || image.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    // UTF-8 bytes to text; a null array gives an empty string
    public static String getString(byte[] data) {
        if (data == null) {
            return "";
        }
        return new String(data, Charset.forName("UTF-8"));
    }
}
