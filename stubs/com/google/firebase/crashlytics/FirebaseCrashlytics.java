// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): not served here
// (17.0.0, 17.1.1 and 17.2.1 are not on the registry). Crash reporting is not rebuilt: the user id
// is kept and nothing is sent.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
