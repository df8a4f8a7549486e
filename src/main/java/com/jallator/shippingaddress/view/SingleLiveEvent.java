package com.jallator.shippingaddress.view;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

// delivers each newly set value to the observer only once
public class SingleLiveEvent<T> extends MutableLiveData<T> {
    /**
     * One flag for all observers: whichever wrapper sees it first clears it, so only one observer
     * gets each value.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        // Registration still goes ahead when hasActiveObservers() is true; the log is only a warning.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        // we need monitor the value only when this SingleLiveEvent is in pending mode
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T t) {
        // Set before super.setValue so the wrapper sees the flag as pending when the change arrives.
        pending.set(true);
        super.setValue(t);
    }
}
