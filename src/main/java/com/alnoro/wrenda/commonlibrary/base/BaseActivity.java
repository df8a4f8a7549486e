package com.alnoro.wrenda.commonlibrary.base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Base of the app's activities. It remembers the activity most recently created or resumed, so
 * code without a context of its own can reach the screen in front, and gives subclasses hooks for
 * the stages of their life:
 * setupActionBar and onInitialized once the content is created, cancelPendingRequests when the
 * activity leaves the foreground, onReleaseResources when it is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static WeakReference<BaseActivity> lastActivity = new WeakReference<>(null);

    /** The activity most recently created or resumed that is not destroyed; null when there is none. */
    public static BaseActivity getLastPossibleActivity() {
        return lastActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastActivity = new WeakReference<>(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            setupActionBar();
        onInitialized();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastActivity = new WeakReference<>(this);
    }

    @Override
    protected void onPause() {
        cancelPendingRequests();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        onReleaseResources();
        if (lastActivity.get() == this)
            lastActivity = new WeakReference<>(null);
        super.onDestroy();
    }

    /** The view holding the activity's content. */
    public View getRootView() {
        return findViewById(android.R.id.content);
    }

    /** Styles the action bar; called once the content exists, only when there is an action bar. */
    public void setupActionBar() {
    }

    /** Called once after onCreate, when the content exists. */
    protected void onInitialized() {
    }

    /** Called when the activity leaves the foreground, to drop requests whose answer it no longer needs. */
    protected void cancelPendingRequests() {
    }

    /** Called when the activity is destroyed, to free what it holds. */
    protected void onReleaseResources() {
    }
}
