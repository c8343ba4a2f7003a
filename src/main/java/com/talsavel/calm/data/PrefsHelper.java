/*
 * Persists arbitrary objects in SharedPreferences by Java-serializing them, hex-encoding the bytes
 * as a string and storing that under a caller-chosen file and key. loadObject reverses the same
 * steps, so both calls must use the same file and key, and the stored class must still be
 * loadable. The remaining helpers read and write plain strings, booleans and ints in the fixed
 * "Relax" and "fans" files.
 */
package com.talsavel.calm.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * SharedPreferences的帮助类
 */
public class PrefsHelper {

    /**
     * 保存对象
     * @param obj 需要保存的对象
     * @param storeFile 文件名
     * @param storeKey key值
     */
    public static void saveObject(Context context, Object obj, String storeFile, String storeKey) {
        // NotSerializableException is an IOException, so an object that cannot be serialized is
        // only logged and the previously stored value stays unchanged.
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    storeFile, Context.MODE_PRIVATE).edit();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(obj);
            String string = bytesToHex(os.toByteArray());
            editor.putString(storeKey, string);
            // commit writes synchronously, so the value is on disk before this returns; the typed
            // helpers below use apply instead.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取对象
     * @param storeFile 文件名
     * @param storeKey key值
     */
    public static Object loadObject(Context context, String storeFile, String storeKey) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(storeFile, Context.MODE_PRIVATE);
            // A missing key, an empty string and any caught read failure all end in null, so
            // callers cannot tell them apart.
            if (preferences.contains(storeKey)) {
                String string = preferences.getString(storeKey, "");
                if (TextUtils.isEmpty(string)) {
                    return null;
                } else {
                    byte[] buffer = hexToBytes(string);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    return ois.readObject();
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each byte becomes exactly two uppercase hex digits, so the output is twice the input length;
     * for example byte -1 masks to 255 and gives "FF", and byte 10 gives "a", which is padded and
     * uppercased to "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        if (bytes.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(bytes.length);
        String sTemp;
        for (int i = 0; i < bytes.length; i++) {
            sTemp = Integer.toHexString(0xFF & bytes[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hexStr) {
        // Uppercasing lets lowercase input decode; an odd length cannot form whole bytes and gives
        // null, as does any non-hex character below.
        hexStr = hexStr.toUpperCase().trim();
        if (hexStr.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length(); i++) {
            int high, low;
            char cTemp = hexStr.charAt(i);
            if (cTemp >= '0' && cTemp <= '9') {
                high = (cTemp - '0') * 16;
            } else if (cTemp >= 'A' && cTemp <= 'F') {
                high = (cTemp - 'A' + 10) * 16;
            } else {
                return null;
            }
            // The index is advanced here and again by the loop, so each pass consumes two
            // characters, and i / 2 on the second one is the byte index: for "0A", i becomes 1,
            // high is 0, low is 10, and result[0] is 10; "FF" gives 255, cast to byte -1.
            cTemp = hexStr.charAt(++i);
            if (cTemp >= '0' && cTemp <= '9') {
                low = cTemp - '0';
            } else if (cTemp >= 'A' && cTemp <= 'F') {
                low = cTemp - 'A' + 10;
            } else {
                return null;
            }
            result[i / 2] = (byte) (high + low);
        }
        return result;
    }

    public static void saveRelaxString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("Relax", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public static String getRelaxString(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("Relax", Context.MODE_PRIVATE);
        return preferences.getString(key, value);
    }

    public static void saveRelaxBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("Relax", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getRelaxBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("Relax", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static void saveFansInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences("fans", Context.MODE_PRIVATE);
        preferences.edit().putInt(key, value).apply();
    }

    public static int getFansInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("fans", Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }
}
