package com.alnoro.jallator.tracking;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.zalrolix.repository.PreferencesRepository;

import org.json.JSONObject;

/**
 * Loads the server preferences that product flows (the mug templates among them) need before they
 * start, and tells one listener how it goes. Once loaded it stays ready for the process.
 */
public class NetworkCallbacks {
    private static NetworkCallbacks instance;

    public interface Listener {
        void onUpdate(String message);

        void onReady();

        void onFailure(String error);
    }

    private Listener listener;
    private boolean ready = false;
    private boolean loading = false;

    public static synchronized NetworkCallbacks getInstance() {
        if (instance == null)
            instance = new NetworkCallbacks();
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /** Starts loading unless a load is already running; the listener hears the outcome. */
    public void load() {
        if (loading)
            return;
        loading = true;
        PreferencesRepository.getInstance().getPreferenceFromService(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                loading = false;
                ready = true;
                if (listener != null) {
                    listener.onUpdate("preferences loaded");
                    listener.onReady();
                }
            }

            @Override
            public void onFailure(String msg) {
                loading = false;
                if (listener != null)
                    listener.onFailure(msg);
            }

            @Override
            public void onFinish() {
                // The repository may end without onSuccess or onFailure (a "result": false answer);
                // a later load may then try again.
                loading = false;
            }
        });
    }
}
