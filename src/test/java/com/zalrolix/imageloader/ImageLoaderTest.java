/*
 * Checks ImageLoader's URL helpers and an empty display request. URLs with a safe_img_url
 * parameter become SafeImageUrl models whose cache key drops ts and nonce. Query strings parse
 * into a decoded map where the last value wins. An empty URI ends in failure without loading.
 */
package com.zalrolix.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoaderTest {

    @Test
    public void safeImageUrlDropsTsAndNonceFromCacheKeyOnly() {
        String url = "https://img.example/p?safe_img_url=a&ts=5&nonce=9";
        Object model = ImageLoader.getModel(url);
        assertTrue(model instanceof ImageLoader.SafeImageUrl);
        ImageLoader.SafeImageUrl safe = (ImageLoader.SafeImageUrl) model;
        // ts=5 and nonce=9 are cut from the cache key only, so the same image with fresh ts and
        // nonce values maps to one cache entry while the full URL is still fetched.
        assertEquals("https://img.example/p?safe_img_url=a", safe.getCacheKey());
        assertEquals(url, safe.toStringUrl());
        // other urls load as plain strings
        assertEquals("https://img.example/p?ts=5", ImageLoader.getModel("https://img.example/p?ts=5"));
    }

    @Test
    public void urlParametersDecodeAndKeepLastValue() {
        // Traced: a is first "1 2" after percent-decoding, then replaced by 3. flag has no '=', so
        // it is present with a null value. b=1=2 keeps only 1.
        HashMap<String, String> params = ImageLoader.urlGetParameters("x?a=1%202&flag&a=3&b=1=2");
        assertEquals("3", params.get("a"));
        assertNull(params.get("flag"));
        assertTrue(params.containsKey("flag"));
        assertEquals("1", params.get("b"));
        assertTrue(ImageLoader.urlGetParameters("").isEmpty());
    }

    @Test
    public void emptyUriReportsStartThenFailureWithoutLoading() {
        final List<String> calls = new ArrayList<>();
        ImageLoadListener listener = new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                calls.add("started");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                calls.add("failed");
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                calls.add("complete");
            }
        };
        // Every argument but the URI and the listener is null; the listener hears started then
        // failed, never complete.
        new ImageLoader().displayImage("", (ImageView) null, (ImageSize) null, (DisplayOptions) null, listener);
        assertEquals(2, calls.size());
        assertEquals("started", calls.get(0));
        assertEquals("failed", calls.get(1));
    }
}
