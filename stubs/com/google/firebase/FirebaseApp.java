// Stand-in for the Firebase app: initialisation is logged and succeeds.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    public static FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        Log.i("FirebaseApp", "initializeApp");
        return sInstance;
    }
}
