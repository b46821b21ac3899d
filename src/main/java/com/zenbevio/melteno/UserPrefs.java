/*
 * Wraps one private SharedPreferences file with typed getters and setters in two families. Plain
 * keys are stored directly, and when a typed read throws, the getters convert whatever type is
 * stored; doubles are kept as strings. Daily keys live together in one JSON object that is cached
 * in sDailyData, saved as a string under kDailyData by syncDaily, and cleared once the current
 * time passes the stored kDailyReset time. Every daily getter and setter calls resetDaily first,
 * so the cache is loaded or cleared before use.
 */
package com.zenbevio.melteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralerix.melteno.template.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPrefs {
    private static final String PREFS_NAME = "com.zenbevio.melteno.UserPrefs";
    /**
     * Looked up through Utils.getContext on each call, so that context must be available before
     * any read or write.
     */
    public static SharedPreferences getSharedPreferences() {
        return Utils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.contains(key);
    }

    public static boolean getBoolForKey(String key, boolean def) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // A missing key returns def before the typed read, so the conversion fallback runs only
        // for a key stored under another type.
        if (!sharedPreferences.contains(key)) {
            return def;
        }

        try {
            // SharedPreferences throws ClassCastException when the key holds another type, which
            // sends the read into the catch.
            return sharedPreferences.getBoolean(key, def);
        } catch (Exception e) {
            // 强制从其他类型转boolean
            Object obj = sharedPreferences.getAll().get(key);
            // A String is parsed case-insensitively, so "TRUE" gives true and "yes" gives false;
            // an Integer or Float counts as true when it is non-zero.
            if (obj instanceof String) {
                return Boolean.parseBoolean(obj.toString());
            } else if (obj instanceof Integer) {
                return (Integer) obj != 0;
            } else if (obj instanceof Float) {
                return (Float) obj != 0;
            }

            return def;
        }
    }

    private final static String kDailyData = "com.zenbevio.melteno.UserPrefs.daily.data";
    private final static String kDailyReset = "com.zenbevio.melteno.UserPrefs.daily.reset";
    /**
     * Holds the day's data in memory once loaded; each reset replaces it with an empty object, and
     * syncDaily writes it back as a whole.
     */
    private static JSONObject sDailyData = null;
    private static void resetDaily() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        {
            long resetTime = sharedPreferences.getLong(kDailyReset, 0);
            // A stored time of 0, as on first use, always triggers a reset; a reset also empties
            // the stored string, so all daily keys restart together.
            if (System.currentTimeMillis() > resetTime) {
                resetTime = Utils.getStandardZeroTime(); // 当天零点
                // The next reset falls 24 hours after the day's zero time, so data written at any
                // hour of that day lasts until the following zero time.
                resetTime += 24 * 60 * 60 * 1000; // 下次清空的时间

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(kDailyReset, resetTime);
                editor.putString(kDailyData, "");
                editor.apply();

                sDailyData = new JSONObject();
            }
        }

        // Preferences are read only while the cache is null. After that, reads come from memory
        // and writes go through syncDaily.
        if (sDailyData == null) {
            String json = sharedPreferences.getString(kDailyData, "");
            // Strings of two characters or fewer, such as "{}", are skipped, and unparsable JSON
            // is dropped; either way an empty object is used below.
            if (!TextUtils.isEmpty(json) && json.length() > 2) {
                try {
                    sDailyData = new JSONObject(json);
                } catch (JSONException e) {
                }
            }

            if (sDailyData == null) {
                sDailyData = new JSONObject();
            }
        }
    }

    private static void syncDaily() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The whole object is rewritten on every change; apply saves asynchronously, while the
        // in-memory cache is already updated.
        editor.putString(kDailyData, sDailyData.toString());
        editor.apply();
    }

    public static boolean getBoolForKeyDaily(String key, boolean def) {
        resetDaily();
        // optBoolean also accepts the strings "true" and "false" and returns def for other values.
        return sDailyData.optBoolean(key, def);
    }

    public static int getIntegerForKey(String key, int def) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.contains(key)) {
            return def;
        }

        try {
            return sharedPreferences.getInt(key, def);
        } catch (Exception e) {
            // 强制从其他类型转int
            Object obj = sharedPreferences.getAll().get(key);
            // A stored String is parsed as an integer, a Float is truncated toward zero so 2.9
            // gives 2, and a Boolean maps to 1 or 0.
            if (obj instanceof String) {
                return Integer.parseInt(obj.toString());
            } else if (obj instanceof Float) {
                return (int)((float) obj);
            } else if (obj instanceof Boolean) {
                return (boolean) obj ? 1 : 0;
            }

            return def;
        }
    }

    public static int getIntegerForKeyDaily(String key, int def) {
        resetDaily();
        // optInt coerces stored numbers, so a double written by setDoubleForKeyDaily, such as 2.7,
        // reads back as 2.
        return sDailyData.optInt(key, def);
    }

    public static float getFloatForKey(String key, float def) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.contains(key)) {
            return def;
        }

        try {
            return sharedPreferences.getFloat(key, def);
        } catch (Exception e) {
            // 强制从其他类型转float
            Object obj = sharedPreferences.getAll().get(key);
            if (obj instanceof String) {
                return Float.parseFloat(obj.toString());
            } else if (obj instanceof Integer) {
                return (float)((int) obj);
            } else if (obj instanceof Boolean) {
                return (boolean) obj ? 1 : 0;
            }

            return def;
        }
    }

    public static float getFloatForKeyDaily(String key, float def) {
        // Daily floats use the double path, so a key written by setFloatForKeyDaily or
        // addFloatForKeyDaily can be read by either getter.
        return (float) getDoubleForKeyDaily(key, def);
    }

    public static double getDoubleForKey(String key, double def) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.contains(key)) {
            return def;
        }

        try {
            // The string read is tried first because setDoubleForKey stores strings; a Float
            // stored by setFloatForKey throws here and is read through getFloatForKey instead.
            String str = sharedPreferences.getString(key, "");
            // An empty stored string returns def.
            if (!TextUtils.isEmpty(str)) {
                return Double.parseDouble(str);
            }

            return def;
        } catch (Exception e) {
            return getFloatForKey(key, (float) def);
        }
    }

    public static double getDoubleForKeyDaily(String key, double def) {
        resetDaily();
        // optDouble returns def when the key is missing or its value is not numeric.
        return sDailyData.optDouble(key, def);
    }

    public static String getStringForKey(String key, String def) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.contains(key)) {
            return def;
        }

        try {
            return sharedPreferences.getString(key, def);
        } catch (Exception e) {
            // 强制从其他类型转string
            Object obj = sharedPreferences.getAll().get(key);
            // Any other stored type is returned through toString, e.g. an Integer 5 becomes "5".
            return obj.toString();
        }
    }

    public static String getStringForKeyDaily(String key, String def) {
        resetDaily();
        return sDailyData.optString(key, def);
    }


    public static void setBoolForKey(String key, boolean value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setBoolForKeyDaily(String key, boolean value) {
        resetDaily();
        try {
            // A JSONException from put, e.g. for a null key, is swallowed, so the value is not
            // stored and nothing is synced.
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }

    public static void setIntegerForKey(String key, int value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setIntegerForKeyDaily(String key, int value) {
        resetDaily();
        try {
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }

    public static void addIntegerForKeyDaily(String key, int value) {
        resetDaily();
        try {
            // optInt defaults to 0, so a missing key starts from zero; e.g. a stored 2 plus a
            // value of 1 stores 3.
            value += sDailyData.optInt(key); // 加之前的已有值
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }

    public static void setFloatForKey(String key, float value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public static void setFloatForKeyDaily(String key, float value) {
        setDoubleForKeyDaily(key, value);
    }

    public static void addFloatForKeyDaily(String key, float value) {
        addDoubleForKeyDaily(key, value);
    }

    public static void setDoubleForKey(String key, double value) {
        // Stored as a string because SharedPreferences has no double type; Double.toString keeps
        // the full value, where putFloat would round it, and getDoubleForKey parses it back.
        UserPrefs.setStringForKey(key, Double.toString(value));
    }

    public static void setDoubleForKeyDaily(String key, double value) {
        resetDaily();
        try {
            // put rejects NaN and infinite doubles with JSONException, which is swallowed, so such
            // values are not stored.
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }

    public static void addDoubleForKeyDaily(String key, double value) {
        resetDaily();
        try {
            // Accumulates like addIntegerForKeyDaily but in doubles, so adding 0.25 to a stored
            // 0.5 stores 0.75.
            value += sDailyData.optDouble(key, 0); // 加之前的已有值
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }

    public static void setStringForKey(String key, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setStringForKeyDaily(String key, String value) {
        resetDaily();
        try {
            sDailyData.put(key, value);
            syncDaily();
        } catch (JSONException e) {
        }
    }
}
