package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.DataCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holiday card templates: the JSON kept in the DataCache ("holidaycard_templates", with the id
 * of the season's holiday and its template list). Observers hear when the templates were laid out
 * or could not be.
 */
public class MDHolidayCardTemplateManager {
    static final String CACHE_KEY = "holidaycard_templates";

    public interface IHolidayCardTemplateObserver {
        void LayoutTemplateSucceeded();

        void LayoutTemplateFailed(String error);
    }

    private static MDHolidayCardTemplateManager instance;

    private final List<IHolidayCardTemplateObserver> observers = new ArrayList<>();
    private final List<String> templateImageUrls = new ArrayList<>();
    private final List<String> cachedImageUrls = new ArrayList<>();

    public static synchronized MDHolidayCardTemplateManager getInstance() {
        if (instance == null) {
            instance = new MDHolidayCardTemplateManager();
        }
        return instance;
    }

    private MDHolidayCardTemplateManager() {
    }

    private static JSONObject cached() {
        String text = DataCache.instance().getString(CACHE_KEY, null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The id of the current holiday, "" without templates.
     */
    public static String getHolidayId() {
        JSONObject json = cached();
        return json != null ? json.optString("holiday_id", "") : "";
    }

    public static void setTemplates(JSONObject templates) {
        DataCache.instance().putString(CACHE_KEY, templates != null ? templates.toString() : null);
    }

    public synchronized void addObserver(IHolidayCardTemplateObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(IHolidayCardTemplateObserver observer) {
        observers.remove(observer);
    }

    /**
     * Lays the kept templates out again and tells the observers how it went.
     */
    public void updateFromServer() {
        JSONObject json = cached();
        JSONArray list = json != null ? json.optJSONArray("templates") : null;
        List<IHolidayCardTemplateObserver> copy;
        synchronized (this) {
            templateImageUrls.clear();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject t = list.optJSONObject(i);
                if (t != null && !TextUtils.isEmpty(t.optString("image_url"))) {
                    templateImageUrls.add(t.optString("image_url"));
                }
            }
            copy = new ArrayList<>(observers);
        }
        for (IHolidayCardTemplateObserver observer : copy) {
            if (list != null && list.length() > 0) {
                observer.LayoutTemplateSucceeded();
            } else {
                observer.LayoutTemplateFailed("no holiday card templates");
            }
        }
    }

    /**
     * Notes every template image as wanted in the cache; the image loader fetches them on first
     * display.
     */
    public synchronized void cacheAllTemplateImage() {
        for (String url : templateImageUrls) {
            if (!cachedImageUrls.contains(url)) {
                cachedImageUrls.add(url);
            }
        }
    }

    public synchronized List<String> getCachedImageUrls() {
        return new ArrayList<>(cachedImageUrls);
    }
}
