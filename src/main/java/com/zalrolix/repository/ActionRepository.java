/*
 * Acts as a process-wide event channel. Callers build an ActionEvent through the sendAction
 * overloads, and observers of getActionLiveData receive it on the main thread. getInstance creates
 * the single instance lazily with double-checked locking on a volatile field. The shorter
 * overloads fill the unused payload fields with 0 or null.
 */
package com.zalrolix.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalrolix.ActionEvent;

public class ActionRepository {
    private static volatile ActionRepository instance;

    private MutableLiveData<ActionEvent> actionLiveData;

    private ActionRepository() {
        actionLiveData = new MutableLiveData<>();
    }

    public static ActionRepository getInstance() {
        // The first check skips locking once the instance exists. The second check, made under the
        // lock, stops two threads from each creating an instance. volatile makes the finished
        // instance visible to other threads.
        if (instance == null) {
            synchronized (ActionRepository.class) {
                if (instance == null) {
                    instance = new ActionRepository();
                }
            }
        }

        return instance;
    }

    public LiveData<ActionEvent> getActionLiveData() {
        return actionLiveData;
    }

    public void sendAction(ActionEvent.ActionType actionType) {
        sendAction(actionType, 0, null, null);
    }

    public void sendAction(ActionEvent.ActionType actionType, int intValue) {
        sendAction(actionType, intValue, null, null);
    }

    public void sendAction(ActionEvent.ActionType actionType, String stringValue) {
        sendAction(actionType, 0, stringValue, null);
    }

    /**
     * A boxed Integer argument comes here rather than to the int overload, because it matches
     * Object without unboxing. A literal null goes to the String overload, since String is the
     * more specific type.
     */
    public void sendAction(ActionEvent.ActionType actionType, Object objectValue) {
        sendAction(actionType, 0, null, objectValue);
    }

    public void sendAction(ActionEvent.ActionType actionType, int intValue, String stringValue, Object objectValue) {
        ActionEvent actionEvent = new ActionEvent();
        actionEvent.type = actionType;
        actionEvent.intValue = intValue;
        actionEvent.stringValue = stringValue;
        actionEvent.objectValue = objectValue;
        // setValue must run on the main thread, so posting through the main Looper lets sendAction
        // be called from any thread. Each event is set separately, but an observer that is
        // inactive while several are posted sees only the last one.
        new Handler(Looper.getMainLooper()).post(() -> actionLiveData.setValue(actionEvent));
    }
}
