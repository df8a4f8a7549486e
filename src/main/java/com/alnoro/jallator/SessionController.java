package com.alnoro.jallator;

import com.alnoro.wrenda.commonlibrary.database.JsonFileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's shopping session across app starts: the cart chosen last, with its photos and
 * sizes, kept in preferences.
 */
public class SessionController {
    private static SessionController instance;

    public static synchronized SessionController sharedController() {
        if (instance == null) {
            instance = new SessionController();
        }
        return instance;
    }

    /**
     * Loads the current cart from preferences at launch, so the screens find the session the
     * user left: the cart id and state (Cart.loadCart), then each item from its cache file in the
     * cart's folder (Cart.saveItemCache), in the order the photos were picked, and the photo
     * frames. Items already in the cart are left as they are.
     */
    public void restoreSession() {
        Cart cart = Cart.getInstance();
        File folder = new File(Cart.getCartCachePath(PurpleRainApp.getLastInstance(), "item")).getParentFile();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".psl"));
        if (files == null) {
            return;
        }
        List<JSONObject> saved = new ArrayList<>();
        for (File file : files) {
            JSONObject json = JsonFileUtils.getJSONFormFile(file.getPath());
            if (json != null && cart.findItemById(json.optString("itemID")) == null) {
                saved.add(json);
            }
        }
        saved.sort((a, b) -> Long.compare(a.optLong("selectPhotoTime"), b.optLong("selectPhotoTime")));
        for (JSONObject json : saved) {
            cart.addItemFromCache(json);
        }
        cart.loadPhotoFrames();
    }
}
