/*
 * Tracks an A/B group code and a build number in user preferences, with every read and write
 * guarded by sLock. The parsers take both values from keyword strings that contain the marker
 * abtest_a or abtest_b. setABCode writes only when no code is stored yet. updateCode overwrites
 * changed values and reports the code to UnityAdjust on every call. getRemoteCode reads the same
 * setting from RemoteConfig, which gives 0 when no implementation is set.
 */
package com.zenbevio.melteno;

import android.text.TextUtils;

import com.dralerix.melteno.template.DDJni;
import com.ixnotia.admediation.common.DGAdUtils;

public class ABTest {

    public static final String kRemoteABCode = "ab_code";

    private static final String prefsABCode = "ABTest_ab_code";
    private static final String prefsABVersionCode = "ABTest_ab_build";
    public static final Object sLock = new Object();

    private static final String abtest_a = "abtest_a";
    private static final String abtest_b = "abtest_b";

    /**
     * Returns for the first keyword that contains a marker: 1 for abtest_a, 2 for abtest_b, and 0
     * if none does. Matching ignores case, and a keyword holding both markers gives 1.
     */
    public static int parseABCode(String[] keywords) {
        for (int i = 0; i < keywords.length; i++) {
            if (!TextUtils.isEmpty(keywords[i])) {
                String value = keywords[i].toLowerCase();
                if (value.contains(abtest_a)) {
                    return 1;
                }
                if (value.contains(abtest_b)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    public static int parseBuildCode(String[] keywords) {
        for (int i = 0; i < keywords.length; i++) {
            if (!TextUtils.isEmpty(keywords[i])) {
                String value = keywords[i].toLowerCase();
                // abtest_a is searched first, so a keyword holding both markers reads the digits
                // after abtest_a.
                int idx = value.indexOf(abtest_a);
                if (idx < 0) {
                    idx = value.indexOf(abtest_b);
                }
                if (idx >= 0) {
                    // Both markers have the same length, so idx lands on the first character
                    // after either.
                    idx += abtest_a.length();
                    int code = 0;
                    // Reads the digits right after the marker: "xabtest_b12z" gives 12. A marker
                    // with no digits after it gives 0, and a run of digits too long for an int
                    // wraps around.
                    while (idx < value.length()) {
                        char ch = value.charAt(idx);
                        if (Character.isDigit(ch)) {
                            code = code * 10 + Character.digit(ch, 10);
                            idx++;
                        } else {
                            break;
                        }
                    }
                    return code;
                }
            }
        }
        return 0;
    }

    public static void onAppOpen() {
    }

    /**
     * True when neither setABCode nor updateCode has stored a code yet.
     */
    public static boolean isUndefined() {
        synchronized (sLock) {
            return !UserPrefs.contains(prefsABCode);
        }
    }

    public static int getCode() {
        synchronized (sLock) {
            return UserPrefs.getIntegerForKey(prefsABCode, 0);
        }
    }

    public static int getVersionCode() {
        synchronized (sLock) {
            return UserPrefs.getIntegerForKey(prefsABVersionCode, 0);
        }
    }

    public static int getRemoteCode() {
        return (int)RemoteConfig.getLong(kRemoteABCode);
    }

    public static void updateCode(int code, int version) {
        synchronized (sLock) {
            // Writes only when the key is absent or holds a different value; the UnityAdjust event
            // and the test toast run either way.
            if (!UserPrefs.contains(prefsABCode) || UserPrefs.getIntegerForKey(prefsABCode, 0) != code) {
                UserPrefs.setIntegerForKey(prefsABCode, code);
            }
            if (!UserPrefs.contains(prefsABVersionCode) || UserPrefs.getIntegerForKey(prefsABVersionCode, 0) != version) {
                UserPrefs.setIntegerForKey(prefsABVersionCode, version);
            }
            UnityAdjust.onEventABTest(code);
            if (DDJni.isTestOn("abtest")) {
                DGAdUtils.toast("更新 ab_code="+code + ";ab_build="+version);
            }
        }
    }

    public static void setABCode(int code, int version) {
        synchronized (sLock) {
            // The first write wins: once any code is stored, later calls change neither the code
            // nor the build, even when the build differs.
            if (!UserPrefs.contains(prefsABCode)) {
                UserPrefs.setIntegerForKey(prefsABCode, code);
                UserPrefs.setIntegerForKey(prefsABVersionCode, version);
                if (DDJni.isTestOn("abtest")) {
                    DGAdUtils.toast("初始化 ab_code="+code + ";ab_build="+version);
                }
            }
        }
    }

}
