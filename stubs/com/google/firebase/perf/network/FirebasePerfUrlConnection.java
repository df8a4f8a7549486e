// Stand-in for com.google.firebase:firebase-perf's FirebasePerfUrlConnection: not served here (no
// version of firebase-perf resolves). Performance monitoring is not rebuilt: the connection is
// handed back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
