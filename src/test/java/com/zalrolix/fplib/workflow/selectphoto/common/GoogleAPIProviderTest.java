/*
 * Feeds activity results to the GoogleAPIProvider singleton's sign-in handler and records what it
 * reports to an IGalleryReceiver.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleAPIProviderTest {
    private final List<String> events = new ArrayList<>();

    private final IGalleryReceiver receiver = new IGalleryReceiver() {
        @Override
        public void loginSuccess() {
            events.add("success");
        }

        @Override
        public void loginFailed() {
            events.add("failed");
        }
    };

    @Test
    public void signInWithoutAnAccountFailsAndOtherRequestsAreIgnored() {
        GoogleAPIProvider provider = GoogleAPIProvider.getInstance();

        // Any request code other than RC_SIGN_IN is ignored, so the receiver hears nothing.
        provider.handleGoogleSignInResult(GoogleAPIProvider.RC_SIGN_IN + 1, new Intent(), receiver);
        assertEquals(new ArrayList<String>(), events);

        // An empty result intent carries no signed-in account, so the matching code reports
        // loginFailed exactly once.
        provider.handleGoogleSignInResult(GoogleAPIProvider.RC_SIGN_IN, new Intent(), receiver);
        assertEquals(java.util.Collections.singletonList("failed"), events);
    }
}
