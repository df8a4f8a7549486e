package com.alnoro.jallator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnoro.jallator.workflow.pages.home.StartActivity;

/**
 * Opened by a tapped push whose data holds "ex_uri=URL&msg_id=...&task_id=...": the URL is opened
 * in an outside app and the notification recorded as viewed. Data without an ex_uri opens the home
 * screen instead. It shows nothing itself and closes at once.
 */
public class DeepLinkWatchDogActivity extends Activity {

    private static final String TAG = "DeepLinkWatchDog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getDataString();
        if (url != null && GCMIntentService.isExternalUrl(url)) {
            GCMIntentService.ProcessExternalUrlJump(url, this, TAG);
        } else {
            Intent home = new Intent(this, StartActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        finish();
    }
}
