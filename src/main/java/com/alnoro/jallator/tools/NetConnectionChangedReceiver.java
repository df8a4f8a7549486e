package com.alnoro.jallator.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Receives the connectivity broadcast and tells the observers of getObservable() that the
 * network changed; they read the new state themselves (the intent goes along as the data).
 */
public class NetConnectionChangedReceiver extends BroadcastReceiver {

    /** Observable whose observers are told of every change. */
    public static class ConnectionObservable extends Observable {
        void notifyChanged(Object data) {
            setChanged();
            notifyObservers(data);
        }
    }

    private final ConnectionObservable observable = new ConnectionObservable();

    public Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.notifyChanged(intent);
    }
}
